/*
 * Checks that a pay request through ShafaPayHelper is answered through its callback with an unpaid
 * status and an order id once the main looper runs. A request made just before Destroy must never
 * call back.
 */
package com.dormetix.shafapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixvevio.pay.XMXPayManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShafaPayHelperTest {

    @Test
    public void payIsAnsweredUnpaidAndDestroyCancels() {
        // Set before any call, since the helper is given no activity in its arguments.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> statuses = new ArrayList<>();
        List<String> orders = new ArrayList<>();

        ShafaPayHelper.Instance().CreateShafaPay("player1", "order1", "coins", "6.00", (status, orderID) -> {
            statuses.add(status);
            orders.add(orderID);
        });
        // Runs queued main-thread work so the answer can arrive before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, statuses.size());
        assertEquals(XMXPayManager.STATUS_UNPAID, (int) statuses.get(0));
        assertNotNull(orders.get(0));

        ShafaPayHelper.Instance().CreateShafaPay("player1", "order2", "coins", "6.00", (status, orderID) -> statuses.add(status));
        // Destroy comes before idling, while the second answer could still be queued. The count
        // staying at 1 shows that request is dropped.
        ShafaPayHelper.Instance().Destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statuses.size());
    }
}
