/*
 * Checks Compressor.compressToFile against files written to the app cache under Robolectric with
 * native graphics, so bitmaps really encode and decode. One test writes a large solid-colour PNG
 * and reads the result's header to check its type and size. The other test gives a text file and
 * expects an IOException.
 */
package compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressorTest {

    @Test
    public void scalesALargePhotoIntoTheBoundsAsASmallerJpeg() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 3000 by 2000 bitmap has a 3:2 aspect ratio. The expected output below keeps that
        // ratio.
        Bitmap photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        File original = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(original)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        File compressed = new Compressor(context).compressToFile(original);

        // With inJustDecodeBounds set, decodeFile fills only the mime type and size fields and
        // does not decode the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // 612 by 408 is 1.5 to 1, the same as 3000 by 2000, so the compressor scales both sides by
        // one factor.
        assertEquals(612, bounds.outWidth);
        assertEquals(408, bounds.outHeight);
        assertTrue(compressed.length() < original.length());
        // The output keeps the input's name but is a different File, so it must be in another
        // location.
        assertEquals("photo.png", compressed.getName());
        assertTrue(!compressed.equals(original));
    }

    /**
     * The test passes only if compressToFile throws IOException for bytes that are not an image.
     */
    @Test(expected = java.io.IOException.class)
    public void failsOnAFileThatIsNoImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File text = new File(context.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes());
        }
        new Compressor(context).compressToFile(text);
    }
}
