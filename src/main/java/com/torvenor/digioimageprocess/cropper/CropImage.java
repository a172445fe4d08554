/*
 * Carries crop options from the caller to CropImageActivity through Intent extras. activity(uri)
 * starts an ActivityBuilder with a 1:1 ratio that is not fixed and with ON_TOUCH guidelines. Its
 * setters change those values, and getIntent packs them under the five extra keys that
 * CropImageActivity reads back. The result side only wraps the returned Intent's data URI in a
 * CropResult.
 */
package com.torvenor.digioimageprocess.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

/**
 * Entry to the cropper: {@link #activity(Uri)} builds the request that opens
 * {@link CropImageActivity}, and {@link #getActivityResult(Intent)} reads the cropped image's URI
 * from that activity's result.
 */
public final class CropImage {

    /**
     * The keys are package-private and shared with CropImageActivity, which reads each one back
     * with its own default.
     */
    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String CROP_IMAGE_EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    static final String CROP_IMAGE_EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result of a crop, or null when the activity gave no data. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        // A non-null Intent with no data still gives a CropResult, and its URI is null.
        return data != null ? new CropImageView.CropResult(data.getData()) : null;
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private float aspectX = 1f;
        private float aspectY = 1f;
        private boolean fixAspectRatio;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(float aspectRatioX, float aspectRatioY) {
            // Zero or negative sides are rejected because CropImageView divides aspectX by
            // aspectY.
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            }
            this.aspectX = aspectRatioX;
            this.aspectY = aspectRatioY;
            // Setting a ratio also fixes it; a later call to setFixAspectRatio(false) frees it
            // again.
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /**
         * Guidelines travel as the enum name, which CropImageActivity turns back into the enum
         * with valueOf; null guidelines throw NullPointerException here.
         */
        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .putExtra(CROP_IMAGE_EXTRA_SOURCE, source)
                    .putExtra(CROP_IMAGE_EXTRA_ASPECT_X, aspectX)
                    .putExtra(CROP_IMAGE_EXTRA_ASPECT_Y, aspectY)
                    .putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
                    .putExtra(CROP_IMAGE_EXTRA_GUIDELINES, guidelines.name());
        }

        /** Opens the crop screen through the caller's launcher; its result is the cropped URI. */
        public void start(ActivityResultLauncher<Intent> launcher, Activity activity, Fragment fragment) {
            // launcher.launch starts CropImageActivity, and the caller's registered callback
            // receives its result, which getActivityResult reads.
            launcher.launch(getIntent(activity));
        }
    }
}
