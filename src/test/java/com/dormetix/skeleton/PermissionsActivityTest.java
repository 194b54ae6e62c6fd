/*
 * Checks that PermissionsActivity asks for its permissions one request at a time, in a fixed
 * order, and finishes only after the last answer. answer() reads Robolectric's last recorded
 * request and checks its code and names. It also checks the activity is still open, then feeds
 * back the same result for every name in the request.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static void answer(PermissionsActivity activity, int expectedCode, String[] expected, int grant) {
        // Only the latest request is visible, so each check must come after the previous answer
        // has led to the next request.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(expectedCode, request.requestCode);
        assertArrayEquals(expected, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        // One result per requested name, all the same, e.g. two grants for the storage request.
        int[] results = new int[expected.length];
        java.util.Arrays.fill(results, grant);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void asksForEachPermissionInTurnThenFinishes() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();

        // The install request comes first, with code 4; the order then runs 1, 2, 3.
        answer(activity, 4, new String[] {"android.permission.REQUEST_INSTALL_PACKAGES"},
                PackageManager.PERMISSION_GRANTED);
        // Denying the camera still leads to the next request, so a refusal does not end the
        // sequence.
        answer(activity, 1, new String[] {"android.permission.CAMERA"}, PackageManager.PERMISSION_DENIED);
        answer(activity, 2, new String[] {"android.permission.RECORD_AUDIO"}, PackageManager.PERMISSION_GRANTED);
        // Both storage permissions come together in one request with code 3.
        answer(activity, 3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"}, PackageManager.PERMISSION_GRANTED);

        // Finishing only now, after the isFinishing checks inside answer(), shows the activity
        // stays open until the fourth answer.
        assertTrue(activity.isFinishing());
    }
}
