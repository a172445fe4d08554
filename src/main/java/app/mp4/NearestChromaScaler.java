/*
 * Converts a planar YUV frame into interleaved pixels in the output's first plane, sharing one U/V
 * sample across each 2x2 luma block. The output's width and height drive the loops, and an odd
 * final column or row reuses the chroma sample of its block.
 */
package app.mp4;

/**
 * Converts a frame with 4:2:0 subsampled chroma planes into packed pixels
 */
public final class NearestChromaScaler implements FrameScaler {

    @Override
    public void scale(YuvFrame src, YuvFrame out) {
        int[][] data = src.planes;
        int[] ya = data[0];
        int[] ua = data[1];
        int[] va = data[2];
        int[] rgb = out.planes[0];

        int pWidth = out.width;
        int pHeight = out.height;

        int pitch = 0;
        int chromaP = 0;

        // Each pass covers two luma rows, so pitch advances by twice the width, while chromaP
        // counts chroma samples continuously; for example, width 5 uses three samples per row pair
        // (two blocks plus the odd column).
        for (int line = 0; line < pHeight >> 1; ++line, pitch += pWidth << 1) {
            int dblock = 0;

            for (; dblock < pWidth >> 1; dblock++, chromaP++) {
                // block is the top-left luma index of the 2x2 block; output offsets are the luma
                // index times three, so pixels are spaced three ints apart.
                int block = pitch + (dblock << 1);
                NearestYuvToRgb.toRgb(ya[block], ua[chromaP], va[chromaP], rgb, block * 3);
                NearestYuvToRgb.toRgb(ya[block + 1], ua[chromaP], va[chromaP], rgb, (block + 1) * 3);
                NearestYuvToRgb.toRgb(ya[block + pWidth], ua[chromaP], va[chromaP], rgb, (block + pWidth) * 3);
                NearestYuvToRgb.toRgb(ya[block + pWidth + 1], ua[chromaP], va[chromaP], rgb, (block + pWidth + 1) * 3);
            }

            // With an odd width, the last column's two pixels share one further chroma sample.
            if ((pWidth & 1) != 0) {
                int lastLeft = pitch + pWidth - 1;
                NearestYuvToRgb.toRgb(ya[lastLeft], ua[chromaP], va[chromaP], rgb, lastLeft * 3);
                NearestYuvToRgb.toRgb(ya[lastLeft + pWidth], ua[chromaP], va[chromaP], rgb, (lastLeft + pWidth) * 3);
                chromaP++;
            }
        }
        // With an odd height, one final row remains at pitch; each pixel pair in it, and a lone
        // last pixel, takes one chroma sample.
        if ((pHeight & 1) != 0) {
            int i = 0;
            for (; i < pWidth >> 1; i++, chromaP++) {
                int block = pitch + (i << 1);
                NearestYuvToRgb.toRgb(ya[block], ua[chromaP], va[chromaP], rgb, block * 3);
                NearestYuvToRgb.toRgb(ya[block + 1], ua[chromaP], va[chromaP], rgb, (block + 1) * 3);
            }
            if ((pWidth & 1) != 0) {
                int lastLeft = pitch + pWidth - 1;
                NearestYuvToRgb.toRgb(ya[lastLeft], ua[chromaP], va[chromaP], rgb, lastLeft * 3);
            }
        }
    }
}
