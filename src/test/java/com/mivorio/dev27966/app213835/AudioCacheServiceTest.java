/*
 * Drives AudioCacheService through Host: each test starts the service with an intent, lets
 * Host.pump deliver it and any further started services, then checks the cache item the shared
 * service instance holds, the files in its cache folder and the newest matching broadcast. The
 * local server starts once per class, while Host.setUp gives each test fresh service instances.
 * Action, extra and broadcast names are all built by prefixing P.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * AudioCacheService's commands as Android delivers them by intent, downloading from the
 * stand-in server into the cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev27966.app213835.";
    private static final String WAV = "http://localhost:8765/files/remote1.wav";
    private static final String PAGE = "http://localhost:8765/files/page.html";
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Index file name, which LOADED and SAVED carry in their FILENAME extra and which the last
     * test writes into the files directory.
     */
    private static final String INDEX = "com.mivorio.dev27966.app213835_cache.dat";

    @BeforeClass
    public static void startServer() throws IOException {
        Host.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Host.stopServer();
    }

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static AudioCacheService service() {
        return Host.service(AudioCacheService.class);
    }

    private static Intent command(String action, String uri) {
        Intent intent = new Intent(Host.app(), AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        // LOAD_CACHE and SAVE_CACHE take no URI, so passing null leaves the FROM_URI extra off.
        return uri == null ? intent : intent.putExtra(P + "extra.FROM_URI", uri);
    }

    /** Starts the service with the command, as a screen would, and lets Android run what follows. */
    private static void send(Intent intent) {
        Host.app().startService(intent);
        Host.pump();
    }

    private static Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Scans from the newest so that, after repeated commands, the last broadcast of that name
        // is checked; null when none was sent, which the missing-index test asserts for ERROR.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + name).equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private static byte[] served(String name) throws IOException {
        // Relative to the working directory, the same folder Host hands the server, so these are
        // the bytes a download should reproduce exactly.
        return Files.readAllBytes(new File("stubs/server/files", name).toPath());
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void downloadSavesTheTrackInTheCacheFolder() throws IOException {
        send(command("DOWNLOAD", WAV));

        CacheItem item = service().getItem(WAV);
        assertTrue(item.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(item.filePath);
        assertEquals(new File(Host.app().getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(served("remote1.wav"), Files.readAllBytes(file.toPath()));
        assertEquals(item.filePath, lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadOfACachedTrackIsSkippedUnlessOverwriteIsAsked() throws IOException {
        send(command("DOWNLOAD", WAV));
        File file = new File(service().getFilePath(WAV));
        // Five bytes replace the download, so a skipped second download shows as the file still
        // being 5 bytes long.
        write(file, "stale");

        send(command("DOWNLOAD", WAV));
        assertEquals(CacheItem.Status.READY, service().getStatus(WAV));
        assertEquals(file.getPath(), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(5, file.length());

        // With OVERWRITE set the track is fetched again, the status turns back to DOWNLOADED and
        // the served bytes replace "stale".
        send(command("DOWNLOAD", WAV).putExtra(P + "extra.OVERWRITE", true));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getStatus(WAV));
        assertArrayEquals(served("remote1.wav"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedOrImpossibleDownloadsKeepNoFile() {
        send(command("DOWNLOAD", PAGE));
        assertEquals(CacheItem.Status.ERROR, service().getStatus(PAGE));
        assertFalse(service().isCached(PAGE));
        // An empty folder listing shows that a refused download leaves no partial file behind.
        assertEquals(0, new File(service().getCacheDirectory()).list().length);
        Intent error = lastBroadcast("ERROR");
        assertEquals(PAGE, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        // Without a network nothing is started and the item is left as it was.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(command("DOWNLOAD", WAV));
        assertFalse(service().contains(WAV));
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() throws Exception {
        // DOWNLOAD of the endless stream: the service hands it to FileDownloader, which is run here
        // on its own thread so that the cancel can reach the same instance while it downloads.
        Host.app().startService(command("DOWNLOAD", LIVE));
        // The first started service is the DOWNLOAD command for AudioCacheService; delivering it
        // queues the intent for FileDownloader, which the next line takes instead of letting it be
        // pumped.
        Host.deliver(shadowOf(Host.app()).getNextStartedService());
        Intent download = shadowOf(Host.app()).getNextStartedService();
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(download));
        thread.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 s, idling the main looper each time so anything queued
        // for the main thread runs and the status can change.
        while (service().getStatus(LIVE) != CacheItem.Status.DOWNLOADING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, service().getStatus(LIVE));

        service().cancelDownload(LIVE);
        // The intent cancelDownload started is passed straight to this downloader's
        // onStartCommand, because Host.pump would build a fresh IntentService for it.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        thread.join(10000);
        assertFalse(thread.isAlive());
        controller.destroy();
        // Idling after destroy runs whatever the ended download left for the main thread before
        // the status is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, service().getStatus(LIVE));
        assertFalse(service().isCached(LIVE));
        assertEquals(0, new File(service().getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        send(command("DOWNLOAD", WAV));
        File file = new File(service().getFilePath(WAV));
        assertTrue(file.exists());

        send(command("DELETE", WAV));
        assertFalse(file.exists());
        assertFalse(service().isCached(WAV));
        // After a delete the item stays known with status READY, but isCached is false.
        assertEquals(CacheItem.Status.READY, service().getStatus(WAV));
        assertEquals(WAV, lastBroadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void savedIndexComesBackInANewServiceAndAMissingOneLoadsEmpty() {
        // First run: no index file yet, which loads as an empty cache rather than an error.
        send(command("LOAD_CACHE", null));
        assertEquals(INDEX, lastBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertNull(lastBroadcast("ERROR"));

        send(command("DOWNLOAD", WAV));
        send(command("SAVE_CACHE", null));
        assertEquals(INDEX, lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = service().getFilePath(WAV);
        // onDestroy ends the first service; the new one is built outside Host's registry, so the
        // command is handed to it directly and pump only runs what follows.
        service().onDestroy();

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // Before LOAD_CACHE the new instance knows nothing of the track, so the assertions below
        // show that the index brought it back with the same path.
        assertFalse(next.contains(WAV));
        next.onStartCommand(command("LOAD_CACHE", null), 0, 1);
        Host.pump();
        CacheItem item = next.getItem(WAV);
        assertTrue(item.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.filePath);
    }

    @Test
    public void unreadableIndexEndsInErrorAndKeepsTheCache() throws IOException {
        write(new File(Host.app().getFilesDir(), INDEX), "not json");
        send(command("DOWNLOAD", WAV));

        send(command("LOAD_CACHE", null));
        // The failed load reports an empty FILE extra and leaves the item downloaded earlier in
        // place.
        assertEquals("", lastBroadcast("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(service().isCached(WAV));
    }
}
