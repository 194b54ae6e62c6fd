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

    @Test
    public void speedOfTheAddedUrlsAndStopBeforeTheNextUrl() throws Exception {
        try (LoopbackFileServer server = new LoopbackFileServer()) {
            byte[] body = new byte[1_000_000];
            JXNetSpeedTest test = new JXNetSpeedTest();
            test.AddTestUrl(server.put("/a.bin", body));
            test.AddTestUrl(server.put("/b.bin", body));
            double[] result = new double[2];
            CountDownLatch ended = new CountDownLatch(1);
            test.StartTest((speed, time) -> {
                result[0] = speed;
                result[1] = time;
                ended.countDown();
            });
            assertTrue(ended.await(15, TimeUnit.SECONDS));
            assertTrue(result[1] > 0);
            // megabits per second over both urls
            assertEquals(2 * body.length * 8 / 1E06 / result[1], result[0], 1e-9);

            // StopTest during the first url: that read ends, the second url is never fetched
            server.gate("/c.bin");
            JXNetSpeedTest stopped = new JXNetSpeedTest();
            stopped.AddTestUrl(server.put("/c.bin", body));
            stopped.AddTestUrl(server.put("/d.bin", body));
            CountDownLatch stopEnded = new CountDownLatch(1);
            stopped.StartTest((speed, time) -> stopEnded.countDown());
            assertTrue(server.awaitFirstChunk(10));
            stopped.StopTest();
            server.release();
            assertTrue(stopEnded.await(15, TimeUnit.SECONDS));
            assertEquals(0, server.hits("/d.bin"));
        }
    }
}
