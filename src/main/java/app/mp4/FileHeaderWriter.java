/*
 * Writes the start of an MP4 file in order: the given file-type box, an empty "wide" box and an
 * "mdat" header. It records where mdat's size sits so the size can be filled in once the media
 * data is known.
 */
package app.mp4;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FileHeaderWriter {
  public final FileChannelWrapper channel;
  public final ArrayList entries = new ArrayList();
  public int nextId = 1;
  // Position of the 64-bit mdat size field.
  public final long mdatSizeOffset;

  public FileHeaderWriter(FileChannelWrapper fileChannelWrapper, FileTypeBox fileTypeBox) throws IOException {
    this.channel = fileChannelWrapper;
    // The file-type box and both headers must fit in these 1024 bytes.
    ByteBuffer allocate = ByteBuffer.allocate(1024);
    fileTypeBox.write(allocate);
    new BoxHeader(8L, "wide").write(allocate);
    // A size of 1 marks the mdat size as the 64-bit value written right after this header.
    new BoxHeader(1L, "mdat").write(allocate);
    this.mdatSizeOffset = (long) allocate.position();
    // Zero is a placeholder until the real size is known.
    allocate.putLong(0L);
    ((Buffer) allocate).flip();
    // The flip above limits the write to the bytes just put, starting from zero.
    fileChannelWrapper.write(allocate);
  }
}
