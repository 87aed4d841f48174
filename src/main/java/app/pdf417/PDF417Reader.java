/*
 * Implements the ZXing Reader for PDF417 symbols. decodeAll asks the Detector for candidate
 * symbols and decodes each point set with PDF417ScanningDecoder between width estimates taken from
 * the points. Each result is wrapped in a Result carrying text, raw bytes, points, error
 * correction level and any Pdf417ResultMetadata. decode keeps only the first result, and nothing
 * is stored between calls.
 */
package app.pdf417;

import K2.d_2;
import K2.f_2;
import K2.i_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 *
 */
public final class PDF417Reader implements Reader {

  /**
   * Decodes a single PDF417 barcode in an image
   */
  @Override
  public Result decode(BinaryBitmap image,
                       Map hints) throws d_2, f_2, i_2 {
    Result[] results = decodeAll(image, hints, false);
    // A null or empty array, or a null first entry, ends in the throw below instead of a null
    // return.
    if (results != null && results.length != 0) {
      Result result = results[0];
      if (result != null) {
        return result;
      }
    }
    throw i_2.a();
  }

  @Override
  public void reset() {
    // nothing needs to be reset
  }

  private static Result[] decodeAll(BinaryBitmap image,
                                    Map hints,
                                    boolean multiple) throws d_2, f_2, i_2 {
    List results = new ArrayList();
    // decode always passes false for multiple; each entry of getPoints is one symbol's point set.
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Points 4 to 7 go to the scanning decoder along with the minimum and maximum width
      // estimates.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], computeMinWidth(points), computeMaxWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      Pdf417ResultMetadata pdf417ResultMetadata = (Pdf417ResultMetadata) decoderResult.getOther();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    return (Result[]) results.toArray(new Result[results.size()]);
  }

  private static int computeMaxWidth(ResultPoint[] p) {
    // Of four point-pair distances, the pairs 6-2 and 7-3 are scaled by 17/18 in integer math:
    // distances 30, 36, 32 and 18 become 30, 34, 32 and 17, so the max is 34, while
    // computeMinWidth would give 17.
    return Math.max(
        Math.max(safeDistance(p[0], p[4]), safeDistance(p[6], p[2]) * 17 / 18),
        Math.max(safeDistance(p[1], p[5]), safeDistance(p[7], p[3]) * 17 / 18));
  }

  private static int safeDistance(ResultPoint a, ResultPoint b) {
    // A missing point contributes 0, which never raises the maximum.
    if (a == null || b == null) {
      return 0;
    }
    return (int) Math.abs(a.c() - b.c() );
  }

  private static int computeMinWidth(ResultPoint[] p) {
    return Math.min(
        Math.min(safeMinDistance(p[0], p[4]), safeMinDistance(p[6], p[2]) * 17 / 18),
        Math.min(safeMinDistance(p[1], p[5]), safeMinDistance(p[7], p[3]) * 17 / 18));
  }

  private static int safeMinDistance(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(a.c() - b.c() );
  }

}
