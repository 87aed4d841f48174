/*
 * Tracks a file upload: the path, total and sent byte counts, a finished flag and a list of
 * SessionRecord chunks. Counts start at 0, the flag false and the chunk list empty, and getChunks
 * returns the stored list itself, so changes made by callers show in this task.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class UploadTask {
    String filePath;
    long totalBytes;
    long sentBytes;
    boolean finished;
    List<SessionRecord> chunks;

    public UploadTask() {
        this.filePath = "";
        this.totalBytes = 0L;
        this.sentBytes = 0L;
        this.finished = false;
        this.chunks = new ArrayList();
    }

    // getters/setters
    public List getChunks() { return chunks; }
    public boolean isFinished() { return finished; }
    public void setSentBytes(long sentBytes) { this.sentBytes = sentBytes; }
    public void setChunks(List chunks) { this.chunks = chunks; }
    public void setFinished(boolean finished) { this.finished = finished; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
}
