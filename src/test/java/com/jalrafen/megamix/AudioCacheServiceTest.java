/*
 * Tests the audio cache service end to end under Robolectric, against a local HTTP server that
 * serves a small body, an HTML page and a slow stream. ServiceHost delivers every started intent
 * to its service, and each test waits on broadcasts or cache status before asserting. The checks
 * cover downloading and pinning, skipping a file already cached, refused types and HTTP errors,
 * cancelling, deleting, saving and loading the cache, switching lists through play, and saving on
 * destroy.
 */
package com.jalrafen.megamix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The server returns this body, and downloaded files are compared with it byte for byte.
	 */
	static final byte[] AUDIO = "not really audio".getBytes();

	HttpServer server;
	String base;
	ServiceHost host;
	AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page", exchange -> {
			// The type carries a charset parameter, so the refusal only works if the downloader
			// strips parameters before matching.
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		// Sends a little at a time, for ten seconds at most
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 makes the server send the body chunked with no declared size, so the
			// client reads until the stream ends.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(AUDIO);
					out.flush();
					Thread.sleep(100);
				}
			}
			catch (Exception e) {
				// The client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new ServiceHost();
		start(AudioCacheService.START_ACTION, null, null);
		// Start created the service through ServiceHost, so get returns that instance and onBind
		// yields its binder.
		service = ((CacheBinder) host.get(AudioCacheService.class).onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void start(final String action, final String extra, final String value) throws Exception {
		Intent intent = new Intent(host.application, AudioCacheService.class).setAction(action);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		host.application.startService(intent);
		// Even a condition that is true at once gets one pass, which delivers pending starts and
		// idles the main looper.
		host.runUntil(() -> true);
	}

	List<Intent> sent(final String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : host.broadcasts()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	List<String> statuses(final String fromUri) {
		List<String> found = new ArrayList<>();
		for (Intent intent : sent(AudioCacheService.STATUS_CHANGE_ACTION)) {
			// Status broadcasts name their URI in FILE_EXTRA and give the status as its enum name.
			if (fromUri.equals(intent.getStringExtra(AudioCacheService.FILE_EXTRA))) {
				found.add(intent.getStringExtra(AudioCacheService.STATUS_EXTRA));
			}
		}
		return found;
	}

	void download(final String fromUri) throws Exception {
		host.application.startService(new Intent(host.application, AudioCacheService.class)
				.setAction(AudioCacheService.DOWNLOAD_ACTION)
				.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri)
				.putExtra(AudioCacheService.AUTOPLAY_EXTRA, true));
		// The first check comes after the intent is delivered. The wait ends once the status is
		// neither QUEUED nor DOWNLOADING, or after ten seconds.
		host.runUntil(() -> service.getStatus(fromUri) != CacheStatus.QUEUED && service.getStatus(fromUri) != CacheStatus.DOWNLOADING);
	}

	@Test
	public void startLeavesAnEmptyCacheAndSetItemDoesNothing() throws Exception {
		// The started service has registered three broadcast receivers.
		assertEquals(3, shadowOf(host.application).getRegisteredReceivers().size());
		// SET_ITEM with only a URI creates no entry and sends no broadcast.
		start(AudioCacheService.SET_ITEM_ACTION, AudioCacheService.FROM_URI_EXTRA, base + "/a.mp3");
		assertFalse(service.isKnown(base + "/a.mp3"));
		assertEquals(CacheStatus.NONE, service.getItem(base + "/a.mp3").status);
		assertEquals("", service.getPath(base + "/a.mp3"));
		assertTrue(host.broadcasts().isEmpty());
	}

	@Test
	public void downloadFetchesTheFileAndPinsIt() throws Exception {
		final String uri = base + "/a.mp3";
		download(uri);
		// A fresh download reports its statuses in exactly this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertEquals(1, sent(AudioCacheService.DOWNLOADING_ACTION).size());
		Intent downloaded = sent(AudioCacheService.DOWNLOADED_ACTION).get(0);
		// The autoplay flag set in download() is carried through to the DOWNLOADED broadcast.
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false));
		assertEquals(service.getPath(uri), downloaded.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		// The stored path is the one createPath derives from the URI, inside the cache directory.
		assertEquals(service.createPath(uri), service.getPath(uri));
		assertTrue(service.getPath(uri).startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		// A finished download leaves the entry pinned and cached, and its display name is the last
		// path segment.
		assertTrue(service.getItem(uri).pinned);
		assertTrue(service.isCached(uri));
		assertEquals("a.mp3", service.getDisplayName(uri));
	}

	@Test
	public void aCachedFileIsNotFetchedAgainUnlessItIsGoneOrOverwritten() throws Exception {
		final String uri = base + "/a.mp3";
		download(uri);
		// With the file present, a plain request is answered by ALREADY_IN_CACHE and the status
		// becomes READY. The DOWNLOADING count staying at one proves nothing was fetched.
		assertTrue(service.downloadAudio(uri, false, false));
		host.runUntil(() -> true);
		assertEquals(1, sent(AudioCacheService.ALREADY_IN_CACHE_ACTION).size());
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(1, sent(AudioCacheService.DOWNLOADING_ACTION).size());

		// Once the file is deleted, the same URI is fetched again.
		new File(service.getPath(uri)).delete();
		download(uri);
		assertEquals(2, sent(AudioCacheService.DOWNLOADING_ACTION).size());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(new File(service.getPath(uri)).exists());

		// A forced download replaces the file that is there
		Files.write(new File(service.getPath(uri)).toPath(), "stale".getBytes());
		// true as the second argument forces the fetch, so the stale bytes are replaced with the
		// server's body.
		assertTrue(service.downloadAudio(uri, true, false));
		host.runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADED);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
	}

	@Test
	public void refusedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
		download(base + "/page");
		// No server context matches /missing.mp3, so it gets a 404, while /page is refused for its
		// text/html type.
		download(base + "/missing.mp3");
		List<Intent> errors = sent(AudioCacheService.ERROR_ACTION);
		assertEquals(2, errors.size());
		// The errors come in request order; each message names its cause.
		assertTrue(errors.get(0).getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA).contains("text/html"));
		assertTrue(errors.get(1).getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA).contains("404"));
		for (String uri : List.of(base + "/page", base + "/missing.mp3")) {
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			// Neither failed download leaves a file at its path.
			assertFalse(new File(service.getPath(uri)).exists());
		}
	}

	@Test
	public void withoutNetworkOrUriNothingStarts() throws Exception {
		// An empty URI is refused even with a network. After the active network is cleared, both a
		// download and a delete of an unknown URI are refused.
		assertFalse(service.downloadAudio("", false, false));
		shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadAudio(base + "/a.mp3", false, false));
		assertFalse(service.deleteAudio(base + "/a.mp3"));
		// Nothing was started, so no helper service ran.
		assertNull(shadowOf(host.application).getNextStartedService());
		assertFalse(service.isKnown(base + "/a.mp3"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = base + "/slow.mp3";
		assertTrue(service.downloadAudio(uri, false, false));
		// The slow stream keeps the download running for up to ten seconds, leaving time to cancel
		// while it is DOWNLOADING.
		host.runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
		service.cancelDownload(uri);
		host.runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		// The partial file is removed on cancel.
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		final String uri = base + "/a.mp3";
		download(uri);
		final String path = service.getPath(uri);
		// A local delete needs no network
		shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(AudioCacheService.DELETE_ACTION, AudioCacheService.FROM_URI_EXTRA, uri);
		// DELETED carries both the URI and the path of the removed file.
		host.runUntil(() -> !sent(AudioCacheService.DELETED_ACTION).isEmpty());
		Intent deleted = sent(AudioCacheService.DELETED_ACTION).get(0);
		assertEquals(uri, deleted.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
		assertEquals(path, deleted.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertFalse(service.getItem(uri).pinned);
		// A second delete of the now uncached URI is refused.
		assertFalse(service.deleteAudio(uri));
	}

	@Test
	public void deleteOfAFileAlreadyGoneOnlyUnpinsTheEntry() throws Exception {
		final String uri = base + "/a.mp3";
		download(uri);
		new File(service.getPath(uri)).delete();
		// With the file already gone, delete still returns true, but only the pin is cleared: the
		// status stays READY and no DELETED goes out.
		assertTrue(service.deleteAudio(uri));
		host.runUntil(() -> true);
		assertFalse(service.getItem(uri).pinned);
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertTrue(sent(AudioCacheService.DELETED_ACTION).isEmpty());
	}

	@Test
	public void saveAndLoadRestoreTheCache() throws Exception {
		final String uri = base + "/a.mp3";
		// One entry is filled by hand, with no download, so every field has a known value to
		// compare after loading.
		service.setPath(uri, "/music/a.mp3");
		service.setItemState(uri, 42, CacheStatus.READY);
		service.setPinned(uri, true);
		final String directory = service.getCacheDirectory();
		start(AudioCacheService.SAVE_CACHE_ACTION, null, null);
		host.runUntil(() -> !sent(AudioCacheService.SAVED_ACTION).isEmpty());
		// With no file name given, the save uses com.jalrafen.megamix_cache.dat in the app's files
		// directory.
		assertEquals("com.jalrafen.megamix_cache.dat", sent(AudioCacheService.SAVED_ACTION).get(0).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		assertTrue(new File(host.application.getFilesDir(), "com.jalrafen.megamix_cache.dat").exists());

		// An entry added after saving must be gone once the saved cache is loaded back.
		service.setStatus(base + "/b.mp3", CacheStatus.READY);
		// The file name is empty here, and the load still restores the default file.
		start(AudioCacheService.LOAD_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "");
		host.runUntil(() -> !sent(AudioCacheService.LOADED_ACTION).isEmpty());
		assertFalse(service.isKnown(base + "/b.mp3"));
		CacheItem item = service.getItem(uri);
		assertEquals("/music/a.mp3", item.path);
		assertEquals(42, item.size);
		assertEquals(CacheStatus.READY, item.status);
		assertTrue(item.pinned);
		assertEquals(directory, service.getCacheDirectory());

		// The loaded cache still broadcasts its status changes
		service.setStatus(uri, CacheStatus.ERROR);
		assertEquals("ERROR", statuses(uri).get(statuses(uri).size() - 1));

		// A load from a file that does not exist yields exactly one ERROR broadcast.
		start(AudioCacheService.LOAD_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "missing.dat");
		host.runUntil(() -> !sent(AudioCacheService.ERROR_ACTION).isEmpty());
		assertEquals(1, sent(AudioCacheService.ERROR_ACTION).size());
	}

	@Test
	public void playSwitchesCacheLists() throws Exception {
		service.setStatus(base + "/a.mp3", CacheStatus.READY);
		// The same cache is saved under two names, and playing a.dat then makes it the loaded
		// list.
		start(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "a.dat");
		host.runUntil(() -> sent(AudioCacheService.SAVED_ACTION).size() == 1);
		start(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "b.dat");
		host.runUntil(() -> sent(AudioCacheService.SAVED_ACTION).size() == 2);
		service.play("a.dat");
		host.runUntil(() -> sent(AudioCacheService.LOADED_ACTION).size() == 1);

		// b.mp3 is added while a.dat is loaded. Playing b.dat saves a.dat back first, as the third
		// SAVED shows, then loads b.dat, where b.mp3 is unknown.
		service.setStatus(base + "/b.mp3", CacheStatus.READY);
		service.play("b.dat");
		host.runUntil(() -> sent(AudioCacheService.LOADED_ACTION).size() == 2);
		List<Intent> saved = sent(AudioCacheService.SAVED_ACTION);
		assertEquals("a.dat", saved.get(2).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		assertEquals("b.dat", sent(AudioCacheService.LOADED_ACTION).get(1).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		assertFalse(service.isKnown(base + "/b.mp3"));

		// Playing the list that is already loaded sends no broadcast and starts no service.
		final int before = host.broadcasts().size();
		service.play("b.dat");
		host.runUntil(() -> true);
		assertEquals(before, host.broadcasts().size());
		assertNull(shadowOf(host.application).getNextStartedService());
	}

	@Test
	public void destroySavesTheLoadedCacheBack() throws Exception {
		// An empty cache is saved as a.dat and made the loaded list, so the file's length marks
		// the empty state.
		start(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "a.dat");
		host.runUntil(() -> !sent(AudioCacheService.SAVED_ACTION).isEmpty());
		service.play("a.dat");
		host.runUntil(() -> !sent(AudioCacheService.LOADED_ACTION).isEmpty());
		final File file = new File(host.application.getFilesDir(), "a.dat");
		final long before = file.length();
		service.setStatus(base + "/a.mp3", CacheStatus.READY);

		// Destroy unregisters every receiver and clears the in-memory cache. It also saves the
		// loaded list back to a.dat with the new entry.
		service.onDestroy();
		assertTrue(shadowOf(host.application).getRegisteredReceivers().isEmpty());
		assertEquals(CacheStatus.NONE, service.getStatus(base + "/a.mp3"));
		// The save runs on the saver's own thread after delivery, so the test waits for the file
		// to grow.
		host.runUntil(() -> file.length() > before);
		assertTrue(file.length() > before);
	}
}
