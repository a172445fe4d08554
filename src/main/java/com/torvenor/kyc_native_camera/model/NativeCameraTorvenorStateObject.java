/*
 * Serializable holder for a workflow state reported as JSON. The constructor fills six string
 * fields with placeholder defaults, then overwrites each one whose key appears in the input.
 * Afterwards only screen and step can be read or replaced; the other four fields appear only in
 * toString. Keep stops code shrinking from renaming or removing the class.
 */
package com.torvenor.kyc_native_camera.model;

import androidx.annotation.Keep;

import java.io.Serializable;
import app.checks.NullChecks;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class NativeCameraTorvenorStateObject implements Serializable {
    private String screen;
    private String stateCode;
    private String errorCode;
    private String message;
    private String step;
    private String optionalOrMandatory;

    /**
     * Null input keeps every default. A string that is not valid JSON makes the JSONObject
     * constructor throw, so the exception is swallowed and all fields keep their defaults. For
     * example, {"screen":"FACE","step":"2"} gives screen FACE and step 2, with the placeholders
     * everywhere else.
     */
    public NativeCameraTorvenorStateObject(String stateJson) {
        this.screen = "Not available";
        this.stateCode = "Not available";
        this.errorCode = "Not available";
        this.message = "An error occured";
        this.step = "N/A";
        this.optionalOrMandatory = "Not available";
        if (stateJson != null) {
            try {
                JSONObject json = new JSONObject(stateJson);
                if (json.has("screen")) {
                    this.screen = json.getString("screen");
                }
                // JSON keys mix snake case (state_code, error_code) with camel case
                // (optionalOrMandatory). Each key must match exactly as written here.
                if (json.has("state_code")) {
                    this.stateCode = json.getString("state_code");
                }
                if (json.has("error_code")) {
                    this.errorCode = json.getString("error_code");
                }
                if (json.has("message")) {
                    this.message = json.getString("message");
                }
                if (json.has("step")) {
                    this.step = json.getString("step");
                }
                if (json.has("optionalOrMandatory")) {
                    this.optionalOrMandatory = json.getString("optionalOrMandatory");
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public final String getScreen() {
        return this.screen;
    }

    public final String getStep() {
        return this.step;
    }

    public final void setScreen(String screen) {
        NullChecks.checkParameter(screen, "screen");
        this.screen = screen;
    }

    public final void setStep(String step) {
        NullChecks.checkParameter(step, "step");
        this.step = step;
    }

    /**
     * The label is TorvenorStateObject, not the class name, and values are not escaped. With defaults
     * it prints TorvenorStateObject(screen='Not available', stateCode='Not available', errorCode='Not
     * available', message='An error occured', step='N/A', optionalOrMandatory='Not available').
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("TorvenorStateObject(screen='");
        builder.append(screen);
        builder.append("', stateCode='");
        builder.append(stateCode);
        builder.append("', errorCode='");
        builder.append(errorCode);
        builder.append("', message='");
        builder.append(message);
        builder.append("', step='");
        builder.append(step);
        builder.append("', optionalOrMandatory='");
        builder.append(optionalOrMandatory);
        builder.append("')");
        return builder.toString();
    }
}
