/*
 * Checks how a news download task turns an announcement file served by the local cloud server into
 * callbacks. Setup points the news_server setting at the server's /news/ path and creates the
 * cache directory. download then runs the task for one file name and waits until the callback has
 * reported anything. Reports collect in a shared list: an item for an announcement, and the string
 * none on completion.
 */
package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarano.mydlink.lite20.AnnouncementListener;
import com.drarano.mydlink.lite20.NewsDownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import config.LiteConfig;
import loader.AppConfig;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDownloadTaskTest {
    Application app;
    CloudServer server;
    final List<Object> reported = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Cloud.start(app);
        // Creates AppConfig's cache directory before any download runs.
        new File(new AppConfig(app).cacheDir).mkdirs();
        LiteConfig.getInstance().loadExtra("{\"news_server\": \"" + server.baseUrl() + "/news/\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void download(String file) throws Exception {
        NewsDownloadTask task = new NewsDownloadTask(file);
        task.setCallback(new AnnouncementListener() {
            @Override
            public void onComplete() {
                reported.add("none");
            }

            @Override
            public void onAnnouncement(NewsDownloadTask.NewsItem info) {
                reported.add(info);
            }
        });
        task.execute();
        // Stops at the first report of either kind; if none comes within Cloud.await's 400 rounds
        // it returns anyway, leaving the list empty.
        Cloud.await(() -> !reported.isEmpty());
    }

    @Test
    public void reportsTheAnnouncementInTheLanguageFoundWithItsPeriod() throws Exception {
        server.newsFiles.put("news.json", "{\"release_timestamp\": 1700000000, \"start_timestamp\": 1700000000,"
                + " \"end_timestamp\": 1700086400, \"lang\": {\"default\": {\"msg_title\": \"Maintenance\","
                + " \"msg_body\": \"The service pauses tonight.\", \"time_range\": \"from start_timestamp to end_timestamp\","
                + " \"releasetime\": \"\"}}}");
        // The file has only a default language block, so the reported item must come from it.
        download("news.json");
        NewsDownloadTask.NewsItem item = (NewsDownloadTask.NewsItem) reported.get(0);
        assertEquals("Maintenance", item.title);
        assertEquals("The service pauses tonight.", item.body);
        assertEquals("1700086400", item.endTimestamp);
        // The time range text must have its start_timestamp and end_timestamp placeholders
        // replaced by formatted dates; the message shows the actual text on failure.
        assertTrue(item.timeRange, item.timeRange.startsWith("from 2023/11/") && !item.timeRange.contains("timestamp"));
        assertEquals("", item.releaseTime);
    }

    @Test
    public void anAnnouncementWithoutBodyReportsNothing() throws Exception {
        server.newsFiles.put("empty.json", "{\"release_timestamp\": 1, \"start_timestamp\": 1, \"end_timestamp\": 2,"
                + " \"lang\": {\"en\": {\"msg_title\": \"t\", \"msg_body\": \"\"}}}");
        download("empty.json");
        // An empty msg_body must yield only the completion report; comparing with a one-element
        // list also rules out an item reported first.
        assertEquals(List.of("none"), reported);
    }
}
