/*
 * Checks two routes by which JXMediaController reports USB drives to its listener. One is a direct
 * DetectUSBMediaPaths scan of removable, mounted storage; the other is USBFlashBroadCast handling
 * media mounted and unmounted intents. Recorder logs each callback as a string in arrival order
 * and opens a latch when the path-to-movies map arrives, which the tests wait on. Each test builds
 * a folder holding one movie and one text file. tearDown destroys the shared controller, so
 * listeners and state do not carry into the next test.
 */
package com.dormetix.media.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dormetix.media.JXMediaController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB media discovery as Unity uses it: the listener set on JXMediaController hears of drives found
 * at once and of drives mounted or unmounted later.
 */
@RunWith(RobolectricTestRunner.class)
public class USBFlashBroadCastTest {

    /**
     * Thread-safe list and volatile map because the test reads them after waiting, while callbacks
     * may run on another thread.
     */
    private static final class Recorder implements JXMediaController.OnUsbFlashStateChangeListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * One count: only the first onMountedData releases the waiting test.
         */
        final CountDownLatch data = new CountDownLatch(1);
        volatile HashMap<String, ArrayList<String>> media;

        @Override
        public void onMounted(ArrayList<String> paths) {
            events.add("mounted " + paths);
        }

        @Override
        public void onMountedData(HashMap<String, ArrayList<String>> mediaPathsAll) {
            media = mediaPathsAll;
            events.add("data");
            data.countDown();
        }

        @Override
        public void onUnmounted(String paths) {
            events.add("unmounted " + paths);
        }
    }

    @After
    public void tearDown() {
        JXMediaController.Instance().Destroy();
    }

    private static File driveWithMovie(File root) throws Exception {
        File folder = new File(root, "Movies");
        // mkdirs returns false when the folder already exists, so isDirectory also accepts an
        // existing folder.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // The assertions expect only this file in the listing, so a name ending in .MP4 must count
        // as a movie and notes.txt must not.
        File movie = new File(folder, "dance.MP4");
        // createNewFile returns false if the file already exists, so a leftover file fails here.
        assertTrue(movie.createNewFile());
        assertTrue(new File(folder, "notes.txt").createNewFile());
        return movie;
    }

    @Test
    public void detectUsbMediaPathsReportsRemovableDriveAndItsMovies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host's one external files dir stands for a mounted USB drive's
        File appDir = context.getExternalFilesDirs(null)[0];
        // Marking the directory removable and mounted is what makes the scan take it for a drive.
        ShadowEnvironment.setExternalStorageRemovable(appDir, true);
        ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
        // Cuts the path before /Android/, so a path like /storage/x/Android/data/pkg/files gives
        // /storage/x, the volume root the scan is expected to report.
        String root = appDir.getPath().substring(0, appDir.getPath().indexOf("/Android/"));
        File movie = driveWithMovie(new File(root));
        Recorder recorder = new Recorder();
        JXMediaController.Instance().SetOnUsbFlashStateChangeListener(recorder);

        JXMediaController.Instance().DetectUSBMediaPaths(context);

        assertTrue(recorder.data.await(5, TimeUnit.SECONDS));
        // The mounted callback must come before data, each exactly once, with the root as its only
        // path.
        assertEquals(Arrays.asList("mounted [" + root + "]", "data"), recorder.events);
        assertEquals(Collections.singletonList(movie.getPath()), recorder.media.get(root));
    }

    @Test
    public void mountedBroadcastListsTheMovieAndUnmountIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File drive = new File(context.getFilesDir(), "usb");
        File movie = driveWithMovie(drive);
        Recorder recorder = new Recorder();
        JXMediaController.Instance().SetOnUsbFlashStateChangeListener(recorder);
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(drive));
        // the manifest routes it here (Robolectric drops the receiver's data scheme when it
        // registers it, so the test hands the intent over as the system would)
        assertEquals(USBFlashBroadCast.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(mounted, 0).get(0).activityInfo.name);

        new USBFlashBroadCast().onReceive(context, mounted);

        // The map may come on another thread, so the test waits up to 5 s for it.
        assertTrue(recorder.data.await(5, TimeUnit.SECONDS));
        assertEquals("mounted [" + drive.getPath() + "]", recorder.events.get(0));
        assertEquals(Collections.singletonList(movie.getPath()), recorder.media.get(drive.getPath()));

        new USBFlashBroadCast().onReceive(context, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(drive)));
        // Index 2 holds only if the events so far were exactly mounted then data. The check runs
        // straight after onReceive with no wait, so the unmount must be reported on the calling
        // thread.
        assertEquals("unmounted " + drive.getPath(), recorder.events.get(2));
    }
}
