/*
 * Converts a frame whose chroma is halved only horizontally into pixels spaced three ints apart.
 * Each horizontal pair of luma samples shares one U/V sample.
 */
package app.mp4;

/**
 * A linear scaler accepting horizontally subsampled chroma planes
 */
public final class PlanarLinearScaler implements FrameScaler {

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

        for (int line = 0; line < pHeight; ++line) {
            // pitch is never reset per row, so luma is read as one continuous array; for example,
            // width 4 reads two chroma samples per row and moves pitch by 4.
            for (int dblock = 0; dblock < pWidth; dblock += 2, chromaP++) {
                LinearYuvToRgb.toRgb(ya[pitch], ua[chromaP], va[chromaP],
                        rgb, pitch * 3);
                LinearYuvToRgb.toRgb(ya[pitch + 1], ua[chromaP], va[chromaP],
                        rgb, (pitch + 1) * 3);
                pitch += 2;
            }
        }
    }
}
