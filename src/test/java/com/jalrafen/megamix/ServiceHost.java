package com.jalrafen.megamix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the example: Robolectric records the services that are
 * started, and this creates each once and hands it every intent started for it.
 */
public class ServiceHost {

	final Application application = RuntimeEnvironment.getApplication();
	final HashMap<String, Service> services = new HashMap<>();
	int startId;

	public Service get(final Class<? extends Service> serviceClass) {
		return services.get(serviceClass.getName());
	}

	// A copy, as the helper services broadcast from their own threads
	public List<Intent> broadcasts() {
		return new ArrayList<>(shadowOf(application).getBroadcastIntents());
	}

	// Runs what was started, and what that posts back, until done holds or ten seconds pass
	public void runUntil(final BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		do {
			Intent intent;
			while ((intent = shadowOf(application).getNextStartedService()) != null) {
				deliver(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	// Runs until no broadcast has come for the given time
	public void runQuiet(final long millis) throws Exception {
		final long[] last = {-1, 0};
		runUntil(() -> {
			final long now = System.currentTimeMillis();
			if (broadcasts().size() != last[0]) {
				last[0] = broadcasts().size();
				last[1] = now;
			}
			return now - last[1] >= millis;
		});
	}

	@SuppressWarnings("unchecked")
	void deliver(final Intent intent) throws Exception {
		// Android hands a service its intent as a parcel
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		delivered.setExtrasClassLoader(getClass().getClassLoader());
		final String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get());
		}
		services.get(name).onStartCommand(delivered, 0, ++startId);
	}
}
