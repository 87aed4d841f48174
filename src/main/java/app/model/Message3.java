/*
 * Holds a message's body, title and a raw attachments list, all starting empty, with setters only,
 * so reads go through the fields within the package.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Message3 {
    String body;
    String title;
    List attachments;

    public Message3() {
        this.body = "";
        this.title = "";
        this.attachments = new ArrayList();
    }

    // setters
    public void setTitle(String title) { this.title = title; }
    public void setAttachments(List attachments) { this.attachments = attachments; }
    public void setBody(String body) { this.body = body; }
}
