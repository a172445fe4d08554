/*
 * Parses the camera object JSON once, in the constructor, into fields that the accessors return
 * unchanged, several under more than one name: getOtpMode, otpMode and getType all give type, and
 * getOtp and otpHeader both give otp. Absent strings read "Not available" and the video length 10.
 * Sub-actions of type USER_INSTRUCTION fill the instruction list, and kycMessagingConstants
 * supplies the OTP and pre-face-detect texts, which stay null without it.
 */
package kycmlmodel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The camera object that the web page hands the ML camera: the same JSON as
 * TorvenorNativeCameraState reads (type, title, description, otp, video_length, sub_actions,
 * kycMessagingConstants).
 */
public final class CameraConfig {
    private final ArrayList<String> userInstructionList = new ArrayList<>();
    private String type = "Not available";
    private String title = "Not available";
    private String description = "Not available";
    private String otp = "Not available";
    private String typeInstruction = "Not available";
    private int videoLength = 10;
    private String otpTextMessage;
    private String otpAudioMessage;
    private String preFaceDetectMessageOne;
    private String preFaceDetectMessageTwo;

    /**
     * A failure stops reading where it occurs: a sub-action lacking "type" throws in getString, so
     * instructions before it stay, the messaging texts stay null, and the earlier fields keep
     * their parsed values.
     */
    public CameraConfig(String objectData) {
        try {
            JSONObject json = new JSONObject(objectData);
            type = json.optString("type", type);
            title = json.optString("title", title);
            description = json.optString("description", description);
            otp = json.optString("otp", otp);
            // optInt also reads numeric strings: "15" gives 15, while "abc" keeps 10.
            videoLength = json.optInt("video_length", videoLength);
            JSONArray subActions = json.optJSONArray("sub_actions");
            for (int i = 0; subActions != null && i < subActions.length(); i++) {
                JSONObject subAction = subActions.getJSONObject(i);
                // Case is ignored in the match, but typeInstruction keeps the spelling as sent,
                // from the last match, and status() returns it.
                if ("USER_INSTRUCTION".equalsIgnoreCase(subAction.getString("type"))) {
                    typeInstruction = subAction.getString("type");
                    userInstructionList.add(subAction.getString("description"));
                }
            }
            JSONObject constants = json.optJSONObject("kycMessagingConstants");
            if (constants != null) {
                otpTextMessage = constants.optString("otpText", null);
                otpAudioMessage = constants.optString("otpAudio", null);
                JSONObject preFaceDetect = constants.optJSONObject("preFaceDetect");
                if (preFaceDetect != null) {
                    preFaceDetectMessageOne = preFaceDetect.optString("message1", null);
                    preFaceDetectMessageTwo = preFaceDetect.optString("message2", null);
                }
            }
        } catch (Exception e) {
            // a malformed object keeps the defaults read so far
        }
    }

    public String getType() {
        return type;
    }

    public String getOtp() {
        return otp;
    }

    /** "otp_none", "otp_text" or "otp_audio": the camera object's type. */
    public String getOtpMode() {
        return type;
    }

    public String otpMode() {
        return type;
    }

    public int videoDuration() {
        return videoLength;
    }

    public String otpHeader() {
        return otp;
    }

    public String description() {
        return description;
    }

    public String textOtp() {
        return otpTextMessage;
    }

    public String audioOtp() {
        return otpAudioMessage;
    }

    public String status() {
        return typeInstruction;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in later calls.
     */
    public List<String> instructions() {
        return userInstructionList;
    }

    /**
     * title() and getTitle() differ: title() gives preFaceDetect message1 and getTitle() the
     * object's title; getSubtitle() matches title(), and getSubtitleTwo() matches subTitle().
     */
    public String title() {
        return preFaceDetectMessageOne;
    }

    public String subTitle() {
        return preFaceDetectMessageTwo;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return preFaceDetectMessageOne;
    }

    public String getSubtitleTwo() {
        return preFaceDetectMessageTwo;
    }
}
