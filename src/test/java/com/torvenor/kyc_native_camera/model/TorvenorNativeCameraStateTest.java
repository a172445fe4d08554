/*
 * Checks that TorvenorNativeCameraState takes type, otp and video_length from the camera-object
 * JSON as given. Input that is not JSON must not throw, and leaves a video length of 10 and an otp
 * of "Not available".
 */
package com.torvenor.kyc_native_camera.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorvenorNativeCameraStateTest {

    @Test
    public void readsTheCameraObjectAndKeepsDefaultsForWhatIsMissing() {
        // sub_actions is present but not asserted, so its parsing must not disturb the other
        // fields.
        TorvenorNativeCameraState state = new TorvenorNativeCameraState(
                "{\"type\":\"VIDEO\",\"otp\":\"4321\",\"video_length\":25,"
                        + "\"sub_actions\":[{\"type\":\"user_instruction\",\"description\":\"Say it\"}]}");
        assertEquals("VIDEO", state.getType());
        assertEquals("4321", state.getOtp());
        assertEquals(25, state.getVideoLength());

        TorvenorNativeCameraState empty = new TorvenorNativeCameraState("not json");
        assertEquals(10, empty.getVideoLength());
        assertEquals("Not available", empty.getOtp());
    }
}
