/*
 * Drives JXMediaController and the player classes under it through Robolectric, against a loopback
 * HttpServer that serves one fixed 64 KiB random payload on three paths. The paths differ only in
 * how much of the body goes out before the handler blocks on the release latch, so a test can look
 * at a half-finished or stalled download. pollMonitor advances the "monitor-download" looper one
 * second at a time, which makes the controller's progress polls happen exactly when a test asks.
 * Player tests read the shadow players recorded at creation, and codec tests compare the bytes fed
 * to Robolectric decoders. tearDown opens the latch before it destroys the singleton and stops the
 * server.
 */
package com.dormetix.media;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dormetix.R;
import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.JXSPUtil;
import com.dormetix.utils.Utils4Unity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * JXMediaController as Unity drives it, against a video served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JXMediaControllerTest.ShadowSpeedMediaPlayer.class)
public class JXMediaControllerTest {
    /**
     * 64 * 1024 = 65536 bytes, so half the video is 32768 bytes and a 50 percent report means
     * 32768 bytes arrived.
     */
    private static final byte[] VIDEO = new byte[64 * 1024];

    static {
        // A fixed seed gives the same bytes on every run, so cached files and decoder input can be
        // compared byte for byte.
        new Random(7).nextBytes(VIDEO);
    }

    /**
     * Handlers for slow.mp4 and stall.mp4 block on this latch after their head. It is opened once,
     * by a test or by tearDown, so no handler thread stays parked for its 15 second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request on every path; tests use it to show that a cached or proxied video was
     * fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Players are appended in creation order by the create listener, so index 0 is the first
     * player the code built and index 1 the next. A copy-on-write list lets the test read it while
     * it is being appended to.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService serverThreads;
    private String baseUrl;

    /** MediaPlayer's shadow, also keeping the speed it was given. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Stays 1f until setPlaybackParams is called, so a player that was never given params
         * reads as normal speed.
         */
        float speed = 1f;

        /**
         * Replaces the shadow's handling of setPlaybackParams and keeps only the speed, so a test
         * can check what SetSpeed passed down.
         */
        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    /**
     * Records download callbacks. The two latches let a test wait, with a timeout, for completion
     * or error; the first call opens a latch and later calls change nothing.
     */
    private static final class Recorder implements JXMediaController.OnCacheDownloadListener {
        final List<Float> percents = new CopyOnWriteArrayList<>();
        final CountDownLatch complete = new CountDownLatch(1);
        final CountDownLatch error = new CountDownLatch(1);

        @Override
        public void onCacheDownloading(float percent, String speed, long remain, long downloadSpeed) {
            // Kept in arrival order, so index 0 is the first progress report.
            percents.add(percent);
        }

        @Override
        public void onDownloadError() {
            error.countDown();
        }

        @Override
        public void onCacheDownloadComplete() {
            complete.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        // The static preference holder is cleared so that each test starts without one left by an
        // earlier test; the HEVC test reads it after the code has run.
        JXSPUtil.mSharedPreferencesUtil = null;
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The three contexts differ only in head: the whole video, 32768 bytes and then a wait, or
        // no bytes and then a wait.
        server.createContext("/video.mp4", exchange -> answer(exchange, VIDEO.length));
        server.createContext("/slow.mp4", exchange -> answer(exchange, VIDEO.length / 2));
        server.createContext("/stall.mp4", exchange -> answer(exchange, 0));
        // A cached pool gives each blocked exchange its own thread, so a retry or a proxy request
        // is still served while an earlier one waits.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every MediaPlayer the code creates is recorded here, so a test can reach the player
        // without access to the controller's internals.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a 10000 ms duration and no preparation delay; startRendering
        // replaces this provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Opened first so that blocked handlers write their rest and return before the server is
        // stopped.
        release.countDown();
        JXMediaController.Instance().Destroy();
        // stop(0) waits for no exchange, and shutdownNow interrupts any handler still running,
        // which answer catches.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Sends the head of the video, then the rest once the test releases it (bounded). */
    private void answer(HttpExchange exchange, int head) throws IOException {
        // Counted before anything is sent, so a stalled request still counts.
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        // The full length is declared even when only the head follows, so the client sees 65536
        // expected and treats a partial body as incomplete.
        exchange.sendResponseHeaders(200, VIDEO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The head is flushed so the client can receive and write it while the handler waits.
            out.write(VIDEO, 0, head);
            out.flush();
            if (head < VIDEO.length) {
                // If the 15 s run out, await returns false and the rest is still written.
                release.await(15, SECONDS);
            }
            // For video.mp4 the head is the whole video, so this writes zero bytes.
            out.write(VIDEO, head, VIDEO.length - head);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /**
     * Checks up to 100 times, 50 ms apart, which is about 5 s, then asserts once more, so a
     * timeout fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** One second passes on the download monitor's looper: one poll of the task. */
    private static void pollMonitor() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have ended can still be listed, so only a live thread with
            // this name is advanced.
            if (looper.getThread().getName().equals("monitor-download") && looper.getThread().isAlive()) {
                // Runs every message due within the next second on that looper, which is one poll
                // of the download task.
                shadowOf(looper).idleFor(Duration.ofSeconds(1));
            }
        }
    }

    private static ShadowSpeedMediaPlayer shadow(MediaPlayer player) {
        // Returns the test's own shadow because the class-level @Config installs it for every
        // MediaPlayer.
        return Shadow.extract(player);
    }

    private static String md5(String url) throws Exception {
        // The expected cache file name is the MD5 of the full URL, computed with the same helper
        // the code uses.
        return Utils4Unity.EncoderByMd5(url);
    }

    /** The program's start: the background activity binds a hardware player to its first surface. */
    private JXBackgroundActivity startBackgroundActivity() {
        // Registers an HEVC decoder that supports 1920x1080 in the shadow codec list; the HEVC
        // test then expects GetMediaDecoderType to report H265Support.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        JXBackgroundActivity activity = Robolectric.buildActivity(JXBackgroundActivity.class).setup().get();
        // Runs the tasks that activity setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Expects the first child of bg_view to be a SurfaceView.
        SurfaceView view = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.bg_view)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The test calls surfaceCreated on every registered callback by hand, standing in for the
        // surface becoming ready.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the surface callbacks posted, so a player is bound before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Robolectric's decoder for this type, keeping every byte it is fed. */
    private static ByteArrayOutputStream addDecoder(String mime) {
        ByteArrayOutputStream fed = new ByteArrayOutputStream();
        // Buffers of 1024 bytes; the codec lambda appends each input buffer's remaining bytes to
        // fed, so fed holds everything the decoder received, in order.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            fed.write(bytes, 0, bytes.length);
        }));
        return fed;
    }

    private static SurfaceHolder surfaceHolder() {
        // A fresh SurfaceView's fake holder, for players built without an activity.
        return shadowOf(new SurfaceView(RuntimeEnvironment.getApplication())).getFakeSurfaceHolder();
    }

    @Test
    public void startCacheReportsProgressThenCompletesUnderMd5Name() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JXMediaController controller = JXMediaController.Instance();
        controller.Init(activity);
        String url = baseUrl + "/slow.mp4";
        // Final path is externalCacheDir/media/<md5(url)>; while downloading, the bytes go to the
        // same path plus ".uid".
        File cached = new File(activity.getExternalCacheDir(), "media/" + md5(url));
        Recorder first = new Recorder();

        controller.StartCache(url, first);
        File part = new File(cached.getPath() + ".uid");
        // slow.mp4 sends 32768 bytes and then waits, so the partial file stops at half the video.
        waitFor(() -> part.length() == VIDEO.length / 2);
        Thread.sleep(100); // the downloader counts a chunk right after writing it
        pollMonitor();
        // 32768 / 65536 * 100 = 50, so the first report must be 50.
        assertEquals(50f, first.percents.get(0), 0.01f);

        release.countDown();
        // Each round waits up to 200 ms for completion and then advances the monitor one second;
        // at most 20 rounds.
        for (int i = 0; i < 20 && !first.complete.await(200, MILLISECONDS); i++) {
            pollMonitor();
        }
        assertEquals(0, first.complete.getCount());
        assertEquals(1, first.error.getCount());
        assertArrayEquals(VIDEO, Files.readAllBytes(cached.toPath()));
        assertTrue(controller.IsVideoCached(url));

        Recorder second = new Recorder();
        controller.StartCache(url, second);
        assertTrue(second.complete.await(5, SECONDS));
        // Still one request: the second StartCache was answered from the cached file.
        assertEquals(1, requests.get());
    }

    @Test
    public void retryDownloadRetriesAtThirdZeroSpeedPollAndFailsAtSeventh() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JXMediaController controller = JXMediaController.Instance();
        controller.Init(activity);
        Recorder recorder = new Recorder();

        controller.StartCache(baseUrl + "/stall.mp4", recorder);
        waitFor(() -> requests.get() == 1);
        pollMonitor(); // 1 s: miss 1
        pollMonitor(); // 2 s: miss 2
        // After two misses no error may have been reported yet.
        assertFalse(recorder.error.await(300, MILLISECONDS));
        pollMonitor(); // 3 s: miss 3, the task is added again
        // A second request shows that the task was added again.
        waitFor(() -> requests.get() == 2);
        // the retry is polled 2 s later: misses 4 to 6 at 5, 6 and 7 s
        for (int second = 4; second <= 7; second++) {
            pollMonitor();
        }
        assertFalse(recorder.error.await(300, MILLISECONDS));
        pollMonitor(); // 8 s: miss 7
        assertTrue(recorder.error.await(5, SECONDS));
        // Exactly two requests: the download was retried once before it failed.
        assertEquals(2, requests.get());
        // No bytes ever arrived, so no progress was reported.
        assertTrue(recorder.percents.isEmpty());
    }

    @Test
    public void startCacheReportsAnErrorWhenNoTaskCanBeCreated() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JXMediaController controller = JXMediaController.Instance();
        controller.Init(activity);
        Recorder recorder = new Recorder();

        // An ftp URL, for which the test expects no download task; the listener must still get an
        // error.
        controller.StartCache("ftp://127.0.0.1/video.mp4", recorder);
        assertTrue(recorder.error.await(5, SECONDS));
    }

    @Test
    public void startPlaysThroughProxyThenFromCachedFile() throws Exception {
        JXBackgroundActivity activity = startBackgroundActivity();
        JXMediaController controller = JXMediaController.Instance();
        controller.Init(activity);
        String url = baseUrl + "/video.mp4";

        // Start is called with its flag true; the player's source should be a loopback URL, not
        // the server URL.
        controller.Start(url, true, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        String proxyUrl = shadow(players.get(0)).getSourceUri().toString();
        assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow(players.get(0)).getState());
        // the player's own fetch of the proxy url
        try (InputStream in = new URL(proxyUrl).openStream()) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
        // the proxy completes the file after its last bytes went out
        waitFor(() -> controller.IsVideoCached(url));

        controller.Stop();
        controller.Start(url, true, 0.5f);
        File cached = new File(activity.getExternalCacheDir(), "media/" + md5(url));
        // Start created a second player, and its source is the cached file's absolute path.
        assertEquals(cached.getAbsolutePath(), shadow(players.get(1)).getSourceUri().toString());
        // Only the proxy's fetch reached the server; playing from the cache made no request.
        assertEquals(1, requests.get());
    }

    /** The hardware player starts a video and renders its first frame. */
    private JXMediaController startRendering() {
        startBackgroundActivity();
        JXMediaController controller = JXMediaController.Instance();
        // Set after the activity starts and before Start, so the video's player reports
        // MEDIA_INFO_VIDEO_RENDERING_START 1 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            MediaInfo info = new MediaInfo(10000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        controller.Start(baseUrl + "/video.mp4", false, 0);
        // 100 ms of main-looper time lets that 1 ms info event fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    @Test
    public void controlsReachTheBoundPlayer() {
        JXMediaController controller = startRendering();
        MediaPlayer player = players.get(0);
        assertEquals(IMediaPlayer.PLAYING, controller.GetPlayerState());
        controller.Pause();
        assertEquals(IMediaPlayer.PAUSE, controller.GetPlayerState());
        assertFalse(player.isPlaying());
        controller.Resume();
        assertEquals(IMediaPlayer.PLAYING, controller.GetPlayerState());
        assertTrue(player.isPlaying());
        controller.SeekPosition(4000);
        // Runs the seek completion posted to the main looper before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, controller.GetCurrentPosition());
        assertEquals(10000, controller.GetDuration());
        controller.SetSpeed(1.5f);
        // Read from the custom shadow, which kept the speed from setPlaybackParams.
        assertEquals(1.5f, shadow(player).speed, 0f);
        controller.SetRepeat(true);
        assertTrue(player.isLooping());
        controller.SetVolumn(0.25f, 0.75f);
        assertEquals(0.25f, shadow(player).getLeftVolume(), 0f);
        assertEquals(0.75f, shadow(player).getRightVolume(), 0f);

        controller.Stop();
        assertEquals(IMediaPlayer.NONE, controller.GetPlayerState());
        // END is the shadow's state after release, so Stop released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadow(player).getState());
    }

    @Test
    public void hevcTestErrorBeforeOpeningSwapsToIjkPlayerAndRetries() {
        startBackgroundActivity();
        JXMediaController controller = JXMediaController.Instance();
        List<String> errors = new CopyOnWriteArrayList<>();
        controller.SetOnPlayerInfoListener(new JXMediaController.OnPlayerInfoListener() {
            @Override
            public void onPlayerInfo(int what, String info) {
            }

            @Override
            public void onPlayerError(int errorCode, String errorMessage) {
                errors.add(errorMessage);
            }
        });
        // Sets the attribute named NEED_TEST_CODEC; the default provider schedules no rendering
        // start, so the error below comes before the video opened.
        controller.SetBoolAttr("NEED_TEST_CODEC", true);
        assertEquals(JXMediaController.H265Support, controller.GetMediaDecoderType());
        String url = baseUrl + "/video.mp4";

        controller.Start(url, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadow(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        // The error message must contain "type: 2".
        assertTrue(errors.get(0), errors.get(0).contains("type: 2"));
        // The preference must now hold NOTSUPPORT under hevc_support, and the decoder type must
        // drop to NoneSupport.
        assertEquals("NOTSUPPORT", JXSPUtil.mSharedPreferencesUtil.get("hevc_support"));
        assertEquals(JXMediaController.NoneSupport, controller.GetMediaDecoderType());
        assertEquals(2, players.size());
        // A second player was created on the original URL, not a proxy, and started.
        assertEquals(DataSource.toDataSource(url), shadow(players.get(1)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow(players.get(1)).getState());
    }

    @Test
    public void errorAfterOpeningLeavesTheErrorState() {
        JXMediaController controller = startRendering();
        assertEquals(IMediaPlayer.PLAYING, controller.GetPlayerState());
        shadow(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // After rendering has started, an IO error leaves the controller in ERROR.
        assertEquals(IMediaPlayer.ERROR, controller.GetPlayerState());
    }

    @Test
    public void ijkPlayerErrorLeavesTheErrorState() {
        JXMediaController controller = JXMediaController.Instance();
        // Built with a null argument and given a standalone surface, then handed to the controller
        // before Start, with no Init.
        JXIjkPlayer ijk = new JXIjkPlayer(null);
        ijk.updateSurface(surfaceHolder());
        controller.SetMediaPlayer(ijk);

        controller.Start(baseUrl + "/video.mp4", false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // JXIjkPlayer's playback shows up as a shadow MediaPlayer, so the same error injection
        // applies.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow(players.get(0)).getState());
        shadow(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(IMediaPlayer.ERROR, controller.GetPlayerState());
    }

    @Test
    public void mediaCodecPlaysASourceAfterOneThatCannotOpen() throws Exception {
        ByteArrayOutputStream fed = addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Only b.mp4 gets a track; missing.mp4 has none in the shadow extractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/b.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), VIDEO);
        JXMediaCodec codec = new JXMediaCodec();
        codec.updateSurface(surfaceHolder());

        codec.play("/sdcard/missing.mp4");
        // the first worker finds no video and ends
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("PlayerVideoThread")));
        codec.play("/sdcard/b.mp4");
        // Every sample byte of b.mp4 must have reached the AVC decoder.
        waitFor(() -> Arrays.equals(VIDEO, fed.toByteArray()));
        codec.destroy();
    }

    @Test
    public void mediaCodecDecodesANewSourceWithADecoderOfItsFormat() throws Exception {
        ByteArrayOutputStream avc = addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        ByteArrayOutputStream hevc = addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/a.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), VIDEO);
        // The second source holds the first 32768 bytes, so its input can be told apart from the
        // first source's.
        byte[] second = Arrays.copyOf(VIDEO, VIDEO.length / 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/b.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080), second);
        JXMediaCodec codec = new JXMediaCodec();
        codec.updateSurface(surfaceHolder());

        codec.play("/sdcard/a.mp4");
        waitFor(() -> Arrays.equals(VIDEO, avc.toByteArray()));
        codec.play("/sdcard/b.mp4");
        waitFor(() -> Arrays.equals(second, hevc.toByteArray()));
        // The AVC decoder's input is unchanged, so nothing from the HEVC source was fed to it.
        assertArrayEquals(VIDEO, avc.toByteArray());
        codec.destroy();
    }
}
