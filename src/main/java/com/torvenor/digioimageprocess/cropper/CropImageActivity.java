/*
 * Reads the source URI and crop options from the extras that CropImage.ActivityBuilder wrote. It
 * decodes the image through the content resolver and shows it above a Crop button in a vertical
 * layout built in code. The button runs cropAndFinish, which asks the view for the cut-out bitmap
 * and saves it. Both the load path and the crop path end the activity with a result.
 */
package com.torvenor.digioimageprocess.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lansaro.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen: shows the source image in a {@link CropImageView}; "Crop" writes the window to
 * a JPEG in the cache and finishes with RESULT_OK and the new file's URI as the result's data.
 * Back, or a source that cannot be read, finishes with RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bitmap bitmap = null;
        if (source != null) {
            // try-with-resources closes the stream; decodeStream returns null for data it cannot
            // decode, which leads to the same cancel as a read error.
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                Log.e("CropImageActivity", "Cannot read " + source, e);
            }
        }
        // This branch is also reached when the source extra is missing, so the view below always
        // gets a non-null bitmap.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageView = new CropImageView(this);
        cropImageView.setImageBitmap(bitmap);
        // The defaults of 1, 1 and false match ActivityBuilder's own starting values.
        cropImageView.setAspectRatio(intent.getFloatExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_X, 1f),
                intent.getFloatExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_Y, 1f),
                intent.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false));
        String guidelines = intent.getStringExtra(CropImage.CROP_IMAGE_EXTRA_GUIDELINES);
        if (guidelines != null) {
            // valueOf throws IllegalArgumentException for a name that is not a Guidelines
            // constant.
            cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(guidelines));
        }
        Button crop = new Button(this);
        crop.setId(R.id.crop_image_menu_crop);
        crop.setText(R.string.crop_image_menu_crop);
        crop.setOnClickListener(v -> cropAndFinish());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the image all the space left after the button.
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void cropAndFinish() {
        // The timestamp in the name keeps crops made in different milliseconds in separate files.
        File output = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(output)) {
            cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CropImageActivity", "Cannot write the cropped image", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Uri.fromFile gives a file URI, which getActivityResult wraps in a CropResult.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        finish();
    }
}
