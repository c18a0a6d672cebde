/*
 * Detects and decodes PDF417 symbols. Detector.detect finds candidate symbols, each with eight
 * corner points. decodeAll runs PDF417ScanningDecoder on every candidate and wraps the text, raw
 * bytes, error-correction level and optional PDF417 metadata into Results. The single-result
 * decode calls decodeAll with multiple set to false and returns the first Result, throwing
 * NotFoundException when there is none.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class Pdf417Reader implements Reader {

  @Override
  public Result decode(BinaryBitmap image)
          throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
          throws ChecksumException, FormatException, NotFoundException {
    Result[] results = decodeAll(image, hints, false);

    // A null array, an empty array or a null first entry are all reported as not found rather than
    // returned.
    if (results == null || results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return results[0];
  }

  @Override
  public void reset() {
    // nothing needs to be reset
  }

  private static Result[] decodeAll(BinaryBitmap image,
                                    Map<DecodeHintType,?> hints,
                                    boolean multiple)
          throws ChecksumException, FormatException, NotFoundException {
    List<Result> results = new ArrayList<>();
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Points 4 to 7 bound the codeword area passed to the decoder. The minimum and maximum
      // codeword widths come from horizontal distances between the corner pairs.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
      Result result = new Result(decoderResult.getText(),
              decoderResult.getRawBytes(),
              points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    return results.toArray(new Result[results.size()]);
  }

  /**
   * The largest horizontal gap among the four corner pairs; the 6–2 and 7–3 pairs are scaled by
   * 17/18, so a gap of 180 counts as 170 there. A missing point yields 0, so that pair never wins
   * the max.
   */
  private static int maxWidth(ResultPoint[] points) {
    return Math.max(Math.max(pointDistance(points[0], points[4]), pointDistance(points[6], points[2]) * 17 / 18),
            Math.max(pointDistance(points[1], points[5]), pointDistance(points[7], points[3]) * 17 / 18));
  }

  private static int minWidth(ResultPoint[] points) {
    return Math.min(Math.min(pointDistanceOrMax(points[0], points[4]), pointDistanceOrMax(points[6], points[2]) * 17 / 18),
            Math.min(pointDistanceOrMax(points[1], points[5]), pointDistanceOrMax(points[7], points[3]) * 17 / 18));
  }

  /**
   * Only the x difference counts, truncated to int.
   */
  private static int pointDistance(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return 0;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

  /**
   * Returns Integer.MAX_VALUE when a point is missing, so that pair does not win the min in
   * minWidth.
   */
  private static int pointDistanceOrMax(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

}
