/*
 * Carries PDF417 segment data set through its setters (segment index, file id, optional data and a
 * last-segment flag); PDF417Reader attaches it to a Result when the decoder supplies one.
 */
package app.pdf417;

/**
 * Meta Data PDF417 Specific meta data
 *
 */
public final class Pdf417ResultMetadata {

  private int segmentIndex;
  private String fileId;
  private int[] optionalData;
  private boolean lastSegment;

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }

  public void setOptionalData(int[] optionalData) {
    this.optionalData = optionalData;
  }

  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }
}
