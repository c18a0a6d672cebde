/*
 * Mutable holder for one barcode segment's index, file id, last-segment flag and optional data;
 * each setter stores its argument as given, with no checks or copying.
 */
package pdf417;

public final class Pdf417ResultMetadata {

  private int segmentIndex;
  private String fileId;
  private boolean lastSegment;
  private int[] optionalData;

  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }

  public void setOptionalData(int[] optionalData) {
    this.optionalData = optionalData;
  }
}
