/*
 * Runs the UDP game-provider helper end to end over loopback under Robolectric, with a real
 * DatagramSocket playing the searcher. Each test first goes through startAndConnect: the searcher
 * announces its port until the provider answers with an "sn:" message, then sends one heartbeat
 * and waits for the listener's connect event. After that, tests push datagrams in and poll
 * datagrams out. They check the native skeleton shadow, the listener events and the helper's
 * searcher list. Teardown stops the helper and requires the provider's receiver thread to end, so
 * the next test can bind the same ports.
 */
package com.dormetix.udp_provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Unity's use of the UDP provider, with a searcher (phone) played on 127.0.0.1:20001. */
@RunWith(RobolectricTestRunner.class)
public class JXUDPGameProviderHelperTest {

    /**
     * Used both to bind the searcher and as the destination, so every datagram stays on this host.
     */
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    /**
     * Provider threads add to this queue and the test thread drains it with poll timeouts, so
     * events from other threads can be awaited.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private DatagramSocket searcher;
    /**
     * Captured after each start so teardown joins the current receiver thread; it stays null if a
     * test fails before Start.
     */
    private Thread receiver;

    /**
     * Records only error, connect and disconnect as strings; joints are checked through the native
     * shadow instead of onSkeletonDetect.
     */
    private final JXUDPGameProviderHelper.OnSkeletonDetectListener listener =
            new JXUDPGameProviderHelper.OnSkeletonDetectListener() {
                @Override public void onError(int error, String errorMsg) { events.add("error " + errorMsg); }
                @Override public void onConnect(JXUDPGameProvider.GameSearcher s) { events.add("connect " + s.gameSearcherIP); }
                @Override public void onDisconnect(JXUDPGameProvider.GameSearcher s) { events.add("disconnect " + s.gameSearcherIP); }
                @Override public void onResolution(int width, int height) { }
                @Override public void onSkeletonDetect(List<PoseKeyPoint> keyPoints) { }
            };

    @Before
    public void openSearcher() throws Exception {
        // Bound before Start so the provider's replies have a socket to land in; binding fails if
        // an earlier test left the port held.
        searcher = new DatagramSocket(JXConst.COMMON_SEARCHER_LISTENER_PORT, LOCAL);
        // With the 200 ms timeout, receive becomes a poll that yields null, which bounds every
        // wait loop: 25 tries in announcePort wait at most about 5 s.
        searcher.setSoTimeout(200);
    }

    @After
    public void stopAndFreePorts() throws Exception {
        // Stopping first ends the provider's threads, then the receiver gets up to 2 s to finish.
        JXUDPGameProviderHelper.Instance().Stop();
        if (receiver != null) {
            receiver.join(2000);
        }
        searcher.close();
        // Checked only after close, so the searcher port is freed even when the receiver outlives
        // the join.
        assertFalse("receiver still holds port 20000", receiver != null && receiver.isAlive());
    }

    @Test
    public void startAnswersTheSearcherWithTheAppNameAndListsIt() throws Exception {
        startAndConnect();

        // One JSON entry, holding the searcher's address and the port it announced in
        // announcePort.
        assertEquals("[{\"gameSearcherIP\":\"127.0.0.1\",\"gameSearcherPort\":20001}]",
                JXUDPGameProviderHelper.Instance().GetSearcherList());
    }

    @Test
    public void jointsReachNativeAndASilentSearcherIsDroppedWithAnEmptySkeleton() throws Exception {
        startAndConnect();
        // Each slot holds a distinct non-integral value, for example slot 3 holds 3.5, so swapped
        // or truncated values fail the exact comparison below.
        float[] points = new float[NativeBefSkeletonInfo.POINTXY_NUM * 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = i + 0.5f;
        }

        // The "joints" prefix is followed directly by a JSON object; Arrays.toString yields "[0.5,
        // 1.5, ...]", which parses as a JSON array.
        send(searcher, "drarelio.joints{\"width\":640,\"height\":480,\"rotation\":90,\"num\":1,\"pointsArray\":"
                + Arrays.toString(points) + "}");
        // A null previous means any first skeleton ends the wait.
        ShadowNativeBefSkeleton.Skeleton got = awaitSkeleton(null);
        assertEquals(Arrays.asList(640, 480, 90, 1), Arrays.asList(got.width, got.height, got.rotation, got.num));
        assertArrayEquals(points, got.points, 0f);

        // Moving the shadow clock 1 s past LOST_TIME makes the searcher look silent without any
        // real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(JXConst.LOST_TIME + 1000));
        assertEquals("disconnect 127.0.0.1", events.poll(5, TimeUnit.SECONDS));
        // Passing the earlier skeleton waits for a new object, the zeroed one pushed when the
        // searcher is dropped.
        ShadowNativeBefSkeleton.Skeleton empty = awaitSkeleton(got);
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(empty.width, empty.height, empty.rotation, empty.num));
        // A fresh float array is all zeros, so every point must have been cleared.
        assertArrayEquals(new float[points.length], empty.points, 0f);
        assertEquals("[]", JXUDPGameProviderHelper.Instance().GetSearcherList());
    }

    @Test
    public void sendMessagesReachTheSearcher() throws Exception {
        startAndConnect();
        JXUDPGameProviderHelper helper = JXUDPGameProviderHelper.Instance();

        helper.SendCalorie(120);
        helper.SendPlayerInfo(true);
        helper.SendStrengthenEffect(false);
        helper.SendEnterGame();
        helper.SendExitGame();

        // Each message is the prefix, the name and the value joined with no separator; for example
        // SendCalorie(120) gives "drarelio.calorie120".
        List<String> expected = Arrays.asList("drarelio.calorie120", "drarelio.playerInfotrue",
                "drarelio.strengthenEffectfalse", "drarelio.enterGame", "drarelio.exitGame");
        List<String> got = new ArrayList<>();
        // Heartbeats and "sn:" answers interleave with the sent messages, so they are skipped, and
        // the rest must arrive in call order within 25 receives.
        for (int i = 0; i < 25 && got.size() < expected.size(); i++) {
            String message = receive();
            if (message != null && !message.startsWith("drarelio.heartBeatProvider") && !message.startsWith("drarelio.sn:")) {
                got.add(message);
            }
        }
        assertEquals(expected, got);
    }

    @Test
    public void stopEndsTheProvider() throws Exception {
        startAndConnect();
        JXUDPGameProviderHelper helper = JXUDPGameProviderHelper.Instance();
        // Taken before Stop, because Stop sets helper.provider to null.
        Thread processer = helper.provider.processer;
        // Draining here means the single null receive after Stop shows that nothing new was sent
        // or answered.
        while (receive() != null) {
            // the app's name and the heartbeat answered so far
        }

        helper.Stop();

        assertNull(helper.provider);
        // Stop also replaces the singleton, so Instance() now returns a different helper.
        assertNotSame(helper, JXUDPGameProviderHelper.Instance());
        processer.join(2000);
        assertFalse(processer.isAlive());
        // The old helper's send and the searcher's heartbeat must both produce nothing within the
        // 200 ms receive timeout.
        helper.SendCalorie(1);
        send(searcher, "drarelio.heartBeatSearcher");
        assertNull(receive());
        receiver.join(2000);
        assertFalse(receiver.isAlive());
    }

    @Test
    public void aStoppedProviderFreesThePortAtOnceAndStartsAgain() throws Exception {
        startAndConnect();
        JXUDPGameProvider provider = JXUDPGameProviderHelper.Instance().provider;

        // Stops the provider directly, so the helper keeps its reference and the same object can
        // be started again.
        provider.stop();
        receiver.join(2000);
        assertFalse("receiver still holds port 20000", receiver.isAlive());
        while (receive() != null) {
            // the app's name and the heartbeat answered so far
        }

        // Restarts on the same listener port; the helper is passed for both callback arguments.
        provider.start("Dormetix", new ArrayList<>(), JXUDPGameProviderHelper.Instance(), JXUDPGameProviderHelper.Instance());
        // The restart creates a new receiver thread, which teardown must join.
        receiver = provider.receiver;
        assertEquals("drarelio.sn:Dormetix", announcePort());
    }

    /** Starts as Unity does; the searcher announces its port until the app's name comes back, then beats once. */
    private void startAndConnect() throws Exception {
        JXUDPGameProviderHelper.Instance().Start(RuntimeEnvironment.getApplication(), listener);
        receiver = JXUDPGameProviderHelper.Instance().provider.receiver;
        // The port announcement is retried because datagrams sent before the provider binds are
        // lost.
        assertEquals("drarelio.sn:Dormetix", announcePort());
        send(searcher, "drarelio.heartBeatSearcher");
        // The heartbeat makes the searcher known; the connect event is awaited for up to 5 s.
        assertEquals("connect 127.0.0.1", events.poll(5, TimeUnit.SECONDS));
    }

    private String announcePort() throws Exception {
        String answer = null;
        // Other replies overwrite answer until one starts with "sn:"; after 25 misses the last
        // answer, possibly null, is returned and the caller's assertion fails.
        for (int i = 0; i < 25 && (answer == null || !answer.startsWith("drarelio.sn:")); i++) {
            send(searcher, "drarelio.port:20001");
            answer = receive();
        }
        return answer;
    }

    private ShadowNativeBefSkeleton.Skeleton awaitSkeleton(ShadowNativeBefSkeleton.Skeleton previous) throws Exception {
        // counted, not timed: this package's clock is Robolectric's and stands still
        for (int i = 0; i < 500 && ShadowNativeBefSkeleton.getLast() == previous; i++) {
            Thread.sleep(10);
        }
        assertNotNull(ShadowNativeBefSkeleton.getLast());
        return ShadowNativeBefSkeleton.getLast();
    }

    private static void send(DatagramSocket from, String message) throws Exception {
        // Uses the platform's default charset; every message here is ASCII.
        byte[] data = message.getBytes();
        from.send(new DatagramPacket(data, data.length, LOCAL, JXConst.COMMON_PROVIDER_LISTENER_PORT));
    }

    private String receive() throws Exception {
        // A datagram longer than COMMON_DATA_LEN would be cut to the buffer size.
        byte[] buf = new byte[JXConst.COMMON_DATA_LEN];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            searcher.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Decodes only the received length, not the whole buffer.
        return new String(packet.getData(), 0, packet.getLength());
    }
}
