/*
 * Holds one request's result: status, message, body, parsed payload, URL and a sequence number
 * taken from the shared counter.
 */
package app.net;

public class Response {
    public static int okStatus = 200;
    public static int sequenceCounter = 0;
    public int statusCode;
    public String message;
    public String body;
    public Object payload;
    public int sequence;
    public String url;

    public Response(int status) {
        statusCode = status;
        sequence = sequenceCounter;
        message = "";
        body = "";
        payload = null;
        url = "";
    }
}
