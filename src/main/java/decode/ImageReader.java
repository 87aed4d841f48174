/*
 * Gives the bitmap decoder one interface over two kinds of image source, an InputStream and a
 * ParcelFileDescriptor, each wrapped in a rewinder. Every read, whether decoding the full bitmap
 * or asking the header parsers for the image type or orientation, gets its data from the rewinder
 * instead of holding a stream itself. As a result, decoding and header queries share one wrapped
 * source. The stream reader hands its ArrayPool both to its rewinder and to the header parsers.
 */
package decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import data.InputStreamRewinder;
import data.ParcelFileDescriptorRewinder;
import pool.ArrayPool;
import util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An interface for reading data from a source and decoding it into a {@link Bitmap} or providing
 * information about the image contained in the data.
 *
 * @see ImageReader.InputStreamImageReader
 * @see ImageReader.FileDescriptorImageReader
 */
interface ImageReader {
  /**
   * Decodes with the caller's Options; neither reader asks for padding, so both pass null for
   * outPadding.
   */
  Bitmap decodeBitmap(BitmapFactory.Options options);

  ImageHeaderParser.ImageType getImageType() throws IOException;

  int getImageOrientation() throws IOException;

  /**
   * The stream reader forwards this to its rewinder's cleanup; the descriptor reader does nothing.
   */
  void stopGrowingBuffers();

  /**
   * Reads data from an input stream, decodes it as a {@link Bitmap}.
   */
  final class InputStreamImageReader implements ImageReader {
    private final ArrayPool byteArrayPool;
    private final List<ImageHeaderParser> parsers;
    private final InputStreamRewinder dataRewinder;

    /**
     * Null parsers or a null pool fail at Preconditions.checkNotNull before the rewinder is built;
     * the same pool goes to the rewinder and to every header query.
     */
    InputStreamImageReader(InputStream is, List<ImageHeaderParser> parsers,
        ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      dataRewinder = new InputStreamRewinder(is, byteArrayPool);
    }

    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) {
      return BitmapFactory.decodeStream(dataRewinder.rewindAndGet(), null /*outPadding*/, options);
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      // Each header query calls rewindAndGet again instead of reusing the stream that an earlier
      // decodeBitmap read.
      return ImageHeaderParserUtils.getType(parsers, dataRewinder.rewindAndGet(), byteArrayPool);
    }

    @Override
    public int getImageOrientation() throws IOException {
      return ImageHeaderParserUtils.getOrientation(parsers, dataRewinder.rewindAndGet(),
          byteArrayPool);
    }

    @Override
    public void stopGrowingBuffers() {
      dataRewinder.cleanup();
    }
  }

  /**
  * <p>An {@link ImageReader} for reading data from a file descriptor.
  * */
  final class FileDescriptorImageReader implements ImageReader {
      private final ArrayPool pool;
      /**
       * Raw List of header parsers, handed unchanged to ImageHeaderParserUtils.
       */
      private final List parsers;
      private final ParcelFileDescriptorRewinder rewinder;

      FileDescriptorImageReader(ParcelFileDescriptor parcelFileDescriptor,
                                List parsers,
                                ArrayPool arrayPool) {
          this.pool = Preconditions.checkNotNull(arrayPool);
          this.parsers = Preconditions.checkNotNull(parsers);
          rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
      }

      @Override
      public Bitmap decodeBitmap(BitmapFactory.Options options) {
          // Decodes from the underlying FileDescriptor that the rewinder hands back.
          return BitmapFactory.decodeFileDescriptor(rewinder.rewindAndGet().getFileDescriptor(),
              null /*outPadding*/, options);
      }

      @Override
      public int getImageOrientation() throws IOException {
          // The rewinder itself, not a stream, goes to ImageHeaderParserUtils along with the pool.
          return ImageHeaderParserUtils.getOrientation(parsers, rewinder, pool);
      }

      @Override
      public ImageHeaderParser.ImageType getImageType() throws IOException {
          return ImageHeaderParserUtils.getType(parsers, rewinder, pool);
      }

      // Nothing to do.
      @Override
      public void stopGrowingBuffers() {
      }
  }
}
