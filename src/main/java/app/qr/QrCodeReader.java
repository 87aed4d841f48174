/*
 * Turns a binarized bitmap into an Account2 result tagged Format.QR_CODE. decode gets the module
 * grid either from Detector or, under the PURE_BARCODE hint, from extractPureBits, and then hands
 * the grid to the one shared Decoder. The decoded text, raw bytes and points form the result. Byte
 * segments, the error-correction level and structured-append data are attached as metadata only
 * when the decoder supplies them. reset does nothing.
 */
package app.qr;

import barcode.Account2;
import barcode.BitmapInput;
import barcode.CodeReader;
import barcode.DecodeException;
import barcode.DecodeFailure;
import barcode.Format;
import barcode.HintKey;
import barcode.Point;
import barcode.ResultKey;

import barcodecommon.BitMatrix;
import barcodecommon.DecodedData;
import barcodecommon.DetectResult;

import java.util.List;
import java.util.Map;

import qrdecoder.Decoder;
import qrdecoder.PointSetter;
import qrdetector.Detector;

/**
 * This implementation can decode QR codes from images.
 *
 * With the pure barcode hint set, the image is read as an unrotated code without detection.
 */
public class QrCodeReader implements CodeReader {

  /**
   * A shared empty array used as the result points on the pure path, where no locations are
   * detected.
   */
  private static final Point[] noPoints = new Point[0];

  private final Decoder decoder = new Decoder();

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * Samples a code that fills its bounding box without rotation. The box runs from the first to
   * the last on bit, computeModuleSize gives the module size, and one sample is taken per module.
   * Throws DecodeFailure for an image with no on bits, a box that is not square in modules, or a
   * grid that cannot fit inside the box.
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws DecodeFailure {

    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw DecodeFailure.getInstance();
    }

    float moduleSize = computeModuleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];
    // Sanity check!
    if (left >= right || top >= bottom) {
      throw DecodeFailure.getInstance();
    }
    if (bottom - top != right - left) {
      // Assume it's a square, so use height as the width
      right = left + (bottom - top);
    }

    // For example, a box spanning pixels 0 to 104 with module size 5 gives round(105 / 5) = 21
    // modules per side.
    int matrixWidth = Math.round((right - left + 1) / moduleSize);
    int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw DecodeFailure.getInstance();
    }
    if (matrixHeight != matrixWidth) {
      // Only possibly decode square regions
      throw DecodeFailure.getInstance();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module.
    int nudge = (int) (moduleSize / 2.0f);
    // With module size 5 the nudge is 2 pixels.
    top += nudge;
    left += nudge;

    // Measures how far the last sample column lands past right - 1. With left nudged to 2, 21
    // modules of 5 and right 104, this gives 2 + 100 - 103 = -1, which fits. An overshoot of up to
    // nudge is undone by shifting left back; anything larger throws.
    int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - (right - 1);
    if (nudgedTooFarRight > 0) {
      if (nudgedTooFarRight > nudge) {
        // Neither way fits; abort
        throw DecodeFailure.getInstance();
      }
      left -= nudgedTooFarRight;
    }
    // Applies the same test to the last sample row against bottom.
    int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - (bottom - 1);
    if (nudgedTooFarDown > 0) {
      if (nudgedTooFarDown > nudge) {
        // Neither way fits; abort
        throw DecodeFailure.getInstance();
      }
      top -= nudgedTooFarDown;
    }

    // Now read off the bits
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    // Each sample sits at left + (int)(x * moduleSize), top + (int)(y * moduleSize), truncated to
    // whole pixels.
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + (int) (y * moduleSize);
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + (int) (x * moduleSize), iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * Estimates the module size in pixels from the top-left finder pattern. Along the diagonal its
   * 1:1:3:1:1 runs span 7 modules before the fifth colour change, so a walk that stops 35 pixels
   * in gives 35 / 7 = 5. Throws DecodeFailure if the walk reaches the right or bottom edge first.
   */
  private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws DecodeFailure {
    int height = image.getHeight();
    int width = image.getWidth();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    boolean inBlack = true;
    int transitions = 0;
    // Walk diagonally from the top-left corner until the fifth color change
    while (x < width && y < height) {
      if (inBlack != image.get(x, y)) {
        if (++transitions == 5) {
          break;
        }
        inBlack = !inBlack;
      }
      x++;
      y++;
    }
    // Reaching an edge means fewer than five changes were found.
    if (x == width || y == height) {
      throw DecodeFailure.getInstance();
    }
    return (x - leftTopBlack[0]) / 7.0f;
  }

  @Override
  public final Account2 decode(BitmapInput image, Map hints) throws DecodeException, DecodeFailure {

    DecodedData decoderResult;
    Point[] points;
    // Only the presence of the PURE_BARCODE key is tested; its value is ignored.
    if (hints != null && hints.containsKey(HintKey.PURE_BARCODE)) {
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits, hints);
      points = noPoints;
    } else {
      DetectResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
      decoderResult = decoder.decode(detectorResult.getBits(), hints);
      points = detectorResult.getPoints();
    }

    // Extra decoder output of type PointSetter is applied to the points before they go into the
    // result.
    if (decoderResult.getOther() instanceof PointSetter) {
      ((PointSetter) decoderResult.getOther()).applyTo(points);
    }

    Account2 result = new Account2(decoderResult.getText(), decoderResult.getRawBytes(), points, Format.QR_CODE);
    List byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultKey.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getEcLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultKey.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // Sequence and parity are added together, and only when the decoded data carries structured
    // append.
    if (decoderResult.hasStructuredAppend()) {
      result.putMetadata(ResultKey.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequence());
      result.putMetadata(ResultKey.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
    }
    return result;
  }

}
