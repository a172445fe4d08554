package com.torvenor.kyc_native_camera.model;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera step configuration parsed from a JSON string. A key overrides its default only when
 * present.
 */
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
    /**
     * Stays 10 when video_length is absent. The unit is not fixed here.
     */
    private int videoLength;
    /**
     * No default: imageUploadMode and the four message fields stay null when their keys are
     * missing.
     */
    private String imageUploadMode;
    private String otpTextMessage, otpAudioMessage;
    private String preFaceDetectMessageOne, preFaceDetectMessageTwo;

    public TorvenorNativeCameraState(String objectData) {
        Intrinsics.checkNotNullParameter(objectData, "objectData");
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
        // Any parse error is swallowed, and fields read before the failing key keep their values.
        // Example: a non-numeric video_length leaves type through callback parsed, but method
        // stays "Not available".
        try {
            JSONObject json = new JSONObject(objectData);
            if (json.has("type")) {
                // getString turns non-string values into text; a number 5 becomes "5".
                String value = json.getString("type");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                type = value;
            }
            if (json.has("title")) {
                String value = json.getString("title");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                title = value;
            }
            if (json.has("description")) {
                String value = json.getString("description");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                description = value;
            }
            if (json.has("otp")) {
                String value = json.getString("otp");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                otp = value;
            }
            if (json.has("callback")) {
                String value = json.getString("callback");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                callback = value;
            }
            if (json.has("video_length")) {
                videoLength = json.getInt("video_length");
            }
            if (json.has("method")) {
                String value = json.getString("method");
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                method = value;
            }

            if (json.has("image_upload_mode")) {
                imageUploadMode = json.getString("image_upload_mode");
            }
            if (json.has("sub_actions")) {
                JSONArray subActions = json.getJSONArray("sub_actions");
                int length = subActions.length();
                // Only USER_INSTRUCTION sub-actions count, compared ignoring case. Every match is
                // appended in order, and the two typeInstruction fields end up holding the last
                // match.
                for (int i = 0; i < length; i++) {
                    // An entry that is not an object, or that lacks "type", ends all further
                    // parsing, including kycMessagingConstants.
                    JSONObject subAction = subActions.getJSONObject(i);
                    if (StringsKt.equals(subAction.getString("type"), "USER_INSTRUCTION", true)) {
                        String instructionDescription = subAction.getString("description");
                        Intrinsics.checkNotNullExpressionValue(instructionDescription, "getString(...)");
                        typeInstructionDescription = instructionDescription;
                        String instructionType = subAction.getString("type");
                        Intrinsics.checkNotNullExpressionValue(instructionType, "getString(...)");
                        typeInstruction = instructionType;
                        // Duplicate descriptions are all kept.
                        userInstructionList.add(typeInstructionDescription);
                    }
                }
            }
            // All nested keys are optional. If preFaceDetect is missing, both messages stay null.
            if (json.has("kycMessagingConstants")) {
                JSONObject jsonObject = json.getJSONObject("kycMessagingConstants");
                if (jsonObject.has("otpText")) {
                    otpTextMessage = jsonObject.getString("otpText");
                }
                if (jsonObject.has("otpAudio")) {
                    otpAudioMessage = jsonObject.getString("otpAudio");
                }

                if (jsonObject.has("preFaceDetect")) {
                    JSONObject preFaceDetectJson = jsonObject.getJSONObject("preFaceDetect");
                    if (preFaceDetectJson.has("message1")) {
                        preFaceDetectMessageOne = preFaceDetectJson.getString("message1");
                    }
                    if (preFaceDetectJson.has("message2")) {
                        preFaceDetectMessageTwo = preFaceDetectJson.getString("message2");
                    }
                }
            }
        } catch (Exception e) {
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

    /**
     * Setters reject null.
     */
    public final void setOtp(String otp) {
        Intrinsics.checkNotNullParameter(otp, "<set-?>");
        this.otp = otp;
    }

    public final void setType(String type) {
        Intrinsics.checkNotNullParameter(type, "<set-?>");
        this.type = type;
    }

    public final void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }
}
