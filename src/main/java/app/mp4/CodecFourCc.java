/*
 * Defines a zero no-codec constant, and its static initializer pairs MPEG2, H264 and J2K codec
 * types with four-character codes in a local map.
 */
package app.mp4;

import java.util.HashMap;

public abstract class CodecFourCc {
    public static final int NO_CODEC;

    static {
        NO_CODEC = 0;
        HashMap hashMap = new HashMap();
        hashMap.put(CodecType.MPEG2, "m2v1");
        hashMap.put(CodecType.H264, "avc1");
        hashMap.put(CodecType.J2K, "mjp2");
    }
}
