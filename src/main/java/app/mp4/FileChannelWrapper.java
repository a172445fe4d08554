package app.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;

/**
 * Exposes a FileChannel as a ByteChannel.
 * <p/>
 * <p>Operations are delegated to the wrapped channel.</p>
 */
public final class FileChannelWrapper implements ByteChannel {

    public final FileChannel channel;

    /**
     * Holds the given channel as is. Closing this wrapper closes that channel, and isOpen reports
     * its state.
     */
    public FileChannelWrapper(final FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Read Chunk From File Channel
     *
     * @param dst Destination Byte Buffer
     * @return Read Bytes
     * @throws IOException Read Error
     */
    @Override
    public int read(final ByteBuffer dst) throws IOException {
        // Reads and writes use and advance the file channel's own position; read returns -1 at end
        // of file.
        return channel.read(dst);
    }

    /**
     * Write Chunk To File Channel
     *
     * @param src Source Byte Buffer
     * @return Written Bytes
     * @throws IOException Write Error
     */
    @Override
    public int write(final ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    /**
     * Closes the wrapped channel
     *
     * @throws IOException Closure Exception
     */
    @Override
    public void close() throws IOException {
        channel.close();
    }


    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }
}
