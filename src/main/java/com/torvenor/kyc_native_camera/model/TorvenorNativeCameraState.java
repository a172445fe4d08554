/*
 * Parses the camera step's JSON configuration into fields. String fields start with placeholder
 * defaults and the video length starts at 10. The optional messaging texts and upload mode stay
 * null when absent. User instruction descriptions are collected into a list from sub_actions.
 * Parsing happens once in the constructor; afterwards only type, otp and video length can be read
 * or changed. NativeCameraActivity builds one from its cameraObject extra and hands it to the
 * workflow view model.
 */
package com.torvenor.kyc_native_camera.model;

import androidx.annotation.Keep;

import java.util.ArrayList;
import app.checks.NullChecks;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public final class TorvenorNativeCameraState {
    private final ArrayList<String> userInstructionList;

    private String type;
    private String title;
    private String description;
    private String otp;
    private String callback;
    private String method;
    private String typeInstruction;
    private String typeInstructionDescription;
    private int videoLength;
    private String imageUploadMode;
    private String otpTextMessage, otpAudioMessage;
    private String preFaceDetectMessageOne, preFaceDetectMessageTwo;

    /**
     * Every exception is swallowed and parsing stops at that point, so keys read earlier keep
     * their parsed values and later ones keep their defaults. For example, a non-numeric
     * video_length leaves type, title, description, otp and callback set, but method, upload mode,
     * instructions and messages are not parsed.
     */
    public TorvenorNativeCameraState(String objectData) {
        NullChecks.checkParameter(objectData, "objectData");
        type = "Not available";
        title = "Not available";
        description = "Not available";
        otp = "Not available";
        callback = "Not available";
        method = "Not available";
        typeInstruction = "Not available";
        typeInstructionDescription = "Not available";
        videoLength = 10;
        userInstructionList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(objectData);
            if (json.has("type")) {
                type = json.getString("type");
            }
            if (json.has("title")) {
                title = json.getString("title");
            }
            if (json.has("description")) {
                description = json.getString("description");
            }
            if (json.has("otp")) {
                otp = json.getString("otp");
            }
            if (json.has("callback")) {
                callback = json.getString("callback");
            }
            // A number such as 15 replaces the default of 10. The value is not range-checked.
            if (json.has("video_length")) {
                videoLength = json.getInt("video_length");
            }
            if (json.has("method")) {
                method = json.getString("method");
            }

            if (json.has("image_upload_mode")) {
                imageUploadMode = json.getString("image_upload_mode");
            }
            if (json.has("sub_actions")) {
                JSONArray subActions = json.getJSONArray("sub_actions");
                int length = subActions.length();
                // Only sub-actions whose type matches USER_INSTRUCTION, ignoring case, are used.
                // Each match's description is appended in array order, while typeInstruction and
                // typeInstructionDescription end up holding the last match. An entry lacking a
                // type or description ends parsing through the catch below.
                for (int i = 0; i < length; i++) {
                    JSONObject subAction = subActions.getJSONObject(i);
                    if (subAction.getString("type").equalsIgnoreCase("USER_INSTRUCTION")) {
                        typeInstructionDescription = subAction.getString("description");
                        typeInstruction = subAction.getString("type");
                        userInstructionList.add(typeInstructionDescription);
                    }
                }
            }
            // Both the messaging block and its nested preFaceDetect object are optional. Each
            // missing key leaves its field null rather than a placeholder.
            if (json.has("kycMessagingConstants")) {
                JSONObject messagingConstants = json.getJSONObject("kycMessagingConstants");
                if (messagingConstants.has("otpText")) {
                    otpTextMessage = messagingConstants.getString("otpText");
                }
                if (messagingConstants.has("otpAudio")) {
                    otpAudioMessage = messagingConstants.getString("otpAudio");
                }

                if (messagingConstants.has("preFaceDetect")) {
                    JSONObject preFaceDetectJson = messagingConstants.getJSONObject("preFaceDetect");
                    if (preFaceDetectJson.has("message1")) {
                        preFaceDetectMessageOne = preFaceDetectJson.getString("message1");
                    }
                    if (preFaceDetectJson.has("message2")) {
                        preFaceDetectMessageTwo = preFaceDetectJson.getString("message2");
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final String getOtp() {
        return this.otp;
    }

    public final String getType() {
        return this.type;
    }

    public final int getVideoLength() {
        return this.videoLength;
    }

    public final void setOtp(String otp) {
        NullChecks.checkParameter(otp, "otp");
        this.otp = otp;
    }

    public final void setType(String type) {
        NullChecks.checkParameter(type, "type");
        this.type = type;
    }

    public final void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }
}
