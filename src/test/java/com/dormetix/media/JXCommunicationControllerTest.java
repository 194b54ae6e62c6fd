package com.dormetix.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JXCommunicationControllerTest {

    @Test
    public void openParamsReachTheListenerAndGetOpenParams() {
        String[] received = new String[1];
        JXCommunicationController.Instance().Start(params -> received[0] = params);

        JXCommunicationController.Instance().SetOpenParams("1", "", "42");

        String expected = "{\"mode\":\"1\",\"functionId\":\"\",\"danceId\":\"42\"}";
        assertEquals(expected, received[0]);
        assertEquals(expected, JXCommunicationController.Instance().GetOpenParams());
    }
}
