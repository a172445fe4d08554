package app.mp4;

/**
 * A planar scaler accepting 4:2:0 subsampled chroma planes
 */
public final class PlanarScaler implements FrameScaler {

    public PlanarScaler(final int depth) {
        ;
    }

    /**
     * Copies a plane into every other line of the output plane, padding the
     * right side and the missing bottom lines
     *
     * @param buffer    source plane
     * @param pixels    destination plane
     * @param firstLine first output line (0 or 1)
     * @param srcWidth  source plane width
     * @param dstWidth  destination plane width
     * @param srcLines  number of source lines
     * @param dstHeight destination frame height
     */
    public static void padPlane(int[] buffer, int[] pixels, int firstLine, int srcWidth, int dstWidth, int srcLines, int dstHeight) {
        // Starts at output line firstLine and writes every other line, so the calls with 0 and 1
        // fill both lines of each pair.
        int bPointer = firstLine * dstWidth;
        int iPointer = 0;

        for (int sPel = 0; sPel < srcLines; sPel++) {

            // Read in the pixels
            for (int tPel = 0; tPel < srcWidth; tPel++) {
                // Each sample is masked to 8 bits and shifted left by 2; for example, 200 becomes
                // 800.
                pixels[bPointer] = (buffer[iPointer++] & 0xff) << 2;
                bPointer++;
            }
            // Pad the right side
            int zPointer = bPointer - 1;
            // Right padding repeats the last copied sample across the remaining dstWidth - srcWidth
            // positions.
            for (int tPel = srcWidth; tPel < dstWidth; tPel++) {
                pixels[bPointer] = pixels[zPointer];
                bPointer++;
            }

            // Skips the interleaved line that the call with the other firstLine writes.
            bPointer += dstWidth;
        }

        // Repeat the last written line for the remaining lines
        int zPointer = bPointer - 2 * dstWidth;
        for (int sPel = srcLines * 2; sPel < dstHeight; sPel += 2) {
            for (int tPel = 0; tPel < dstWidth; tPel++, bPointer++) {
                pixels[bPointer] = pixels[zPointer + tPel];
            }
            bPointer += dstWidth;
        }
    }


    @Override
    public void scale(YuvFrame src, YuvFrame out) {

        int[] pY = src.planes[0];

        int[] pixels = out.planes[0];

        int iWidth = src.width;

        int outWidth = out.width;
        int outHeight = out.height;

        int bPointer = 0;
        int iPointer = 0;
        // The source height comes from the luma length: 640 samples at width 32 give 20 lines. A
        // partial last line is dropped.
        int hh = pY.length / iWidth;

        for (int sPel = 0; sPel < hh; sPel++) {

            // Read in the pixels
            for (int tPel = 0; tPel < iWidth; tPel++) {

                pixels[bPointer] = (pY[iPointer++] & 0xff) << 2;
                bPointer++;
            }
            // Pad the right side
            for (int tPel = iWidth; tPel < outWidth; tPel++) {
                pixels[bPointer] = pixels[bPointer - 1];
                bPointer++;
            }
        }

        // Repeat the last line for the remaining lines
        int zPointer = (hh - 1) * outWidth;
        for (int sPel = hh; sPel < outHeight; sPel++) {
            for (int tPel = 0; tPel < outWidth; tPel++, bPointer++) {
                pixels[bPointer] = pixels[zPointer + tPel];
            }
        }

        // U and V planes
        padPlane(src.planes[1], out.planes[1], 0, src.width >> 1, out.width >> 1, src.height >> 1, out.height);
        padPlane(src.planes[1], out.planes[1], 1, src.width >> 1, out.width >> 1, src.height >> 1, out.height);
        padPlane(src.planes[2], out.planes[2], 0, src.width >> 1, out.width >> 1, src.height >> 1, out.height);
        padPlane(src.planes[2], out.planes[2], 1, src.width >> 1, out.width >> 1, src.height >> 1, out.height);
    }
}
