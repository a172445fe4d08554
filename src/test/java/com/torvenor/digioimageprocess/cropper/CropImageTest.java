/*
 * Drives CropImageActivity on a real PNG, using Robolectric's native graphics so bitmaps are
 * drawn, encoded and decoded for real. The first test builds the intent through CropImage's
 * builder, presses the crop menu item and decodes the saved file named by the result URI. The
 * second test points the builder at a file that does not exist.
 */
package com.torvenor.digioimageprocess.cropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.lansaro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    /** 400 x 200: green, red, blue bands of 100, 200 and 100 px. */
    private static Uri bandedImage(Context context) throws Exception {
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 0, 100, 200, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(100, 0, 300, 200, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(300, 0, 400, 200, paint);
        // Every call uses the same cache file name, so each call overwrites it; a file URI lets
        // the activity read the image like one that was picked.
        File file = new File(context.getCacheDir(), "bands.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void cropsTheCentreToTheAspectRatioAndReturnsTheNewUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed 1:1 ratio on a 400 x 200 image: the largest square is 200 x 200, and centred it
        // spans x 100 to 300, exactly the red band. A 200 x 200 all-red result therefore shows the
        // window started centred and at full height.
        Intent intent = CropImage.activity(bandedImage(context))
                .setAspectRatio(1f, 1f)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(context);
        Activity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();

        activity.findViewById(R.id.crop_image_menu_crop).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Uri cropped = CropImage.getActivityResult(shadow.getResultIntent()).getUri();
        assertNotNull(cropped);
        Bitmap result = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(200, result.getWidth());
        assertEquals(200, result.getHeight());
        // Columns 2 and 197 sit just inside both edges, where a shift of a few pixels would bring
        // in green or blue; the thresholds leave room for smoothing at colour borders.
        for (int x : new int[] {2, 197}) {
            int pixel = result.getPixel(x, 100);
            assertEquals(true, Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void cancelsWhenTheSourceCannotBeRead() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = CropImage.activity(Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")))
                .getIntent(context);
        Activity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Nothing is clicked: an unreadable source is expected to cancel while the activity is
        // being set up.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
