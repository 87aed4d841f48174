/*
 * Keeps one news cache for each user name and fills it from the API site's news endpoint. refresh
 * blocks on an HTTP request to AccountServiceBase.lastBaseUrl, parses the "data" array into maps,
 * and replaces the stored list only after every item has been parsed. Any exception leaves the
 * previous list in place, and getNewsList hands out whatever list is stored at that moment.
 */
package app.session;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.openapi.AccountServiceBase;
import app.openapi.OpenApiHttpHelper;

/**
 * The news of an account, read from the API site: each item is a map with "newsTitle",
 * "newsDate" and "newsLink", as the news list shows them.
 */
public class NewsManager extends OpenApiHttpHelper {
    /**
     * Instances are cached by user name, and getInstance is synchronized so two callers cannot
     * create two managers for the same name. A null name and "" share one entry.
     */
    private static final Map<String, NewsManager> managers = new HashMap<>();
    private final String userName;
    private ArrayList<Map<String, String>> newsList = new ArrayList<>();

    private NewsManager(String userName) {
        this.userName = userName == null ? "" : userName;
    }

    public static synchronized NewsManager getInstance(String userName) {
        String key = userName == null ? "" : userName;
        NewsManager m = managers.get(key);
        if (m == null) {
            m = new NewsManager(key);
            managers.put(key, m);
        }
        return m;
    }

    /** Reads the news list (blocking); keeps the old list when the request fails. */
    public void refresh() {
        try {
            // The user name is URL-encoded, so a space becomes "+" in the query.
            HttpURLConnection c = openConnection2(AccountServiceBase.lastBaseUrl + "/api/news?user="
                    + URLEncoder.encode(userName, "UTF-8"));
            int code = c.getResponseCode();
            JsonObject json = JsonParser.parseString(readResponseString(c, code)).getAsJsonObject();
            ArrayList<Map<String, String>> list = new ArrayList<>();
            // If "data" is missing, getAsJsonArray returns null and the loop throws. If an item
            // lacks "title", "date" or "link", get returns null and the item throws. In both cases
            // the catch discards the whole refresh.
            for (JsonElement e : json.getAsJsonArray("data")) {
                JsonObject item = e.getAsJsonObject();
                Map<String, String> news = new HashMap<>();
                news.put("newsTitle", item.get("title").getAsString());
                news.put("newsDate", item.get("date").getAsString());
                news.put("newsLink", item.get("link").getAsString());
                list.add(news);
            }
            // The new list replaces the old one only after the loop has finished, so readers never
            // see a partly built list.
            newsList = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list itself, not a copy. Lists that earlier calls returned keep their old
     * contents after a refresh, because refresh assigns a new list instead of changing the old
     * one.
     */
    public ArrayList getNewsList() {
        return newsList;
    }
}
