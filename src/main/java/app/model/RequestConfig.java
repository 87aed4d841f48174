/*
 * Bundles request settings: endpoint, API key, locale, environment, mode, a verbose flag and raw
 * header and tag lists. All strings start empty, verbose false and both lists empty, so a fresh
 * config needs no null checks, and setters store values as given.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class RequestConfig {
    String endpoint;
    String apiKey;
    String locale;
    String environment;
    String mode;
    Boolean verbose;
    List headers;
    List tags;

    public RequestConfig() {
        this.endpoint = "";
        this.apiKey = "";
        this.locale = "";
        this.environment = "";
        this.mode = "";
        this.verbose = false;
        this.headers = new ArrayList();
        this.tags = new ArrayList();
    }

    // setters
    public void setEnvironment(String environment) { this.environment = environment; }
    public void setTags(List tags) { this.tags = tags; }
    public void setVerbose(Boolean verbose) { this.verbose = verbose; }
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
    public void setLocale(String locale) { this.locale = locale; }
    public void setHeaders(List headers) { this.headers = headers; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public void setMode(String mode) { this.mode = mode; }
}
