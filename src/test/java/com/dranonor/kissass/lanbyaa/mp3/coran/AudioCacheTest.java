/*
 * Drives AudioCacheService with started intents as another component would, and checks three
 * things: the event sequence seen by a receiver registered for the service's broadcasts, the files
 * left in its cache folder, and its own queries. Every test gets a loopback server on a free port,
 * a fresh AppHost and an opened activity. After run, all resulting work has finished, except
 * AsyncTask work that a test holds on a paused executor until it calls runAll.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService driven by intents as another component sends them, downloading from a local
 * HTTP server: a.mp3 is audio, page.mp3 an HTML page, missing.mp3 a 404, slow.mp3 streams until released.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String PACKAGE = "com.dranonor.kissass.lanbyaa.mp3.coran.";
	private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
	private static final String EXTRA = PACKAGE + "extra.";
	private static final String DEFAULT_FILE = "com.dranonor.kissass.lanbyaa.mp3.coran_cache.dat";
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	/**
	 * Released in tearDown so a slow.mp3 response still writing leaves its loop instead of
	 * streaming for up to 20 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts every request the server answers, 404s included, so tests can tell whether the
	 * service fetched a url again.
	 */
	private final AtomicInteger fetched = new AtomicInteger();
	/**
	 * Every broadcast received, in arrival order; events() turns them into short strings.
	 */
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	private AppHost host;
	private Audio65216 activity;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetched.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// The 404 goes out with no body (length -1) and no Content-Type.
			if (path.equals("/missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Length 0 makes the response chunked, so its size is unknown to the client until it
			// ends.
			exchange.sendResponseHeaders(200, 0);
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
				// slow.mp3 writes another chunk every 10 ms until the latch is released or 20 s
				// pass, which keeps its download in DOWNLOADING while the cancel test acts.
				while (path.equals("/slow.mp3") && !release.await(10, TimeUnit.MILLISECONDS) && System.nanoTime() < end) {
					out.write(AUDIO);
					out.flush();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		host = new AppHost();
		activity = host.open();
		service = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		// One receiver hears all nine broadcast actions, so events() can show their relative
		// order.
		for (String action : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED",
				"SAVED", "LOADED", "CANCELLED"))
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The latch is released before stopping, because stop(0) does not wait for open exchanges
		// to end.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent intent(String action) {
		return new Intent(PACKAGE + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	/**
	 * Starting then settling delivers the intent and runs the work it causes, so the caller sees
	 * finished results.
	 */
	private void run(Intent intent) {
		host.app.startService(intent);
		host.settle();
	}

	/**
	 * AUTOPLAY is set so the first test can check that DOWNLOADED hands it back.
	 */
	private Intent download(String url, boolean overwrite) {
		return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite)
				.putExtra(EXTRA + "AUTOPLAY", true);
	}

	/**
	 * The broadcasts received so far, each as its action's last word and its STATUS or FILENAME.
	 */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : received) {
			// For example, a STATUS_CHANGE action with STATUS "QUEUED" becomes "STATUS_CHANGE
			// QUEUED"; STATUS comes before FILENAME when both are present.
			String event = intent.getAction().substring(BROADCAST.length());
			for (String extra : asList("STATUS", "FILENAME"))
				if (intent.hasExtra(EXTRA + extra))
					event += " " + intent.getStringExtra(EXTRA + extra);
			events.add(event);
		}
		return events;
	}

	/**
	 * The names in the service's cache folder; tests count them to show that failed, cancelled or
	 * deleted downloads leave no file.
	 */
	private String[] cacheFiles() {
		return new File(service.getCachePath()).list();
	}

	@Test
	public void downloadPutsTheFileAtItsCachePathAndBroadcastsEachStep() throws Exception {
		String url = url("a.mp3");
		run(download(url, false));

		String path = service.createFilePath(url);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, service.getFilePath(url));
		assertTrue(service.isCached(url));
		// Five events in order: queued status, downloading status, the DOWNLOADING broadcast,
		// downloaded status, then DOWNLOADED, whose TO_PATH and AUTOPLAY are read at index 4.
		assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
				"DOWNLOADED"), events());
		assertEquals(path, received.get(4).getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(received.get(4).getBooleanExtra(EXTRA + "AUTOPLAY", false));
	}

	@Test
	public void aCachedUrlIsNotFetchedAgainUnlessOverwriting() {
		String url = url("a.mp3");
		run(download(url, false));
		received.clear();

		// The second request is answered from the cache: fetched stays at 1, and only READY status
		// and ALREADY_IN_CACHE arrive.
		run(download(url, false));
		assertEquals(1, fetched.get());
		assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
		assertEquals(service.getFilePath(url), received.get(1).getStringExtra(EXTRA + "TO_PATH"));

		run(download(url, true));
		assertEquals(2, fetched.get());
		// With overwrite the url is fetched again; received was not cleared, so index 6 is the
		// fifth event of this run after the two from the cached request.
		assertEquals("DOWNLOADED", events().get(6));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorIsAnErrorWithItsMessageAndLeavesNoFile() {
		run(download(url("page.mp3"), false));
		run(download(url("missing.mp3"), false));

		// Each failing request gives three events: queued status, error status and the ERROR
		// broadcast, whose FILE extra carries the message read at indices 2 and 5.
		assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR", "STATUS_CHANGE QUEUED",
				"STATUS_CHANGE ERROR", "ERROR"), events());
		assertEquals("Unacceptable content type text/html", received.get(2).getStringExtra(EXTRA + "FILE"));
		assertEquals("HTTP 404 Not Found", received.get(5).getStringExtra(EXTRA + "FILE"));
		assertEquals(DownloadStatus.ERROR, service.getStatus(url("page.mp3")));
		assertFalse(service.isCached(url("page.mp3")));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void cancelWhileDownloadingStopsTheDownloadAndLeavesNothingCached() throws Exception {
		String url = url("slow.mp3");
		host.app.startService(download(url, false));
		// deliverStarted hands the intent over without running IntentServices' work, so the test
		// can watch the download start and cancel it midway.
		host.deliverStarted();
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// Polls the service status and idles the main looper so posted updates run; it fails if
		// DOWNLOADING is not reached within 10 s.
		while (service.getStatus(url) != DownloadStatus.DOWNLOADING) {
			assertTrue("the download did not start", System.nanoTime() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The cancel goes through the activity's cacheService; settle then runs until the service
		// has wound the download down.
		activity.cacheService.cancelDownload(url);
		host.settle();
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(url));
		assertFalse(service.isCached(url));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void deleteRemovesTheCachedFileOffTheMainThread() {
		// The delete runs as an AsyncTask on this paused executor, so the file is still there
		// after run until runAll executes that work.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		String url = url("a.mp3");
		run(download(url, false));
		received.clear();

		run(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
		assertEquals(1, cacheFiles().length);
		background.runAll();
		host.settle();
		assertEquals(0, cacheFiles().length);
		assertFalse(service.isCached(url));
		assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events());
		background.shutdown();
	}

	@Test
	public void savedCachesLoadBackAndRequestLoadSavesTheCurrentOneFirst() {
		String url = url("a.mp3");
		// Position 1 goes to the default file and position 2 to named.dat, so loading named.dat
		// gives 2.
		service.setItemPosition(url, 1);
		run(intent("SAVE_CACHE"));
		service.setItemPosition(url, 2);
		run(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "named.dat"));
		run(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "named.dat"));
		assertEquals(2, service.getItem(url).position);

		service.setItemPosition(url, 3);
		// requestLoad first saves position 3 into named.dat, the file last loaded, then loads the
		// default file, giving 1; loading named.dat again gives back the 3 just saved.
		activity.cacheService.requestLoad(DEFAULT_FILE);
		host.settle();
		assertEquals(1, service.getItem(url).position);
		run(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "named.dat"));
		assertEquals(3, service.getItem(url).position);
		assertEquals(asList("SAVED " + DEFAULT_FILE, "SAVED named.dat", "LOADED named.dat", "SAVED named.dat",
				"LOADED " + DEFAULT_FILE, "LOADED named.dat"), events());
	}

	@Test
	public void withoutANetworkDownloadDoesNothingButDeleteStillRemovesTheFile() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		String url = url("a.mp3");
		run(download(url, false));
		// With no active network, a new download is dropped before it is queued: no item, no
		// request and no broadcast. DELETE still removes the file already cached.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		received.clear();

		run(download(url("b.mp3"), false));
		assertFalse(service.containsItem(url("b.mp3")));
		assertEquals(1, fetched.get());
		assertEquals(0, received.size());

		run(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
		background.runAll();
		host.settle();
		assertFalse(service.isCached(url));
		assertEquals(0, cacheFiles().length);
		assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events());
		background.shutdown();
	}

	@Test
	public void aCachedUrlWhoseFileIsGoneIsFetchedAgainOrDroppedWithoutDeleting() {
		String url = url("a.mp3");
		run(download(url, false));
		// With the file removed outside the service, the next download fetches again (fetched
		// becomes 2) instead of answering from the cache.
		File file = new File(service.getFilePath(url));
		assertTrue(file.delete());
		run(download(url, false));
		assertEquals(2, fetched.get());
		assertTrue(file.delete());
		received.clear();

		// With the file gone, DELETE drops the entry with only READY status and no DELETED
		// broadcast.
		run(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
		assertFalse(service.isCached(url));
		assertEquals(asList("STATUS_CHANGE READY"), events());
	}

	@Test
	public void loadingAMissingOrDamagedCacheFileIsAnErrorAndKeepsTheCache() throws Exception {
		String url = url("a.mp3");
		service.setItemPosition(url, 7);
		// bad.dat is written by hand; the test expects the loader to reject it.
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("bad.dat", Context.MODE_PRIVATE))) {
			out.writeInt(1);
			out.writeUTF(url);
			out.writeUTF("");
			out.writeUTF("");
			out.writeInt(0);
			out.writeUTF("UNKNOWN");
			out.writeBoolean(true);
		}

		run(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat"));
		run(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.dat"));
		// A missing file and a damaged file each give one ERROR broadcast, and the in-memory
		// position 7 survives both.
		assertEquals(asList("ERROR", "ERROR"), events());
		assertEquals(7, service.getItem(url).position);
	}
}
