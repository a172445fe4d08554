package app.mp4;

import java.nio.ByteBuffer;

public abstract class BufferUtils {
    /**
     * Copies as much as possible from src to dst.
     *
     * @param dst destination buffer
     * @param src source buffer
     */
    public static void copyRemaining(ByteBuffer dst, ByteBuffer src) {
        // Copies min(dst.remaining, src.remaining) bytes. src's position is never advanced in
        // either branch, so callers must move it themselves.
        if (src.hasArray()) {
            byte[] bytes = src.array();
            int offset = src.arrayOffset();
            dst.put(bytes, src.position() + offset, Math.min(dst.remaining(), src.remaining()));
        } else {
            int amount = dst.remaining();
            byte[] bytes = new byte[Math.min(src.remaining(), amount)];
            src.duplicate().get(bytes);
            dst.put(bytes);
        }
    }
}
