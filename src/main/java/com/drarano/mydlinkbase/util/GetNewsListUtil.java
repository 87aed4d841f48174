/*
 * Downloads a news XML feed from the current user's redirect host and turns it into a list of
 * maps, one per news element, with the keys newsDate, newsTitle, newsLink and newsContent.
 * setNewsList makes a blocking HTTP GET with 5-second connect and read timeouts, passes the body
 * to parse, and stores the result in mNewsList. getNewsList returns whatever the last setNewsList
 * left there. initNewsUrl separately maps the realm part of the redirect address to a feed file
 * name and returns it with the address.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.entity.Users;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetNewsListUtil {
    /**
     * Null until setNewsList completes, and set back to null when the fetch or parse throws; a
     * feed that fails partway through parsing gives a shorter list, not null.
     */
    private ArrayList<Map<String, String>> mNewsList;
    private static GetNewsListUtil instance;

    private GetNewsListUtil()
    {

    }

    public static GetNewsListUtil getInstance()
    {
        // Creates the single instance on first call, without locking.
        if(instance == null)
            instance = new GetNewsListUtil();

        return instance;
    }

    private String[] initNewsUrl()
    {
        Map<String, String> xmlValues = new HashMap<String, String>();
        xmlValues.put("www", "fp_news_US.xml");
        xmlValues.put("eu", "fp_news_EU.xml");
        xmlValues.put("cn", "fp_news_CN.xml");
        xmlValues.put("tw", "fp_news_TW.xml");
        xmlValues.put("sg", "fp_news_SG.xml");
        xmlValues.put("twqa", "fp_news_US.xml");
        xmlValues.put("qa3", "fp_news_US.xml");
        xmlValues.put("qa2", "fp_news_US.xml");
        
        String prefix = Users.getCurrentUser().getRedirectAddr();
        int start = prefix.indexOf(":") + 3;
        int end = prefix.indexOf(".");
        String realmName = prefix.substring(start, end);
        // The US feed file is the default when no key matches the realm.
        String postfix = xmlValues.get("www");

        // Scanning the entries gives the same result as a get with a US fallback; the twqa, qa3
        // and qa2 realms also resolve to the US file.
        Iterator<Map.Entry<String, String>> iter = xmlValues.entrySet().iterator();
        while (iter.hasNext()) 
        {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey().toString();

            if(realmName.equals(key))
            {
                String val = entry.getValue().toString();
                postfix = val;

                break;
            }
        }

        // Returns the unchanged redirect address and the file name separately; joining them is
        // left to the caller.
        return new String[]{prefix, postfix};
    }


    /**
	 * parse xml file to get news list
	 */
    private ArrayList<Map<String, String>> parse(String strResource, String prefix)
    {
        // Drops everything before the first '<'; a body with no '<' makes substring throw outside
        // the try, and setNewsList's catch then sets the list to null.
        String s = strResource.substring(strResource.indexOf("<"));

        ArrayList<Map<String, String>> newLists = new ArrayList<Map<String, String>>();
        Map<String, String> mapValues = null;

		try {
            XmlPullParserFactory xf = XmlPullParserFactory.newInstance();
            XmlPullParser p = xf.newPullParser();
            p.setInput(new StringReader(s));

            // Holds the most recent text node, so each closing tag stores the last text seen; an
            // element with no text of its own gets the previous text node, which may be whitespace
            // between tags.
            String text = null;

            int eventType = p.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = null;
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = p.getName();
                    // Each news start tag begins a fresh map; a field tag closing before any news
                    // tag writes to a null map, and the caught exception ends the parse with the
                    // entries collected so far.
                    if ("news".equals(tagName)) {
                        mapValues = new HashMap<String, String>();
                    }

                    break;
                case XmlPullParser.TEXT:
                    text = p.getText();

                    break;
                case XmlPullParser.END_TAG:
                    tagName = p.getName();
                    if ("news".equals(tagName)) {
                        // An entry joins the list only when its news tag closes.
                        newLists.add(mapValues);
                    } else if ("date".equals(tagName)) {
                        mapValues.put("newsDate", text);
                    } else if ("title".equals(tagName)) {
                        mapValues.put("newsTitle", text);
                    } else if ("news_link".equals(tagName)) {
                    	// Links in the feed are relative and are made absolute with the feed's
                    	// base directory.
                    	mapValues.put("newsLink", prefix + text);
                    } else if ("abstract".equals(tagName)) {
                    	StringBuilder mRemindStr = new StringBuilder();
                    	// Splits on runs of two or more whitespace characters and ends each piece
                    	// with a newline, so "First.   Second." becomes "First.\nSecond.\n";
                    	// leading whitespace yields an empty first piece and therefore a leading
                    	// newline.
                    	String[] mArray = text.toString().split("\\s{2,}");
                    	
                    	for (int i = 0 ; i < mArray.length; i++) {
                    		mRemindStr.append(mArray[i]).append("\n");
                    	}
                    	
                        mapValues.put("newsContent", mRemindStr.toString());
                    }
                    break;
                default:
                    break;
                }

                eventType = p.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newLists;
    }

    public ArrayList<Map<String, String>> getNewsList() {
        return mNewsList;
    }

    public void setNewsList() {
        // The feed URL is https, then the redirect address, then /_news/, then the US file name.
        String url = "https://" + Users.getCurrentUser().getRedirectAddr() + "/_news/" + "fp_news_US.xml";

        HttpGet method = new HttpGet(url);
        DefaultHttpClient client = HttpClientHelper.getClient(url);
        // 5000 ms limits for both connecting and waiting on the socket.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 5000);

        try 
        {
            HttpResponse response = client.execute(method);
            HttpEntity e = response.getEntity();
            String result = EntityUtils.toString(e, "UTF-8");

            if (result != null) 
            {
                // The link prefix is the same base directory the feed was fetched from.
                mNewsList = parse(result, "https://" + Users.getCurrentUser().getRedirectAddr() + "/_news/");
            }
        } catch (Exception e) {

        	// Any network, decoding or parse failure leaves null here, so callers of getNewsList
        	// have to handle null.
        	mNewsList = null;
        }
    }
}
