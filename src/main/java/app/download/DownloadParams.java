/*
 * Request data: session, storyboard URL, and a name that SnapshotImageFetcher parses as a
 * millisecond timestamp.
 */
package app.download;

import app.openapi.OpenApiHelper;

public class DownloadParams {
    public String name = "";
    public OpenApiHelper session;
    public String url;
}
