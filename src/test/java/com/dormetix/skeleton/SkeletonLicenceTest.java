/*
 * With no licence files in the app's files dir, checks that licence checks and detector setup
 * return failure codes rather than throwing. It also checks that SkeletonTool.Destroy can still be
 * called afterwards.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.bytedance.labcv.effectsdk.MemojiMatch;
import com.zq.skeletonlicense.CheckLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkeletonLicenceTest {

    @Test
    public void licencesAreRefusedAndTheDetectorAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getPath();

        // Any nonzero result counts as a refusal; the test writes no such file.
        assertNotEquals(0, SkeletonTool.CheckLicense(context, dir + "/skeleton.licbag"));
        // Here the exact code -1 is required, not just nonzero.
        assertEquals(-1, CheckLicense.CreateSkeleton(context, dir, "skeleton.licbag"));
        // MemojiMatch.init gets model and config names that the test never provides, so it must
        // also return nonzero.
        assertNotEquals(0, new MemojiMatch().init(context, "fd.model", "fd.config", "fa.model",
                "hp.config", "hair.model", "glasses.model", "facial.model", "feature.model",
                dir + "/memoji.licbag"));

        // Create and SetTargetNum must also fail once the licence was refused.
        assertNotEquals(0, SkeletonTool.Create(context, dir));
        assertNotEquals(0, SkeletonTool.SetTargetNum(context, 2));
        SkeletonTool.Destroy(context);
    }
}
