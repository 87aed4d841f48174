/*
 * Holds a message's sender, recipient and subject, all starting empty, plus a Header that stays
 * null until setHeader stores one, so readers must handle a missing header.
 */
package app.model;

public class Envelope {
    String sender;
    String recipient;
    String subject;
    Header header;

    public Envelope() {
        this.sender = "";
        this.recipient = "";
        this.subject = "";
        this.header = null;
    }

    public void setSubject(String subject) { this.subject = subject; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public void setHeader(Header header) { this.header = header; }
    public void setSender(String sender) { this.sender = sender; }
}
