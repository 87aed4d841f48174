/*
 * Sends HTTP or HTTPS requests to a configured server and turns each response body into bytes,
 * text, lines, a bitmap or parsed XML/JSON according to its content type. A request flows from
 * performRequest through openRequest into executeRequest, which builds the URL, opens a connection
 * by scheme, sets method, headers and a form-encoded body, and answers a WWW-Authenticate
 * challenge by resending once with Digest or Basic credentials. readResponseBody then picks a
 * converter, and the outcome, status code, URL and last error land in the Response object created
 * by init. State shared across calls includes config, the configured flag, responseText, the
 * digest client nonce and counter, sizeLimit and forcedContentType, so init and the setters must
 * run before a request for their effect to apply.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import app.device.Device;
import app.log.AppLog;
import app.openapi.Digest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpConnector
{
    /**
     * Result holder for the current command, created by init; every setResult method silently does
     * nothing while it is null.
     */
    protected Response response;
    /**
     * Callback handed in by init together with the command number.
     */
    protected Callback listener;
    /**
     * Set by setConfig and cleared by performRequest before a protocol retry; it is passed to
     * config.buildUrl and gates the retry cases in retryWithOtherProtocol.
     */
    protected boolean configured;


    /**
     * Static and non-final, so the value is shared by every instance; executeRequest compares the
     * requested method against getMethod only.
     */
    public static  String postMethod = "POST";
    public static  String getMethod = "GET";
    /**
     * Zero means unlimited; otherwise reading stops once the running total exceeds it, so a result
     * can overshoot the limit by up to one buffer or one line.
     */
    private int sizeLimit = 0;
    /**
     * When non-empty, overrides the server's Content-Type in readResponseBody.
     */
    private String forcedContentType;
    private String baseUrl ;
    /**
     * Digest client nonce, generated on first use and kept for every later digest header from this
     * instance.
     */
    private String cnonce;
    /**
     * Only openStream writes this; it stays -1 for requests made through performRequest.
     */
    private int responseCode = -1;

    /**
     * The three auth markers are compared with == in executeRequest, so callers must pass these
     * very fields, not equal strings.
     */
    protected String authBasic = "Basic";
    protected String authDigest = "Digest";
    protected String authNone = "Empty";
    
    protected String logTag = "BaseHttpURLConnEx";
    private String responseText = null;
    /**
     * Counts digest headers built by this instance and becomes the nc value.
     */
    int nonceCount = 0;
    protected ServerConfig config;
    
    /**
     * A fresh ServerConfig gives setConfig an existing object to copy into.
     */
    public HttpConnector()
    {
        config = new ServerConfig();
    }
	

    /**
     * Opens a GET with no body or extra headers and returns the body or error stream; any
     * exception is logged and yields null.
     */
    public InputStream openStream(String url) 
    {
		try 
        { 	
			HttpURLConnection conn = openRequest(url, null,null,getMethod);
 			responseCode = conn.getResponseCode();
			conn.getContentType();
			return getResponseStream(conn);
        }// end try 
        catch(Exception e) 
        { 	
        	logError("getStream", e);
        	return null;
        } 
    } 
    
    /**
     * Status 200 gives the normal input stream; other codes prefer the error stream, since
     * HttpURLConnection throws from getInputStream for error statuses, falling back to
     * getInputStream when no error stream exists (for example a 204 or redirect).
     */
    public InputStream getResponseStream(HttpURLConnection conn)
    {
        if (conn == null) return null;

        try 
        {    
        	int resultCode = conn.getResponseCode();
        	// Records the status in response.sequence before the body is read.
        	setResultCode(resultCode);
        	
        	if (resultCode == 200)
        	{
                return conn.getInputStream();
        	}

        	InputStream errstream = conn.getErrorStream();
            return (errstream != null) ? errstream : conn.getInputStream();
        }// end try 
        catch(Exception e) 
        { 
        	e.printStackTrace();
        	logError("getStream", e);
            return null;
        }
    } 


    /**
     * Collects the stream in 16384-byte chunks; with sizeLimit 20000 the first chunk (16384)
     * passes, the second pushes the total past 20000 and stops reading, giving up to 32768 bytes.
     * Returns null for a null stream or on IOException.
     */
    protected Object readBytes(InputStream stream) 
    {    
    	byte[] data = null;
    	if (stream != null)
    	{
            try 
            { 
                ByteArrayOutputStream byteCollector = new ByteArrayOutputStream();
                
                byte[] buff = new byte[0x4000];
                 
                int totalLen = 0;
                while (true) 
                {
                    int bytes_read = stream.read(buff, 0, 0x4000);
                    if (bytes_read == -1) break;
                    byteCollector.write(buff, 0, bytes_read);
                    totalLen += bytes_read;
                    if ((sizeLimit != 0) &&(sizeLimit < totalLen)) break;
                }//end while
                
                byteCollector.flush();
                data = byteCollector.toByteArray();
                
                // Also keeps the bytes as text decoded with the platform default charset, so
                // getResponseText works after a binary read.
                setResponseText(new String(data));
                
            }// end try 
            catch(IOException e) 
            { 
            	data = null;
            	logError("getByteData", e);
            } 
	   
            return data;
    	}
    	else
    	{
        	return data;
    	}
    } 
    
    /**
     * Returns the lines without terminators and sets responseText to them joined by CRLF; null for
     * a null stream, a partial list if reading fails midway.
     */
    protected Object readLines(InputStream stream) 
    {    
    	ArrayList<String> lines = null;
        String result = "";
        
    	if (stream != null) 
    	{
    		try 
            {   
	                // wrap a BufferedReader around the InputStream 
	                BufferedReader bin = new BufferedReader( 
	                                       new InputStreamReader(stream) ); 
	
	                lines = new ArrayList<String>();
	                int readLen = 0;
	                while (true) 
	                { 
	                    String read = bin.readLine();
	                    if (read == null) break;
	                    lines.add(read);
	                    // The separator depends on characters read so far, so leading empty lines
	                    // add nothing to the text: lines "", "a" give "a" while the list still
	                    // holds both.
	                    if (readLen > 0)
	                    {
	                        result += "\r\n";
	                    }
	                    
	                    result += read;
	                    readLen += read.length();	 
	                    
	                    if ((sizeLimit != 0) &&(sizeLimit < readLen)) break;
	                }//end while                
	                
	        }// end try 
            catch(IOException e) 
            { 
            	logError("getTextData", e);
            } 	
    	}
        
        this.responseText = result;
    	return lines;
    } 
    
    
    
    /**
     * Same joining rule as readLines but returns only the text; a null stream gives "" and an
     * IOException keeps what was read. responseText is not touched here.
     */
    protected Object readText(InputStream stream) 
    {    
        String results = "";
        if (stream != null) 
        {
    		try 
            {   
	                // wrap a BufferedReader around the InputStream 
	                BufferedReader bin = new BufferedReader( 
	                                       new InputStreamReader(stream) ); 
	
	                int totalLen = 0;
	                while (true) 
	                { 
	                    String read = bin.readLine();
	                    if (read == null) break;
	                    if (totalLen > 0)
	                    {
	                        results += "\r\n";
	                    }
	                    
	                    results += read;
	                    totalLen += read.length();	 
	                    
	                    if ((sizeLimit != 0) &&(sizeLimit < totalLen)) break;
	                }//end while                
	                
	        }// end try 
            catch(IOException e) 
            { 
            	logError("getTextData", e);
            } 
        }
        
        return results;
    } 

    /**
     * Reads all bytes (subject to sizeLimit) and decodes them; no data or undecodable data yields
     * null, since BitmapFactory returns null for bytes it cannot decode.
     */
    private Object decodeBitmap(InputStream stream) 
    {    
        Bitmap bm = null;
       
        try 
        { 
           	byte[] data = (byte[])readBytes(stream);
           
           	if (data == null) 
           	{
           		return bm;
           	}
           
            //get bitmap 
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
          }// end try 
          catch(Exception e) 
          { 
        	logError("getBitmap Exception:", e);       	
          } 

          return bm;
    } 

    private void setResponseText(String rspText)
    {
    	responseText = rspText;
    }
    
    public String getResponseText()
    {
    	return responseText;
    }
    
    public void setServerConfig(ServerConfig config) {
        setConfig(config);
    }

    public void setServer(ServerConfig config) {
        setConfig(config);
    }

    /**
     * Copies the given settings into the existing config object instead of replacing it, so code
     * holding this.config sees the new values; setServerConfig and setServer only forward here.
     */
    public void setConfig(ServerConfig config) 
    {
        this.configured = true;
        if (this.config != null)
        {
            ServerConfig.copyFrom(this.config, config);
        }
    }

    /**
     * The HTTP status is stored in the sequence field of the response.
     */
    protected void setResultCode(int retCode)
	{
    	if (response != null)
    	{
    		response.sequence = retCode;
    	}
	}


    protected void setResultData(Object data)
	{
    	if (response != null)
    	{
    		response.payload = data;
    	}
	}
	
    protected void setResultMessage(String message)
	{
    	if (response != null)
    	{
    		response.message = message;
    	}
	}

    /**
     * The full request URL is stored in the body field of the response.
     */
    protected void setResultUrl(String url)
	{
    	if (response != null)
    	{
		    response.body = url;
    	}
	}
    
    /**
     * Splits each "key=value" string at its first '=': "a=b=c" gives key "a", value "b=c"; a
     * string with no '=' maps to ""; later duplicates overwrite earlier ones. Null or empty input
     * gives null.
     */
    protected Map parseParams(List args)
    {
    	if (args == null) return null;
		if (args.size() == 0) return null;
    	
    	Map map = new HashMap();
    	for(int i = 0; i < args.size(); i++)
    	{
    		String param = (String)(args.get(i));
    		if (param == null) continue;
    		
    		int pos = param.indexOf("=");
    		if (pos >= 0)
    		{
    			map.put(param.substring(0, pos), param.substring(pos+1));
    		}
    		else
    		{
    			map.put(param, "");
    		}
    	}
    				   
    	return map;
    }
 
    /**
     * Values are appended as-is without URL encoding, in the map's iteration order.
     */
    protected String appendQuery(String baseUrl, Map query)
	{
    	if (query == null) return baseUrl;
    	
    	StringBuilder uri = new StringBuilder(baseUrl);
    	// A '?' is added when absent and each pair is prefixed with '&'; the final replace turns
    	// "?&" into "?", so "/p" with {a=1} becomes "/p?&a=1" and then "/p?a=1".
    	if (uri.indexOf("?") < 0)
    	{
        	uri.append('?');
    	}
    	
		for (Object key : query.keySet())
		{
			uri.append('&');
			uri.append(key);
			uri.append('=');
			uri.append(query.get(key).toString());
		}

		return uri.toString().replace("?&", "?");
	}
    
    /**
     * Runs one request and reads its body; if the result is null, whether from an exception or an
     * empty conversion, it may retry once the protocol choice allows it. The result, null
     * included, is stored as response.payload.
     */
    public Object performRequest(String url, HashMap data, HashMap headers, String method) 
    {
    	Object result = null;	
    	try 
    	{
    		HttpURLConnection conn = openRequest(url, data, headers, method);
    						
    		result = readResponseBody(conn);
    		// The body has been fully consumed, so the connection is released here.
    		conn.disconnect();

    	}// end try
		catch (Exception e)
		{
			logError("doHttpPostRetByte",  e);
		}

		try
		{
    		if (result == null)
    		{
    			String failedUrl = buildUrl(url);
        		if (retryWithOtherProtocol(failedUrl))
        		{
    				// Clearing configured changes what config.buildUrl produces and makes the
    				// BOTH_* cases in retryWithOtherProtocol refuse a second retry.
    				this.configured = false;
    				
    				result = performRequest(url, data, headers, method);
        		}
    		} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		setResultData(result);
		
		return result;
    }
    

    
    /**
     * openConnection does not contact the server yet; timeouts come from config.timeoutMillis, and
     * a malformed URL or I/O error gives null.
     */
    private HttpURLConnection openHttpConnection(String baseUrl)
    {
    	HttpURLConnection retVal = null;
    	
        // get connection by http protocol 
    	try 
    	{
            URL url = new URL(baseUrl);

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(config.timeoutMillis);
            conn.setConnectTimeout(config.timeoutMillis);
            setConnectionClose(conn);
            
            retVal = conn;
		} 
    	catch (MalformedURLException e)
    	{
        	logError("getHttpClient", e);
		} 
    	catch (IOException e)
    	{
        	logError("getHttpClient", e);
		} 
    	
		return retVal;
    }

    
    /**
     * Casts to HttpsURLConnection, so only https URLs may come here, as openConnection ensures;
     * any failure, including a bad cast or socket factory error, is logged and gives null.
     */
    private HttpURLConnection openHttpsConnection(String baseUrl)
    {
    	HttpURLConnection retVal = null;
    	HttpsURLConnection httpsConn = null;
    	
        // get connection by https protocol 
    	try 
    	{
            URL url = new URL(baseUrl);

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(config.timeoutMillis);
            conn.setConnectTimeout(config.timeoutMillis);
    		
    		httpsConn = (HttpsURLConnection)conn;
    		
    		// set host name verify
        	httpsConn.setHostnameVerifier(createHostnameVerifier());
    		
        	// set ssl socket factory
        	Device proxy = config.proxy;
    		// Without a proxy device the default factory is used; the pinned per-device
    		// certificate is used only when the device uses a self certificate and its NAT info
    		// says natLocal.
    		if (proxy == null)
    		{
    			httpsConn.setSSLSocketFactory(createDefaultSslSocketFactory());
    		}
    		else
    		{
        		boolean isNatLocal = proxy.getNatInfo().natLocal;
        		boolean useSelfCert = config.proxy.usesSelfCert() && isNatLocal;
        		if (useSelfCert)
        		{
    				SSLSocketFactory sslSocketFactory = createCertSslSocketFactory();
    				httpsConn.setSSLSocketFactory(sslSocketFactory);
        		}
        		else
        		{
        			httpsConn.setSSLSocketFactory(createDefaultSslSocketFactory());
        		}
    		}
 
            setConnectionClose(httpsConn);
            retVal = httpsConn;
    		
		} 
    	catch (MalformedURLException e)
    	{
        	logError("getHttpsClient", e);
		} 
    	catch (Exception e)
    	{
        	logError("getHttpsClient", e);
		}
 
		return retVal;
    }

    /**
     * Writes two lowercase hex digits per byte followed by the separator, including after the last
     * byte: {0x0a, 0xff} with ":" gives "0a:ff:". Formatter maps negative bytes into 0..255, so -1
     * prints as "ff".
     */
    private String toHex(byte[] buffer, String separator) 
    {
        if (buffer == null) return null;
        
        StringBuilder builder = new StringBuilder();
        for (byte b : buffer)
        {
        	builder.append(String.format("%02x" + separator, b));
        }
        
        return builder.toString();
    }
    
    
    /**
     * Returns 2 × bytes hex characters; 16 bytes give a 32-character string.
     */
    private String generateNonce(int bytes)
    {
    	Random r = new Random(System.currentTimeMillis());
    	byte[] rands = new byte[bytes];
    	r.nextBytes(rands);
    	return toHex(rands, "");
    }

    /**
     * Asks for the connection to be closed after the response instead of kept alive for reuse.
     */
    private void setConnectionClose(HttpURLConnection conn)
	{
		try
    	{
    		conn.setRequestProperty("Connection", "close");
		} 
        catch (Exception e)
        {
        	logError("setDefaultProperty",  e);
		}
	}
	
    
	/**
	 * Any string containing "http" anywhere is treated as a full URL and returned untouched,
	 * without updating baseUrl or response.body; otherwise the page is appended to the prefix from
	 * config.buildUrl, so "/cmd?x=1" becomes that prefix followed by "/cmd?x=1".
	 */
	protected String buildUrl(String urlPage)
	{
        if (urlPage.indexOf("http") >= 0) return urlPage;

        this.baseUrl = config.buildUrl(configured);
        
        String urlStr = baseUrl + urlPage;
        setResultUrl(urlStr);
			
		return urlStr;
	}


	/**
	 * The scheme check is case-sensitive: only a lowercase "https" prefix takes the TLS path.
	 */
	protected HttpURLConnection openConnection(String urlStr)
	{
        if (urlStr.startsWith("https"))
        {
        	return openHttpsConnection(urlStr);
        }
        else
        {
        	return openHttpConnection(urlStr);
        }
    }

	/**
	 * Entries with a null key or value are skipped; setRequestProperty replaces an existing value
	 * of the same name and must run before the connection is opened.
	 */
	private void applyHeaders(HttpURLConnection conn, HashMap headers)
	{
		 if (headers != null)
        {
    		if (headers.size() > 0)
    		{
                for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)it.next();

                    if (entry.getKey() != null && entry.getValue() != null)
                    	conn.setRequestProperty((String)(entry.getKey()), (String)(entry.getValue()));
                }
    		}
        }
	}
	
	/**
	 * Always starts unauthenticated; credentials are added only after the server answers with a
	 * challenge.
	 */
	public HttpURLConnection openRequest(String page, 
            HashMap data, 
            HashMap headers,
            String method)
	{
		return executeRequest(page, data, headers, method, authNone);
	}
	
	/**
	 * Returns the last connection used, which may be an authenticated resend; it is null when no
	 * connection could be opened, and exceptions are only logged when they carry a message.
	 */
	protected HttpURLConnection executeRequest(String page, 
			                                   HashMap data, 
			                                   HashMap headers,
			                                   String method, 
			                                   String authInfo)
{
    HttpURLConnection conn = null;
    
    String logUrl = "";
    String urlStr = ""; 
    try 
    { 
        urlStr = buildUrl(page);
        logUrl = urlStr;
        
        conn = openConnection(urlStr);                    
        // The method match ignores case, so "get" counts as GET; every other value, such as "PUT",
        // is sent as POST with output enabled.
        if (method.compareToIgnoreCase(getMethod) == 0)
        {
            conn.setRequestMethod(getMethod);
        }
        else
        {
            // setDoOutput must be set before getOutputStream is called for the body.
            conn.setDoInput(true);
    		conn.setDoOutput(true);
            conn.setRequestMethod(postMethod);
        }

        if (authInfo == authNone)
        {
        	applyHeaders(conn, headers);
        }
        else if (authInfo == authBasic)
        {
        	// Basic credentials are set before the caller's headers, so a caller-supplied
        	// Authorization header replaces them.
        	addBasicAuth(conn);
        	applyHeaders(conn, headers);
        }
        else if (authInfo == authDigest)
        {
        	// The Authorization value was placed into headers by the challenge branch of the first
        	// attempt.
        	applyHeaders(conn, headers);
        }    
        
     // send postparams
       
        if (data != null) 
        {
			// Opening the output stream connects implicitly; the body is form-encoded and written
			// as UTF-8.
			OutputStream outs = conn.getOutputStream(); 
			BufferedWriter writer  = new BufferedWriter(new OutputStreamWriter(outs, "UTF-8"));    
			String httpParams = encodeParams(data);
			writer.write(httpParams);
			writer.flush();                                  
			writer.close();                                   
			outs.close();
        } 
        else 
        {
              // With no body the connection is opened explicitly so the status can be read.
              conn.connect();
        }
        
        int resultCode = conn.getResponseCode();
    	AppLog.TunnelSettings.logStageC("tagsecurity", "", "authType=" + authInfo + " urlStr=" + urlStr + " code=" + resultCode);
        // Only the unauthenticated first attempt reacts to a challenge, so each resend carries
        // authDigest or authBasic and the recursion goes at most one level deep.
        if ((resultCode != 200) && (authInfo == authNone))
        {
        	Map<String, List<String>> headerFields = conn.getHeaderFields(); 
        	if (headerFields != null)
        	{
        		if (headerFields.size() > 0)
        		{
                	// The header is looked up by its exact name and only its first value is
                	// examined; Digest is tested before Basic.
                	List list = headerFields.get("WWW-Authenticate");
                	if (list != null)
                	{
                		String authHeader = (String)list.get(0);
                		if (authHeader.contains(authDigest))
                		{
                			// The challenge is read from this connection, so it must happen before
                			// the disconnect below.
                			authHeader = buildDigestAuth(conn, page);
                			if (authHeader != null)
                			{
                				conn.disconnect();
                				if (headers == null)
                				{
                					headers = new HashMap<String, String>();
                				}
                				// The caller's own map gains the Authorization entry, so a reused
                				// map keeps it for later calls.
                				headers.put("Authorization", authHeader);
                				
                				conn = executeRequest(page, data, headers, method, authDigest);
                				resultCode = conn.getResponseCode();
                			}
                		}
                		else if (authHeader.contains(authBasic))
                		{
            				conn.disconnect();
                			if (headers == null)
            				{
            					headers = new HashMap<String, String>();
            				}
            				
            				// The Basic resend relies on addBasicAuth; when no username is
            				// configured it goes out without credentials.
            				conn = executeRequest(page, data, headers, method, authBasic);
            				resultCode = conn.getResponseCode();
                		}
                	}
        		}
        	}
        }
        
        // Records the status of the final attempt, authenticated or not.
        setResultCode(resultCode);
    } 
    catch(IOException e) 
    {
    	String logMsg = e.getMessage();
    	if (logMsg != null)
    	{
    		AppLog.TunnelSettings.logStageC("tagsecurity", "", logMsg + ", urlStr=" +logUrl);
    	}
	} 
    catch (Exception e)
    {
		String logMsg = e.getMessage();
		if (logMsg != null)
    	{
    		AppLog.TunnelSettings.logStageC("tagsecurity", "", logMsg + ", urlStr=" +logUrl);
    	}
	} 
    
    return conn;
}
	
	/**
	 * Content types are matched by substring in a fixed order and the first match wins, so
	 * "text/xml; charset=utf-8" takes the text/xml branch. "Byte", "String" and "Bitmap" are
	 * markers meant for setForcedContentType. A null type gives raw bytes and an unknown type is
	 * read as text and logged.
	 */
	protected Object convertByContentType(InputStream stream, String contentType)
	{
		Object data = null;
		// Reset so text from an earlier response does not linger; branches using readText leave it
		// at "".
		responseText = "";
	
		try
		{
	        if (contentType == null) 
	        { 
	        	data = readBytes(stream);  
	        } 
	        else if (contentType.indexOf("Byte") >= 0) 
	        { 
	        	data = readBytes(stream);
	        } 
	        else if (contentType.indexOf("String") >= 0) 
	        {
	        	data = readText(stream); 
	        } 
	        else if (contentType.indexOf("Bitmap") >= 0) 
	        { 
	        	data = decodeBitmap(stream); 
	        } 
	        else if (contentType.indexOf("text/plain") >= 0) 
	        {  
	        	data = readLines(stream); 
	    	} 
	        else if (contentType.indexOf("text/xml") >= 0)
	        { 
	        	String xml = (String)readText(stream);
	        	if ((xml == null) || (!String.class.isInstance(xml)))
	        	{
	        		return null;
	        	}
	        	setResponseText(xml);
	        	// When XmlMapParser returns null, the raw XML text is the result instead.
	        	data = new XmlMapParser().parseXml(xml);
	        	if (data == null) data = getResponseText();
	        }
	        else if (contentType.indexOf("application/xml") >= 0)
	        {
	        	data = parseXmlMap(stream);
	        }
	        else if ((contentType.indexOf("image/jpeg") >= 0) || (contentType.indexOf("image/png") >= 0))
	        { 
	        	data = decodeBitmap(stream); 
	        } 
	        else if (contentType.indexOf("application/ALPHA-inf") >= 0)
	        {
	        	data = readLines(stream);
	        } 
	        else if (contentType.indexOf("application/json") >= 0) 
	        { 
	        	String json = (String)readText(stream); 
	        	 if ((json == null) || (!String.class.isInstance(json)))
	           	{
	        		 return null;
	           	}
	        	 
	        	 data = JsonUtil.parse(json);
	        } 
	        else if (contentType.indexOf("text/html") >= 0) 
	        { 
	        	data = readText(stream);
	        } 
	        else if (contentType.indexOf("application/octet-stream") >= 0)
	        {    
	        	// Octet-stream bodies are treated as images.
	        	data = decodeBitmap(stream); 
	        } 
	        else 
	        { 
	        	data = readText(stream);
	        	logError("convertData not support", null);
	        }
		} 
		catch(Exception e) 
        { 
    		logError("convertData Exception:", e);
        } 

		
		return data;
	}
	
	
	/**
	 * Precedence is the forced type first, then the server's Content-Type, then none, which falls
	 * back to raw bytes.
	 */
	protected Object readResponseBody(HttpURLConnection conn)
	{
        //get data type  
        String contentType = conn.getContentType();
        InputStream stream = getResponseStream(conn);
        
        //let the content type of response data be specific at client page. 
        if (forcedContentType != null && 
            forcedContentType.length() > 0) 
        {
        	return convertByContentType(stream, forcedContentType);
        }
        
        //the  content type of response data is specified at server side. 
        if (contentType != null && contentType.length() > 0) 
        {
        	return convertByContentType(stream, contentType);
        }

        //this page doesn't define data type. so default 
        return convertByContentType(stream, null);
	}
	

	protected int getRetryCount()
	{
		return config.getPort();
	}
	
	protected int getReadTimeout()
	{
		return config.getHttpsPort();
	}
	
	/**
	 * Builds "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8, in HashMap iteration order;
	 * entries with a null key or value are left out and "&" is only placed between emitted pairs,
	 * so {user="a b", x=null} gives "user=a+b". A null or empty map gives "".
	 */
	protected String encodeParams(HashMap data)
	{
        StringBuilder params = new StringBuilder();
        if (data != null)
        {
            if (data.size() > 0)
            {
                boolean isFirst = true;
                for (Iterator it = data.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();

                    if ((entry.getKey() != null) && (entry.getValue() != null)) 
                    {
                      if (!isFirst) 
                      { 
                        params.append("&"); 
                      }
                      else 
                      { 
                        isFirst = false;
                      }
  
                      try
                      {
                    	  params.append(URLEncoder.encode((String)(entry.getKey()), "UTF-8"));
                    	  params.append("=");
                    	  params.append(URLEncoder.encode((String)(entry.getValue()), "UTF-8"));
                      } 
                      catch (UnsupportedEncodingException e)
                      {
                    	  e.printStackTrace();
                      }
                        
                    }
                }
            }
        }
        
        return params.toString();
	}
	
    
    public int getResponseCode()
    {
        return responseCode;
    }

	/**
	 * Must be called before a request for its code, URL, payload and errors to be recorded, since
	 * each call starts a fresh Response for the command.
	 */
	public void init(int commmand, Callback serverListener) 
	{
		this.listener = serverListener; 
		this.response = new Response(commmand);
	}

	public void setSizeLimit(int sizeLimit) 
	{	    
		this.sizeLimit = sizeLimit; 
	}

	/**
	 * Applies to both connect and read timeouts of connections opened afterwards.
	 */
	public void setTimeout(int timeout) 
	{
    	if (config != null)
    	{
    		config.timeoutMillis = timeout;
    	}
	}
	
	/**
	 * The message also goes into response.message, so each logged error replaces the previous one.
	 */
	protected void logError(String methodName, Object e)
	{
		String errMessage = getErrorMessage(e);
		this.setResultMessage(errMessage);
		Log.e(logTag, methodName + " error = " + errMessage);
	}

	
	public void setForcedContentType(String contentType)
	{
		forcedContentType = contentType;
	}

	public Response getResult()
	{
		return response;
	}

	protected String getAccount()
	{
		return config.host;
	}
	
	protected String getUsername()
	{
		return config.username;
	}
	
	protected String getPassword()
	{
		return config.password;
	}
	
	/**
	 * Walks the XML and keeps the text of "recycle" and "keepSpace" elements, plus "enable" when
	 * it is the first child element of "record". The map is created at START_DOCUMENT, so a parser
	 * failure before that returns null.
	 */
	private Map parseXmlMap(InputStream stream) throws IOException
	{
		Map xmlMap = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		int eventType;
		try
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(reader);
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String tag = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						xmlMap = new HashMap();
						break;
					case XmlPullParser.START_TAG:
						if (tag.equals("record"))
						{
							// Moves to the first child of "record"; tag now names that child, so a
							// "recycle" or "keepSpace" child is also caught by the check below.
							parser.nextTag();
							tag = parser.getName();
							if ("enable".equals(tag))
							{
								xmlMap.put(tag, parser.nextText());
							}
						}
						
						if (tag.equals("recycle") || tag.equals("keepSpace"))
						{
							xmlMap.put(tag, parser.nextText());
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException ex)
		{
			ex.printStackTrace();
			logError("performHttpActionForGetSDFullAction", ex);
		}
		return xmlMap;
	}

	/**
	 * Strips everything up to '?', then checks each "key=value" pair against the first argument
	 * that contains the key; the pair must appear inside that argument or the result is false.
	 * Pairs not split into exactly two parts, and keys no argument contains, are skipped.
	 */
	protected boolean paramsMatch(String commandText, List args)
	{
		int pos = commandText.indexOf("?");
		if (pos >= 0)
		{
			commandText = commandText.substring(pos + 1);
		}

		int count = args.size();
		
		if ((commandText != null) && (commandText.length() > 0))
		{
			String[] params = commandText.split("&");
			for (String single : params)
			{
				if ((single == null) || (single.length() <= 0)) continue;
				
				String[] kv = single.split("=");
				if (kv.length != 2) continue;
				
				for(int i = 0; i < count; i++)
				{
					String el = (String)args.get(i);
					if ((el != null) && (el.length() > 0) && el.contains(kv[0]))
					{			
						// SSID values are URL-encoded before comparing, because the command text
						// holds them encoded: "essid=my+net" matches the argument "essid=my net".
						if (el.contains("essid="))
						{
							el = "essid=" + URLEncoder.encode(el.replace("essid=", ""));
						}
						else if (el.contains("SSID"))
						{
							el = "SSID=" + URLEncoder.encode(el.replace("SSID=", ""));
						}
						
						if (!el.contains(single))
						{
							return false;
						}
						
						break;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Splits each header value on commas, then each segment on '=', keeping only segments with
	 * exactly two parts, trimmed and unquoted; a value containing ',' or '=' is split apart or
	 * dropped. 'Digest realm="cam", nonce="abc"' yields keys "Digest realm" and "nonce", which is
	 * why the realm is looked up under that key.
	 */
	protected HashMap parseAuthHeaders(List list)
	{
		HashMap headerMap = null;
		if ((list != null) && (list.size() > 0))
		{   
			headerMap = new HashMap();
						
			Iterator<String> iterator = list.iterator();
	    	while (iterator.hasNext()) 
	    	{
	    	    String header = iterator.next();
	    	    
	    	    String[] headerSegments = header.split(",");
	    	    if (headerSegments == null) continue;
	    	    
	    	    for(int i = 0; i < headerSegments.length; i++)
	    	    {
	    	    	String[] keyValue = headerSegments[i].split("=");
	    	    	
	    	    	if ((keyValue != null) && (keyValue.length == 2))
	    	    	{
	    	    		String key = keyValue[0].trim();
	    	    		String value = keyValue[1].trim().replace("\"", "");
	    	    	
						headerMap.put(key, value);
	    	    	}
	    	    }
	    	}
		}
		
		return headerMap;
	}

	/**
	 * Sends "Basic " plus Base64 of "user:password" in UTF-8; NO_WRAP keeps the value on one line,
	 * as a header cannot contain line breaks. Nothing is added when the username is null or empty.
	 */
	private void addBasicAuth(HttpURLConnection conn)
	{
		String userName = getUsername();
		if ((userName != null) && (userName.length() != 0))
		{
			String clearCundidate = userName + ":" + getPassword();

			try 
			{
				 byte[] authBytes = clearCundidate.getBytes("UTF-8");
			     conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authBytes, Base64.NO_WRAP));
			} 
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	private boolean retryWithOtherProtocol(String cmd)
	{
		Context ctx = config.context;
		if (ctx != null)
    	{
			try 
			{
				SharedPreferences.Editor editor = ctx.getSharedPreferences("IsHttps", Context.MODE_PRIVATE).edit();

				if (cmd.contains("https"))
				{
					Device proxy = config.proxy;
					if ((proxy != null) && (proxy.natInfo.natLocal))
					{
						// commit writes the preference synchronously, so later requests see the
						// choice at once.
						editor.putBoolean(config.domain, true).commit();
						AppLog.TunnelSettings.logStageC("tagsecurity", "", "cert issue, set prefs, mIsHttps=true, cmd=" +cmd);
						config.protocol = ServerConfig.Protocol.ONLY_HTTPS;
						return false;
					}
				}

				if (cmd.contains("127.0.0.1") && cmd.contains("https"))
				{
					String domain = config.domain;
					if ((domain != null) && !domain.equals(""))
					{
						editor.putBoolean(config.domain, false).commit();
						AppLog.TunnelSettings.logStageC("tagsecurity", "", "set prefs, mIsHttps=false, cmd=" +cmd);
						config.protocol = ServerConfig.Protocol.ONLY_HTTP;
						return true;
					}
				}
				else
				{
					// Every other URL retries only under the two BOTH_* protocol settings and only
					// while configured is still true, which performRequest clears before retrying.
					ServerConfig.Protocol protocol = config.protocol;
					if ((protocol == ServerConfig.Protocol.BOTH_HTTP_FISRT) && (configured == true))
					{
						return true;
					}
					if ((protocol == ServerConfig.Protocol.BOTH_HTTPS_FISRT) && (configured == true))
					{
						return true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
    	}
		
		return false;
	}
	
	/**
	 * Answers a digest challenge: HA1 hashes "user:realm:password", HA2 hashes "method:uri", and
	 * the response hashes "HA1:nonce:nc:cnonce:qop:HA2". The header starts with the server's
	 * challenge text and appends username, uri, response, nc and cnonce, adding qop only when the
	 * server sent none. Any failure is logged and gives null.
	 */
	protected String buildDigestAuth(HttpURLConnection conn, String uri)
	{
		String digestAuth = null;
		
		try
		{
    		Map<String,List<String>> headers = conn.getHeaderFields();
	    	if (headers == null) return null;
	    	
	    	List list = headers.get("WWW-Authenticate");
	    	if (list == null) return null;
	 
	    	String authHeader = (String)list.get(0);
	    	
	    	HashMap map = parseAuthHeaders(list);
	    	if (map == null) return null;
	    	
	    	String realm = (String)map.get("Digest realm");
	    	String nonce = (String)map.get("nonce");
	    	String qop = (String)map.get("qop");
	    	
	    	String username = getUsername();
	    	String account =  username + ":" + realm + ":" + getPassword();
	    	String ha1 = Digest.hash(account);
	    	
	    	// Uses the method of the challenged connection and the page as passed in, not the full
	    	// URL.
	    	String reqeustType = conn.getRequestMethod();
	    	account =  reqeustType + ":" + uri;
	    	String ha2 = Digest.hash(account);
	    	
	    	
	    	nonceCount++;
	    	// The counter grows with each call on this instance regardless of nonce; the first
	    	// header uses "00000001".
	    	String nc = String.format("%08d", nonceCount);
	    	
	    	
	    	String qopValue = qop;
	    	if ((qop == null) || (qop.length() == 0))
	    	{
	    		qopValue = "auth";
	    	}
	    	
	    	// the client nonce is generated once and reused for later requests
	    	if ((cnonce == null) || (cnonce.length() == 0))
	    	{
	    		cnonce = generateNonce(16);
	    	}
	    	account =  ha1 + ":" + nonce +  ":" + nc + ":" + cnonce + ":" + qopValue  + ":" + ha2;	    	
	    	String response = Digest.hash(account);
	    	
	    	digestAuth = authHeader + ",username=\"" + getUsername() + "\"";
	    	digestAuth +=  ",uri=" + uri;
	    	digestAuth +=  ",response=\"" + response + "\"";
	
	    	if ((qop == null) || (qop.length() == 0))
	    	{
	    		digestAuth +=  ",qop=\"" + qopValue + "\"";
	    	}
	    	
	    	digestAuth +=  ",nc=" + nc;
	    	digestAuth +=  ",cnonce=\"" + cnonce + "\"";
		}
		catch(Exception e)
		{
        	logError("getDigestAuth", e);
		}
		
    	return digestAuth;
	}
	
	/**
	 * A null argument gives a fixed text, exceptions give their getMessage (which may be null),
	 * any other object gives toString, and a failure while doing so gives a fixed fallback.
	 */
	protected String getErrorMessage(Object e)
	{
		try
		{
			if (e == null) return "error object = null";
			
			if (SocketTimeoutException.class.isInstance(e))
			{
				SocketTimeoutException ex = (SocketTimeoutException)e;
				return ex.getMessage();
			}
			else if (Exception.class.isInstance(e))
			{
				Exception ex = (Exception)e;
				return ex.getMessage();
			}
			else if (IOException.class.isInstance(e))
			{
				IOException ex = (IOException)e;
				return ex.getMessage();
			}
			else if (UnsupportedEncodingException.class.isInstance(e))
			{
				UnsupportedEncodingException ex = (UnsupportedEncodingException)e;
				return ex.getMessage();
			}
			else if (KeyStoreException.class.isInstance(e))
			{
				KeyStoreException ex = (KeyStoreException)e;
				return ex.getMessage();
			}
			else if (CertificateException.class.isInstance(e))
			{
				CertificateException ex = (CertificateException)e;
				return ex.getMessage();
			}
			else if (UnrecoverableKeyException.class.isInstance(e))
			{
				UnrecoverableKeyException ex = (UnrecoverableKeyException)e;
				return ex.getMessage();
			}
			else if (NoSuchAlgorithmException.class.isInstance(e))
			{
				NoSuchAlgorithmException ex = (NoSuchAlgorithmException)e;
				return ex.getMessage();
			}
			else if (KeyManagementException.class.isInstance(e))
			{
				KeyManagementException ex = (KeyManagementException)e;
				return ex.getMessage();
			}
			else
			{
				return e.toString();
			}
		}
		catch (Exception ex)
		{
			return "get Exception message fail";
		}
	}

	
	protected HostnameVerifier createHostnameVerifier()
	{
		 /** 
         * Hostname verification 
         */ 
		HostnameVerifier hnv = new HostnameVerifier() 
        { 
			@Override
			public boolean verify(String hostname, SSLSession session) 
            { 
                HostnameVerifier hv =  HttpsURLConnection.getDefaultHostnameVerifier();
                try
                {
                	hv.verify("localhost", session);

                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
                
                return true;
            } 
          }; 
          
          return hnv;
	}
	
	/**
	 * Builds the socket factory through PinnedSSLSocketFactory.createMultiCertFactory; any failure
	 * is logged and yields null.
	 */
	protected SSLSocketFactory createDefaultSslSocketFactory()
	{
		SSLSocketFactory retVal = null;
		
        try
        {
    		KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    		InputStream in = null;
    		localTrustStore.load(in, null);            	 
    		 
    		PinnedSSLSocketFactory factory = new PinnedSSLSocketFactory();
    		retVal = factory.createMultiCertFactory(null, null, null,null, false);
			
        }
        catch (IOException e1)
        {
        	logError("getHttpsClient", e1);
		}
        catch (KeyStoreException e1)
        {
        	e1.printStackTrace();
        	logError("getHttpsClient", e1);
		}
		catch (CertificateException e1)
		{
			e1.printStackTrace();
        	logError("getHttpsClient", e1);
		}
		catch (NoSuchAlgorithmException e1)
		{
			e1.printStackTrace();
        	logError("getHttpsClient", e1);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
        	logError("getHttpsClient", e1);
		}
        
        return retVal;
	}
	
	/**
	 * Loads the X.509 certificate stored for the proxy device and builds a factory around that
	 * single certificate. The file name is the device id with colons removed and lowercased, so
	 * "AA:BB:CC" reads cert/aabbcc.pem under the app's files directory. Failures are logged and
	 * yield null.
	 */
	protected SSLSocketFactory createCertSslSocketFactory()
	{
		SSLSocketFactory retVal = null;

		PinnedSSLSocketFactory factory = null;
		try
        {
    		Context ctx = config.context;
    		Device proxy = config.proxy;
    			    		
			String proxyID = "";
			
			proxyID= String.valueOf(proxy.getDeviceId()).replace(":","").toLowerCase();
			
			String CertPath  = ctx.getFilesDir().getPath() + "/"  +  "cert";
			String certFile  = CertPath + "/" + proxyID + ".pem";
			File cert = new File(certFile);
			if(cert.exists())
			{
				Log.i("tag", "");
			}
						
	        Certificate certSrc = null;
	        CertificateFactory certificateFactory;
			
	        certificateFactory = CertificateFactory.getInstance("X.509");
	    	 
	    	if (certificateFactory != null)
	    	{
			     FileInputStream fileStream = null;
			     InputStream certificateStream = null;  
			     
			     try 
			     {  
			         fileStream = new FileInputStream(cert);
			         certificateStream =  new BufferedInputStream(fileStream);  
			         certSrc = certificateFactory.generateCertificate(certificateStream);    
			     } 
			     catch (Exception e)
			     {	
			    	 e.printStackTrace();
			     }
			     finally {  
			         fileStream.close();
			         certificateStream.close();  
			     }
	    	}	 
	    	
	    	factory = new PinnedSSLSocketFactory();
    		retVal = factory.createSingleCertFactory(certSrc, true);
			
        }
        catch (IOException e1)
        {
        	logError("getHttpsClient", e1);
		}
		catch (CertificateException e1)
		{
			e1.printStackTrace();
        	logError("getHttpsClient", e1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
        	logError("getHttpsClient", e);
		}
		
		return retVal;
	}	
}
