/*
 * Describes retries: a maxRetries count that starts at 2, a strategy name that starts empty, and a
 * raw list of status codes that starts empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class RetryPolicy {
    int maxRetries;
    String strategy;
    List statusCodes;

    public RetryPolicy() {
        this.maxRetries = 2;
        this.strategy = "";
        this.statusCodes = new ArrayList();
    }

    // setters
    public void setStatusCodes(List statusCodes) { this.statusCodes = statusCodes; }
    public void setStrategy(String strategy) { this.strategy = strategy; }
}
