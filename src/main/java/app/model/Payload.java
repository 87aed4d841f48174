/*
 * Carries a message body with its timestamp, tag, content type, encoding and checksum. The four
 * metadata strings start empty, but body starts null and timestamp at 0 until their setters run,
 * so readers must not assume a body is present.
 */
package app.model;

public class Payload {
    String body;
    long timestamp;
    String tag;
    String contentType;
    String encoding;
    String checksum;

    public Payload() {
        this.tag = "";
        this.contentType = "";
        this.encoding = "";
        this.checksum = "";
    }

    // setters
    public void setBody(String body) { this.body = body; }
    public void setTag(String tag) { this.tag = tag; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
