// Start command of the Unity shell: runs its start-up under Robolectric (its host here) from the
// launcher intent and prints what happens. Run it with
//   mvn -B -o -q test -Dtest=UnityStart -Dstart.data=dormetix://open/1/42
//   mvn -B -o -q test -Dtest=UnityStart -Dstart.extras=Mode=1,DanceId=42
package com.dormetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dormetix.media.JXBackgroundActivity;
import com.dormetix.media.JXCommunicationController;
import com.dormetix.media.JXMediaController;
import com.dormetix.media.JXUnityActivity;
import com.dormetix.utils.JXAppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    /** The activities of one start-up, in the order they opened. */
    public static class Started {
        public ActivityController<JXUnityActivity> launcher;
        public ActivityController<JXBackgroundActivity> background;
        public ActivityController<JXUnityActivity> unity;
    }

    /** The launch intent from -Dstart.data (a deep link) and -Dstart.extras (Key=Value,...). */
    public static Intent launchIntent(String data, String extras) {
        // Defaults to a launcher intent; a deep link replaces it with a browsable VIEW intent, and
        // the extras below go on whichever is used.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (data != null && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        if (extras != null && !extras.isEmpty()) {
            // Pairs split on ',', so a value cannot contain a comma.
            for (String pair : extras.split(",")) {
                // Limit 2 keeps any further '=' in the value; "Mode=1" gives Mode and "1", and a
                // key with no '=' gets "".
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
            }
        }
        // Restricts resolution to this app's own activities.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent;
    }

    /**
     * The start-up as the device runs it: the launcher activity hands over to the background
     * activity, whose first video surface binds a player and opens the Unity activity again.
     */
    public static Started start(Intent launch, Consumer<String> say) {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process has no media handler yet.
        JXAppUtil.Instance().InjectHandler(null);
        Started started = new Started();

        // Resolving through the manifest makes sure some activity takes this intent before one is
        // built.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launch, 0);
        if (resolved == null) throw new IllegalArgumentException("no activity of the manifest takes " + launch);
        String launcherName = resolved.activityInfo.name;
        say.accept("launch " + launch.getAction() + (launch.getData() != null ? " " + launch.getData() : "")
                + (launch.getExtras() != null ? " extras " + launch.getExtras() : "") + " -> " + launcherName);

        // Always built as JXUnityActivity; launcherName is only used in the printed lines.
        started.launcher = Robolectric.buildActivity(JXUnityActivity.class, launch).create();
        // An activity that finishes in onCreate is destroyed without starting.
        if (started.launcher.get().isFinishing()) {
            started.launcher.destroy();
            say.accept(launcherName + " finished, handing over");
        }

        // The intent the launcher started, taken in start order from the application shadow.
        Intent toBackground = shadowOf(app).getNextStartedActivity();
        say.accept("started " + toBackground.getComponent().getClassName());
        started.background = Robolectric.buildActivity(JXBackgroundActivity.class, toBackground).setup();
        // Runs posted main-thread work so the background activity's views exist before the surface
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The display creates the surface of the SurfaceView the background activity attached.
        View frame = started.background.get().findViewById(R.id.bg_view);
        SurfaceView surfaceView = findSurface(frame);
        say.accept("splash " + (started.background.get().findViewById(R.id.splash_view).getVisibility()
                == View.VISIBLE ? "shown" : "hidden") + ", video surface " + surfaceView.getLayoutParams().width
                + " wide in a " + frame.getWidth() + "x" + frame.getHeight() + " frame");
        SurfaceHolder holder = surfaceView.getHolder();
        // Robolectric creates no real surface, so the registered callbacks are called by hand, as
        // the display would call them.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read after surfaceCreated, since the player is bound when the first surface appears.
        int decoder = JXMediaController.Instance().GetMediaDecoderType();
        say.accept("player " + (decoder == JXMediaController.NoneSupport ? "JXIjkPlayer (software decoding)"
                : "JXMediaPlayer (hardware decoding, " + (decoder == JXMediaController.H265Support ? "H.265" : "H.264") + ")"));
        // Runs the work surfaceCreated queued, which starts the Unity intent taken next.
        shadowOf(Looper.getMainLooper()).idle();

        Intent toUnity = shadowOf(app).getNextStartedActivity();
        say.accept("started " + toUnity.getComponent().getClassName());
        // Pause, then build Unity, then stop follows the platform order when one activity covers
        // another.
        started.background.pause();
        started.unity = Robolectric.buildActivity(JXUnityActivity.class, toUnity).setup();
        started.background.stop();
        return started;
    }

    /**
     * Depth-first search returning the first SurfaceView found, or null when the view holds none.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void start() {
        Consumer<String> say = line -> System.out.println("[start] " + line);
        say.accept("application " + RuntimeEnvironment.getApplication().getClass().getName());
        // Unity's side: it listens for the open parameters and asks for them once it runs.
        JXCommunicationController.Instance().Start(params -> say.accept("Unity <- OnOpenParams " + params));

        // Either property may be unset; launchIntent then builds a plain launcher intent.
        Started started = start(launchIntent(System.getProperty("start.data"),
                System.getProperty("start.extras")), say);

        say.accept("running " + started.unity.get().getClass().getName()
                + (started.unity.get().isFinishing() ? " (finishing)" : ""));
        // Fetched straight from the controller, the way Unity asks for it once running.
        say.accept("Unity -> GetOpenParams() = " + JXCommunicationController.Instance().GetOpenParams());
    }
}
