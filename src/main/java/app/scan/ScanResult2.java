package app.scan;

/** The text of a scanned code. */
public class ScanResult2 {
    private final String content;

    public ScanResult2(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
