package com.dormetix.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormetix.media.LoopbackFileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JXNetSpeedTestTest {

    /** Runs the test to its end and gives its speed and time. */
    private static double[] run(JXNetSpeedTest test, int seconds) throws InterruptedException {
        // An array lets the callback hand back its values: [0] is speed, [1] is time.
        double[] result = new double[2];
        CountDownLatch ended = new CountDownLatch(1);
        test.StartTest((speed, time) -> {
            result[0] = speed;
            result[1] = time;
            ended.countDown();
        });
        // The test fails if the end callback does not arrive within the given seconds.
        assertTrue(ended.await(seconds, TimeUnit.SECONDS));
        return result;
    }

    /** StopTest once the first url's first half is sent: the test ends, the second url is never fetched. */
    private static void stopDuringTheFirstUrl(LoopbackFileServer server, byte[] first) throws InterruptedException {
        // The gate is set before the test starts, so the first request is already held.
        server.gate("/first.bin");
        JXNetSpeedTest stopped = new JXNetSpeedTest();
        stopped.AddTestUrl(server.put("/first.bin", first));
        stopped.AddTestUrl(server.put("/second.bin", new byte[1000]));
        CountDownLatch stopEnded = new CountDownLatch(1);
        stopped.StartTest((speed, time) -> stopEnded.countDown());
        // Waiting for the first half makes StopTest land in the middle of that read.
        assertTrue(server.awaitFirstChunk(10));
        stopped.StopTest();
        // The rest is sent only after the stop, and the server would release it by itself after 10
        // s.
        server.release();
        // 15 s allows for the server's own 10 s gate wait.
        assertTrue(stopEnded.await(15, TimeUnit.SECONDS));
        assertEquals(0, server.hits("/second.bin"));
    }

    @Test
    public void speedOfTheAddedUrlsAndStopBeforeTheNextUrl() throws Exception {
        try (LoopbackFileServer server = new LoopbackFileServer()) {
            byte[] body = new byte[1_000_000];
            JXNetSpeedTest test = new JXNetSpeedTest();
            test.AddTestUrl(server.put("/a.bin", body));
            test.AddTestUrl(server.put("/b.bin", body));
            double[] result = run(test, 15);
            assertTrue(result[1] > 0);
            // megabits per second over both urls
            assertEquals(2 * body.length * 8 / 1E06 / result[1], result[0], 1e-9);

            // StopTest during the first url: that read ends, the second url is never fetched
            stopDuringTheFirstUrl(server, body);
        }
    }

    @Test
    public void stopWhileAUrlIsAnsweringStillEndsTheTest() throws Exception {
        try (LoopbackFileServer server = new LoopbackFileServer()) {
            // an empty file: its answer waits for release() and then ends with no bytes
            stopDuringTheFirstUrl(server, new byte[0]);
        }
    }

    @Test
    public void speedOfMoreThan268MegabytesStaysRight() throws Exception {
        try (LoopbackFileServer server = new LoopbackFileServer()) {
            // Three of these come to 270,000,000 bytes, past 2^28 = 268,435,456. In bits that is
            // 2.16e9, above Integer.MAX_VALUE. The 8.0 below keeps the expected value in double.
            byte[] body = new byte[90_000_000];
            JXNetSpeedTest test = new JXNetSpeedTest();
            test.timeout = 60; // all 270 MB, however slow the host
            for (String name : new String[]{"/1.bin", "/2.bin", "/3.bin"}) {
                test.AddTestUrl(server.put(name, body));
            }
            double[] result = run(test, 60);
            assertEquals(3 * body.length * 8.0 / 1E06 / result[1], result[0], 1e-6);
        }
    }
}
