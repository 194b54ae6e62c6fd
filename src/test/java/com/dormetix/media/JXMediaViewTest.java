package com.dormetix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.dormetix.media.videocache.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The older player as Unity drives it: JXMediaView.Instance() on the Unity activity.
 */
@RunWith(RobolectricTestRunner.class)
public class JXMediaViewTest {
    /**
     * Player state codes as these tests compare them with GetPlayerState.
     */
    private static final int NONE = 0, INIT = 1, PLAYING = 3, PAUSE = 4;
    private static final byte[] VIDEO = new byte[64 * 1024];

    static {
        // A fixed seed keeps the bytes the same between runs for byte-for-byte checks.
        new Random(5).nextBytes(VIDEO);
    }

    private LoopbackFileServer server;
    /**
     * Kept so a test can move the activity through pause, stop, restart and resume.
     */
    private ActivityController<Activity> activityController;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackFileServer();
        // setup() runs create, start and resume, so the window and its decor view exist before
        // Init.
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        // Every source reports 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        JXMediaView.Instance().Destroy();
        server.close();
    }

    private JXVideoView videoView() {
        // Only the decor view's direct children are searched; null when no JXVideoView is among
        // them.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof JXVideoView) {
                return (JXVideoView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The video view's part, which Robolectric's VideoView leaves out: open, prepare, report. */
    private static MediaPlayer prepare(JXVideoView view, Uri uri) throws Exception {
        // The player is opened with the same URI the view was given, so the shadow's media info
        // applies.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(view.getContext(), uri);
        player.prepare();
        ShadowVideoView shadow = shadowOf(view);
        // Calls the listener the code under test set on the view, as a real VideoView would once
        // prepared.
        shadow.getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks, 50 ms apart, about 5 s, then one final assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initShowsVideoUnderUnityThenPlaysLocalFileAndProxiedUrl() throws Exception {
        JXMediaView mediaView = JXMediaView.Instance();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);

        mediaView.Init(activity);

        JXVideoView video = videoView();
        // Init puts the video view at index 0 of the decor, under the existing content, which
        // moves to index 1.
        assertSame(video, decor.getChildAt(0));
        assertSame(content, decor.getChildAt(1));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // After the surface exists, the view reports INIT before anything is played.
        assertEquals(INIT, mediaView.GetPlayerState());

        File movie = new File(activity.getFilesDir(), "local.mp4");
        Files.write(movie.toPath(), VIDEO);
        mediaView.Start(movie.getPath(), false, 0);
        // A local path is passed to the view as a path, not as a URI.
        assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
        MediaPlayer player = prepare(video, Uri.fromFile(movie));
        assertEquals(PLAYING, mediaView.GetPlayerState());
        assertTrue(player.isPlaying());
        mediaView.Pause();
        assertEquals(PAUSE, mediaView.GetPlayerState());
        assertFalse(player.isPlaying());
        mediaView.Resume();
        assertEquals(PLAYING, mediaView.GetPlayerState());
        assertTrue(player.isPlaying());
        mediaView.SeekPosition(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, mediaView.GetCurrentPosition());
        assertEquals(10000, mediaView.GetDuration());

        mediaView.Stop();
        assertEquals(NONE, mediaView.GetPlayerState());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // Stop replaces the video view with a new one at the same position in the decor.
        JXVideoView next = videoView();
        assertTrue(next != null && next != video);
        assertSame(next, decor.getChildAt(0));
        assertSame(content, decor.getChildAt(1));

        // a network video with pre-caching plays through the proxy on 127.0.0.1
        String url = server.put("/net.mp4", VIDEO);
        mediaView.Start(url, true, 0.5f);
        // With the flag true, the new view gets a loopback proxy URL, which the test reads itself
        // as the player would.
        String proxyUrl = shadowOf(next).getVideoURIString();
        assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(proxyUrl).openStream()) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
        player = prepare(next, Uri.parse(proxyUrl));
        assertEquals(PLAYING, mediaView.GetPlayerState());
        assertTrue(player.isPlaying());
        mediaView.Stop();
        assertEquals(NONE, mediaView.GetPlayerState());
        // One hit: the proxy fetched the video once.
        assertEquals(1, server.hits("/net.mp4"));

        // Destroy takes the video out of the window, and a new Init on the same activity puts it back
        int children = decor.getChildCount();
        mediaView.Destroy();
        JXMediaView.Instance().Init(activity);
        // An unchanged child count shows that Destroy removed what Init added before the new Init
        // put it back.
        assertEquals(children, decor.getChildCount());
        assertTrue(decor.getChildAt(0) instanceof JXVideoView && decor.getChildAt(0) != next);
        assertSame(content, decor.getChildAt(1));
    }

    @Test
    public void pausedVideoStaysPausedWhenTheAppComesBack() throws Exception {
        JXMediaView mediaView = JXMediaView.Instance();
        mediaView.Init(activity);
        JXVideoView video = videoView();
        File movie = new File(activity.getFilesDir(), "local.mp4");
        Files.write(movie.toPath(), VIDEO);
        mediaView.Start(movie.getPath(), false, 0);
        prepare(video, Uri.fromFile(movie));
        mediaView.SeekPosition(4000);
        shadowOf(Looper.getMainLooper()).idle();
        pollCache(); // the position is recorded

        mediaView.Pause();
        // The activity goes to the background and comes back while the video is paused.
        activityController.pause().stop();
        activityController.restart().resume();
        assertEquals(PAUSE, mediaView.GetPlayerState());
        // Returning must not restart a video that was paused before.
        assertNotEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void startCacheTakesAUrlAfterOneThatGotNoTask() throws Exception {
        JXMediaView mediaView = JXMediaView.Instance();
        mediaView.Init(activity);
        String url = server.put("/next.mp4", VIDEO);
        JXMediaView.OnCacheDownloadListener listener = new JXMediaView.OnCacheDownloadListener() {
            @Override
            public void onCacheDownloading(float percent, String speed, long leftTime) {
            }

            @Override
            public void onCacheDownloadComplete() {
            }
        };

        // An ftp URL for which no task is expected; the real URL that follows must still be
        // fetched once.
        mediaView.StartCache("ftp://127.0.0.1/next.mp4", listener);
        mediaView.StartCache(url, listener);
        waitFor(() -> server.hits("/next.mp4") == 1);
    }

    @Test
    public void startCacheReportsProgressAndCompletesUnderTheUrlsName() throws Exception {
        JXMediaView mediaView = JXMediaView.Instance();
        mediaView.Init(activity);
        String url = server.put("/cache.mp4", VIDEO);
        // Gating the path holds the body after its first chunk until release is called; the test
        // expects half the video by then.
        server.gate("/cache.mp4");
        List<Float> percents = new CopyOnWriteArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        JXMediaView.OnCacheDownloadListener listener = new JXMediaView.OnCacheDownloadListener() {
            @Override
            public void onCacheDownloading(float percent, String speed, long leftTime) {
                percents.add(percent);
            }

            @Override
            public void onCacheDownloadComplete() {
                complete.countDown();
            }
        };
        // The test expects the download under a video-cache folder, written first to
        // cache.mp4.temp.
        File dir = new File(StorageUtils.getCacheDirectory(activity, true), "video-cache");
        File temp = new File(dir, "cache.mp4.temp");

        mediaView.StartCache(url, listener);
        assertTrue(server.awaitFirstChunk(10));
        waitFor(() -> temp.length() == VIDEO.length / 2);
        Thread.sleep(100); // the downloader counts a chunk right after writing it
        pollCache();
        // The last report must be 50, since 32768 of 65536 bytes arrived.
        assertEquals(50f, percents.get(percents.size() - 1), 0.01f);

        server.release();
        for (int i = 0; i < 20 && !complete.await(200, TimeUnit.MILLISECONDS); i++) {
            pollCache();
        }
        assertEquals(0, complete.getCount());
        // Completion must remove the temp file and leave the full video under the URL's file name.
        assertFalse(temp.exists());
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(dir, "cache.mp4").toPath()));

        // once stopped, a cached url completes at once
        mediaView.StopCache(url);
        CountDownLatch again = new CountDownLatch(1);
        mediaView.StartCache(url, new JXMediaView.OnCacheDownloadListener() {
            @Override
            public void onCacheDownloading(float percent, String speed, long leftTime) {
            }

            @Override
            public void onCacheDownloadComplete() {
                again.countDown();
            }
        });
        // The latch must already be open when StartCache returns, so a cached URL is reported
        // complete during the call.
        assertEquals(0, again.getCount());
        assertEquals(1, server.hits("/cache.mp4"));
    }

    /** One second passes on the player's message thread: one poll of the download. */
    private static void pollCache() {
        // Only a live thread named ImiMediaView2 is advanced, one second of messages at a time.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ImiMediaView2") && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofSeconds(1));
            }
        }
    }
}
