/*
 * Asks a list of ImageHeaderParsers, in list order, for an image's orientation or type, reading
 * from a file descriptor, a stream or a ByteBuffer, and returns the first answer that is not
 * unknown. Each public method wraps its source-specific read in a small operation object and hands
 * it to one of two shared loops, runIntOperation or runImageTypeOperation. Between parsers the
 * source is brought back to its start, either by rewinding the descriptor or by resetting a marked
 * stream, so each parser reads the header from the first byte. An IOException from a parser ends
 * the loop and reaches the caller.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility to allow reading the orientation and image type from a list of {@link
 * ImageHeaderParser ImageHeaderParsers}.
 *
 * @see ImageHeaderParser
 */
public abstract class ImageHeaderParserUtils {

  /**
   * Produces one int result, such as an orientation, from a single parser, so runIntOperation does
   * not need to know where the bytes come from.
   */
  private interface IntParserOperation {
    int apply(@NonNull ImageHeaderParser parser) throws IOException;
  }

  /**
   * Plays the same role as IntParserOperation but yields an ImageType for runImageTypeOperation.
   */
  private interface ImageTypeParserOperation {
    @NonNull
    ImageType apply(@NonNull ImageHeaderParser imageHeaderParser) throws IOException;
  }

  /**
   * Each parser gets a fresh buffered stream over the descriptor. If no parser knows the
   * orientation, the result is UNKNOWN_ORIENTATION.
   */
  public static int getOrientationFromFileDescriptor(
      @NonNull List<ImageHeaderParser> parsers,
      @NonNull ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull final ArrayPool byteArrayPool)
      throws IOException {
    return runIntOperation(
        parsers,
        new IntParserOperation() {
          @Override
          public int apply(@NonNull ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            // rewindAndGet is called before the stream is opened, so a parser never starts where
            // the previous parser stopped.
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(
                      parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              if (is != null) {
                // A failure to close is swallowed so that it cannot replace the parser's result or
                // the parser's own exception.
                try {
                  is.close();
                } catch (IOException e) {
                  // Ignored
                }
              }
              // Rewind so the next parser reads from the start.
              parcelFileDescriptorRewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * A null stream returns UNKNOWN_ORIENTATION without consulting any parser.
   */
  public static int getOrientationFromStream(
          @NonNull List<ImageHeaderParser> parsers,
          @Nullable final InputStream is,
          @NonNull final ArrayPool byteArrayPool)
          throws IOException {
    if (is == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    final InputStream markableStream;
    // A stream without mark support is wrapped in a RecyclableBufferedInputStream backed by
    // byteArrayPool, so that mark and reset can be used between parsers.
    if (is.markSupported()) {
      markableStream = is;
    } else {
      markableStream = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Mark so each parser can reset to the start.
    markableStream.mark(5 * 1024 * 1024);

    return runIntOperation(
        parsers,
        new IntParserOperation() {
          @Override
          public int apply(@NonNull ImageHeaderParser parser) throws IOException {
            // The reset sits in finally, so the stream returns to the mark even when a parser
            // throws.
            try {
              return parser.getOrientation(markableStream, byteArrayPool);
            } finally {
              markableStream.reset();
            }
          }
        });
  }

  /**
   * The first result that is not UNKNOWN_ORIENTATION wins, and later parsers are not called. For
   * example, parsers answering UNKNOWN, 6 and 3 give 6, and the third parser never runs. An empty
   * list gives UNKNOWN_ORIENTATION.
   */
  private static int runIntOperation(
          @NonNull List<ImageHeaderParser> parsers,
          @NonNull IntParserOperation operation)
          throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final int result = operation.apply(parser);
      if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return result;
      }
    }

    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  /**
   * This is the type-detection counterpart of getOrientationFromFileDescriptor, with the same
   * rewind before and after each parser.
   */
  public static ImageType getImageTypeFromFileDescriptor(
      @NonNull List<ImageHeaderParser> parsers,
      @NonNull ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull final ArrayPool byteArrayPool)
      throws IOException {
    return runImageTypeOperation(
        parsers,
        new ImageTypeParserOperation() {
          @NonNull
          @Override
          public ImageType apply(@NonNull ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(
                          parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                  byteArrayPool);
              return parser.getType(is);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException e) {
                  // Ignored
                }
              }
              // Rewind so the next parser reads from the start.
              parcelFileDescriptorRewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * A null stream gives ImageType.UNKNOWN. Otherwise it follows the same mark, wrap and reset
   * steps as getOrientationFromStream.
   */
  public static ImageType getImageTypeFromStream(
          @NonNull List<ImageHeaderParser> parsers,
          @Nullable final InputStream is,
          @NonNull final ArrayPool byteArrayPool)
          throws IOException {
    if (is == null) {
      return ImageType.UNKNOWN;
    }

    final InputStream markableStream;
    if (is.markSupported()) {
      markableStream = is;
    } else {
      markableStream = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Mark so each parser can reset to the start.
    markableStream.mark(5 * 1024 * 1024);

    return runImageTypeOperation(
        parsers,
        new ImageTypeParserOperation() {
          @NonNull
          @Override
          public ImageType apply(@NonNull ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(markableStream);
            } finally {
              markableStream.reset();
            }
          }
        });
  }

  /**
   * A null buffer gives UNKNOWN. Otherwise the same buffer object is handed to each parser in
   * turn.
   */
  public static ImageType getImageTypeFromBuffer(
      @NonNull List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer)
      throws IOException {
    if (byteBuffer == null) {
      return ImageType.UNKNOWN;
    }

    return runImageTypeOperation(
        parsers,
        new ImageTypeParserOperation() {
          @NonNull
          @Override
          public ImageType apply(@NonNull ImageHeaderParser parser) throws IOException {
            return parser.getType(byteBuffer);
          }
        });
  }

  /**
   * Returns the first type that is not UNKNOWN, so list order sets priority. An empty list, or a
   * list where every parser answers UNKNOWN, gives UNKNOWN.
   */
  @NonNull
  private static ImageType runImageTypeOperation(
          @NonNull List<ImageHeaderParser> parsers,
          @NonNull ImageTypeParserOperation operation)
          throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final ImageType result = operation.apply(parser);
      if (result != ImageType.UNKNOWN) {
        return result;
      }
    }

    return ImageType.UNKNOWN;
  }
}
