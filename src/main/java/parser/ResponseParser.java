package parser;

/**
 * Reads the tunnel service's answer: the status line of the body (for example "SUCCESS" or
 * "FAIL ..."), or null when there was no answer.
 */
public class ResponseParser {
    public String parse(String httpResponse) {
        if (httpResponse == null) {
            return null;
        }
        String text = httpResponse.trim();
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end).trim();
    }
}
