/*
 * Static helpers that post form data through a new HttpConnector on each call, using credentials
 * kept process-wide by setCredentials, and return the reply as a String.
 */
package app.router;

import java.util.HashMap;

import app.net.HttpConnector;
import app.net.ServerConfig;

public abstract class RouterHttp {
	/**
	 * Shared by every call in the process; they stay empty until setCredentials runs.
	 */
	private static String defaultUser = "";
	private static String defaultPassword = "";
	
	public static String post(String url, HashMap data)
	{		
		// Default timeout of 30,000 ms.
		return postWithTimeout(url, data, 30 * 1000);
	}
	
	public static String postWithTimeout(String url, HashMap data, int timeout)
	{
		String result = "";
		HttpConnector connector = new HttpConnector();
		ServerConfig config = new ServerConfig();
		config.username = defaultUser;
		config.password = defaultPassword;
		config.timeoutMillis = timeout;
		connector.setConfig(config);
        try 
        {
            Object obj = connector.performRequest(url, data,null, HttpConnector.postMethod);

            if (obj != null && obj instanceof String) {
                result = (String) obj;
            }
            else {
                // An absent object becomes an empty string, which the check below replaces with
                // the connector's response text.
                if (obj == null) {
                	result = "";
                }
                else {
                    if (obj instanceof String) {

                    }
                    else {
                    	result = connector.getResponseText();
                    }
                }
            }
            if (result != null && result.equals("")) {
            	result = connector.getResponseText();
            }

        } catch (Exception ex) {
            // Exceptions are only printed, so the caller gets whatever result held at that point,
            // often an empty string.
            ex.printStackTrace();
        }
		return result;
	}
	
	public static void setCredentials(String user, String password)
	{
		defaultUser = user;
		defaultPassword = password;
	}
}
