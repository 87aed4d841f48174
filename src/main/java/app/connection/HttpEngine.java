/*
 * Sends one HTTP/1.1 request over a raw plain or TLS socket and reads the response by hand. A
 * caller sets the URL, method, headers and parameters. Then connect() works out any POST
 * Content-Type and Content-Length, opens the socket, writes the request head, and writes the body:
 * urlencoded parameters, or a multipart/form-data or multipart/related upload streamed from a
 * file. The status code, response headers and body are read lazily: each getter calls
 * parseResponseHeader, which reads the head once per connection and does nothing more until
 * reset() or close(). digestAuth keeps challenge parameters and the built Authorization value in
 * static maps shared by every instance, so a later request to the same URL reuses the cached
 * header.
 */
package app.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class HttpEngine {
	/**
	 * Chosen in connectTo from the URL protocol; they decide the default port and whether a TLS
	 * socket is created.
	 */
	private static final int SCHEME_HTTP = 0;
	private static final int SCHEME_HTTPS = 1;

	/**
	 * Shared by all instances: maps the MD5 of a full URL to its Authorization header value, and
	 * is emptied only by clearCaches.
	 */
	private static HashMap auth_cache = new HashMap();
	/**
	 * Also static: holds challenge parameters across calls. Later challenges overwrite keys, and
	 * the generated cnonce stays until clearCaches.
	 */
	private static HashMap digest_params = new HashMap();
	private int _codeStatus = -1;
	private String _strStatusText;
	private String _strRspRawHeader;
	private InputStream _in;
	private OutputStream _out;
	/**
	 * Milliseconds. The connect timeout is passed to Socket.connect; the read timeout becomes
	 * SO_TIMEOUT for every later read.
	 */
	private int _connTimeout = 10000;			
	private int _readTimeout = 10000;
	private Socket _socket;
	private String _strAddress;
	private String _strPath;
	private int _nPort;
	private int _scheme;
	private List _listHeaders = new ArrayList();
	private Map _rspHeaders = new HashMap();
	/**
	 * The same string goes into the Content-Type header, every part separator and the closing
	 * boundary, so the computed lengths and the written bytes use one value.
	 */
	private String boundary = "HTTP_ENGINE_MULTIPART_BOUNDARY";
	private String _strFilePath;
	private HashMap _formFields = new HashMap();
	private Map _parameters = new HashMap();
	private List _listRaw = new ArrayList<>();
	/**
	 * True once a response head has been parsed for this connection; it keeps repeated getter
	 * calls from reading the socket again.
	 */
	private boolean _fetching = false;
	private String _contentType = "video/mp4";
	private String _subtype = "multipart/form-data";
	private String _method = "GET";
	/**
	 * Set true before a file is streamed. If reset() clears it while the copy loop runs, the loop
	 * stops after the current chunk.
	 */
	private boolean _uploading;
	private String _url;
	/**
	 * When false on plain HTTP, the socket comes from a SocketChannel, so getChannel returns a
	 * channel; when true, a plain Socket is used and getChannel returns null.
	 */
	private boolean _use_channel	;
	
	
	/**
	 * A name/value pair kept in _listHeaders in insertion order. Names compare case-insensitively,
	 * so setHeader updates an existing entry instead of adding a duplicate.
	 */
	private class Header {
		private String name;
		private String value;
	
		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}
	
		public String getName() {
			return name;
		}
	
		public String getValue() {
			return value;
		}
	
		public boolean matchesName(String name) {
			if(name == null)
				return false;
			
			return this.name.equalsIgnoreCase(name);
		}
	
		public void setValue(String value) {
			this.value = value;
		}
	}
	
	
	
	
	
	//------------------------------------------------------------------------------
	public HttpEngine() {
		// This call order fixes the header order in every request. Host starts with a null value
		// and gets the real host in connectTo, keeping its second position.
		setHeader("Accept", "text/html, application/xhtml+xml, */*");
		setHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
		setHeader("Host", _strAddress);
		setHeader("Cache-Control", "no-cache");
		setHeader("Connection", "close");
	}

	/**
	 * Sums one separator plus the bytes of each raw part, the closing boundary, the file size and
	 * 2 for the CRLF after the file. With parts of 10 and 20 bytes: 34 + 10 + 34 + 20 + 36 = 134,
	 * plus file size + 2.
	 */
	private long multipartLength() throws IOException {
		long	nLen = 0;
		int		nSepLen;

        Iterator it = _listRaw.iterator();
		nSepLen = ("--" + boundary + "\r\n").length();
        while (it.hasNext()) {
        	byte []arrBytes = (byte [])it.next();
        	nLen += nSepLen;
        	nLen += arrBytes.length;
        }
        
        nLen += closingBoundary().length();
		nLen += fileLength() + 2;
		
		return	nLen;
	}

	/**
	 * Mirrors what writeMultipartForm writes: the field parts, the file part head, the closing
	 * boundary, and the file size plus 2 for the CRLF written after the file bytes.
	 */
	private long formDataLength() throws IOException {
		long	nLen = 0;
		
		String strFields = buildFormFields();
		nLen = strFields.getBytes().length;
		String strHead = buildFilePartHead();
		nLen += strHead.getBytes().length;
		
		String strEnd = closingBoundary();
		nLen += strEnd.getBytes().length;
		
        nLen += fileLength() + 2;

        return nLen;
	}
	
	/**
	 * Throws if the file cannot be opened, so a POST with a bad file path fails inside connectTo
	 * before any socket is opened.
	 */
	private long fileLength() throws IOException {
		RandomAccessFile file = new RandomAccessFile(_strFilePath, "r");
		long	nLen = 0;
		
		nLen = file.getChannel().size();
		file.close();
		return	nLen;
	}

	public static void clearCaches() {
		auth_cache.clear();
		digest_params.clear();
	}
	
	public void setUseChannel(boolean flag) {
		_use_channel = flag;
	}
	
	public void setConnectTimeout(int time) {
		_connTimeout = time;
	}
	
	/**
	 * connectTo only replaces this value when it computes a positive body length, so a length set
	 * here otherwise stays in the request.
	 */
	public void setContentLength(long len) {
		setHeader("Content-Length", Long.toString(len));
	}
	
	/**
	 * Any Authorization cached for this exact URL is copied into this instance's headers, so it
	 * also persists for later requests made by the same object.
	 */
	private String buildRequestHeader() {
		String header, d;
		
		d = (String)auth_cache.get(md5(_url));
		if(d != null)
			setHeader("Authorization", d);
		
		StringBuilder sb = new StringBuilder();
		sb.append(_method);
		sb.append(" ");

		// _strPath comes from URL.getFile, so it keeps any query string, for example "/a?b=1".
		sb.append(_strPath + " ");
		
		sb.append("HTTP/1.1\r\n");
			
		Iterator it = _listHeaders.iterator();
		while (it.hasNext()) {
			Header e = (Header) it.next();
			// A header whose value is "" is left out, which lets a caller suppress a default
			// header such as Cache-Control.
			if(e.getValue().equals(""))
				continue;
			
			sb.append(e.getName());
			sb.append(": ");
			sb.append(e.getValue());
			
			// The separator goes only between entries; the final CRLF pair then ends the last
			// header line and adds the blank line that ends the head.
			if(it.hasNext())
				sb.append("\r\n");
		}
		
		sb.append("\r\n\r\n");
		header = sb.toString();
		
		return header;
	}

	/**
	 * Joins the parameters as key=value pairs with "&", exactly as stored and without encoding.
	 * HashMap order is unspecified, so {a=1, b=2} may give "a=1&b=2" or "b=2&a=1".
	 */
	private String buildQueryString() {
		StringBuilder queryString = new StringBuilder();
		
		Iterator it = _parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			queryString.append((String) entry.getKey()).append("=").append((String) entry.getValue());
			
			if(it.hasNext())
				queryString.append("&");
		}
		
		return queryString.toString();
	}
	
	/**
	 * Reads WWW-Authenticate from the response already received, so it is called after a request
	 * has been answered. The resulting header applies to the next connect on this instance and,
	 * through the cache, to any instance using the same URL.
	 */
	public void digestAuth(String user, String pwd) {
		String realm, nonce, algorithm, qop, internal, external, nc, cnonce, response, auth, uri;

		String d = getResponseHeader("WWW-Authenticate");
		if(d != null) {
			// The added comma lets the lazy value group end at the final pair too. `Digest
			// realm="r", nonce="n",` yields realm→r and nonce→n once the quotes are removed.
			d += ",";
			
			Pattern pt = Pattern.compile("(\\w*?)=(.*?),");
			Matcher m = pt.matcher(d);
			while(m.find()) {
				String k = m.group(1);
				String v = m.group(2);
				
				if(v != null)
					v = v.replaceAll("\"", "");
				
				digest_params.put(normalizeKey(k), v);
			}
		}
		
		uri = _strPath;
		realm = (String)digest_params.get(normalizeKey("realm"));
		
		// A cnonce is created only when none is stored, so it is reused across challenges until
		// clearCaches.
		if(digest_params.get(normalizeKey("cnonce")) == null) {
			cnonce = randomString(16);
			digest_params.put(normalizeKey("cnonce"), cnonce);
		}
		else {
			cnonce = (String)digest_params.get(normalizeKey("cnonce"));
		}
		
		nonce = (String)digest_params.get(normalizeKey("nonce"));

		algorithm = (String)digest_params.get(normalizeKey("algorithm"));
		// The nonce count follows the method: POST sends 00000002 and every other method sends
		// 00000001.
		if("POST".equalsIgnoreCase(_method))
			nc = "00000002";
		else
			nc = "00000001";
		
		qop = (String)digest_params.get(normalizeKey("qop"));
		
		// The response hash is MD5(MD5(user:realm:pwd) : nonce : nc : cnonce : qop :
		// MD5(method:path)), using the same path that is sent as uri.
		internal = md5(user + ":" + realm + ":" + pwd);
		
		external= md5(_method + ":" + _strPath);
		
		response = md5(internal + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + external);
        auth = "Digest username=\"" +user+"\",";
        
        auth += "realm="+"\""+realm+"\""+",";
        auth += "nonce="+"\""+nonce+"\""+",";
        auth += "uri="+"\""+ uri+"\""+",";
        auth += "cnonce="+"\""+cnonce+"\""+",";
        auth += "nc="+nc+",";
        // The header names MD5 when the challenge gave no algorithm.
        auth += "algorithm="+(algorithm==null?"MD5":algorithm)+",";
        auth += "response="+"\""+response+"\""+",";
        auth += "qop="+"\""+qop+"\"";
        
        setHeader("Authorization", auth);
        auth_cache.put(md5(_url), auth);
        
        DebugLog.log("authencate "+ auth);
	}

	private String normalizeKey(String key) {
		return key;
	}
	
	/**
	 * Returns -1 when the header is absent or empty. The lookup is case-sensitive, because keys
	 * are stored exactly as the server sent them; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getContentLength() {
		try {
			parseResponseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String d = (String)_rspHeaders.get("Content-Length");
		if(d != null && !"".equals(d))
			return Integer.parseInt((String)_rspHeaders.get("Content-Length"));
		else
			return -1;
	}
	
	/**
	 * Returns null before connect, because parseResponseHeader does nothing while _in is null, and
	 * also when the name does not match the case the server used.
	 */
	public String getResponseHeader(String name) {
		try {
			parseResponseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return (String)_rspHeaders.get(name);
	}
	
	public void setMethod(String method) {
		_method = method;
	}
	
	/**
	 * An existing header, matched case-insensitively, is updated in place and keeps its position;
	 * a new name is appended at the end.
	 */
	public void setHeader(String name, String value) {
		for(int i = 0; i < _listHeaders.size(); i++) {
			Header h = (Header)_listHeaders.get(i);
			if(h.matchesName(name)) {
				h.setValue(value);
				return;
			}
		}
		Header h = new Header(name, value);
		_listHeaders.add(h);
	}

	/**
	 * A malformed URL prints a stack trace and leaves the earlier fields unchanged. connect()
	 * parses _url again in any case.
	 */
	public void setUrl(String url) {
		try {
			URL aURL = new URL(url);
			_url = url;
			_strAddress = aURL.getHost();
			_strPath = aURL.getFile();
			_nPort = aURL.getPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addParam(String key, String value) {
		_parameters.put(key, value);
	}
	
	/**
	 * Needs a prior connect, since _socket is null until then.
	 */
	public InputStream getInputStream() throws IOException {
		return _socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	public String	getHeader(String name)
	{
		for (int i = 0; i < _listHeaders.size(); i++) {
			Header header = (Header) _listHeaders.get(i);
			if(header.matchesName(name))
				return header.getValue();
		}
		
		return null;
	}

	/**
	 * Stays -1 until a status line with at least three space-separated tokens has been parsed.
	 */
	public int getStatusCode() {
		try {
			parseResponseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return _codeStatus;
	}

	/**
	 * reset() runs first, so an upload loop stops and the next connection's head gets parsed
	 * again.
	 */
	public void close() {
		reset();
		try {
			if(_in != null)
				_in.close();
			if(_out != null)
				_out.close();
			if(_socket != null)
				_socket.close();
		} catch (IOException e) {
			DebugLog.log("error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void connect() throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		connectTo(_url);
	}
	
	public void connectTo(String url) throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		// Content-Type and Content-Length are settled before buildRequestHeader, because the head
		// is written once, before any body bytes.
		URL aURL = new URL(url);
		
		_url = url;
		_strAddress = aURL.getHost();
		_strPath = aURL.getFile();
		_nPort = aURL.getPort();
		
		String scheme = aURL.getProtocol();
		if (scheme.equalsIgnoreCase("http"))
			_scheme = SCHEME_HTTP;
		else if (scheme.equalsIgnoreCase("https"))
			_scheme = SCHEME_HTTPS;

		if (_nPort == -1) {	
			if (_scheme == SCHEME_HTTP)
				_nPort = 80;
			else if (_scheme == SCHEME_HTTPS)
				_nPort = 443;
		}

		if (_strPath == null || _strPath.length() == 0) {
			_strPath = "/";
		}

		long nBodyLen = 0;

		// With a file, the length depends on the subtype; any other subtype leaves it at 0, so no
		// Content-Length is set. Without a file, parameters become an urlencoded body only when
		// the caller set no Content-Type.
		if (_method.equalsIgnoreCase("POST")) {
			if(_strFilePath != null) {
				setHeader("Content-Type", _subtype + "; charset=utf-8; boundary=" + boundary);
				if(_subtype.equalsIgnoreCase("multipart/form-data")) {
					nBodyLen = formDataLength();
					DebugLog.log("_subtype = form_data " + nBodyLen);
				}
				else if(_subtype.equalsIgnoreCase("multipart/related")) {
					nBodyLen = multipartLength();
				}
				
				if(nBodyLen > 0)
					setHeader("Content-Length", Long.toString(nBodyLen));
			}
			else {
				if (getHeader("Content-Type") == null) {
					String s = buildQueryString();
					if (s != null && s.length() > 0) {
						nBodyLen = s.getBytes("utf-8").length;
						setContentLength(nBodyLen);
					}
	
					setHeader("Content-Type", "application/x-www-form-urlencoded");
				}
			}
		}
		
		// Plain HTTP uses a channel-backed socket unless _use_channel is set; HTTPS always uses an
		// SSLSocket.
		if(!_use_channel && _scheme == SCHEME_HTTP) {
			SocketChannel schan = SocketChannel.open();
	        schan.configureBlocking(true);
	        _socket = schan.socket();
	        InetSocketAddress addr = new InetSocketAddress(_strAddress, _nPort);
	        _socket.connect(addr, _connTimeout);
		}
		else if (_scheme == SCHEME_HTTP) {
			_socket = new Socket();
			InetSocketAddress addr = new InetSocketAddress(_strAddress, _nPort);
			_socket.connect(addr, _connTimeout);
		} else if (_scheme == SCHEME_HTTPS) {
			SSLContext sc = SSLContext.getInstance("TLS");
			
			// Initialize with the platform's default trust managers
			sc.init(null, null, new SecureRandom());

			DebugLog.log("Host: " + _strAddress + " Port: " + _nPort);
			SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory().createSocket();
			SSLParameters sslParams = sslSocket.getSSLParameters();
			// Makes the handshake check the host name against the server certificate.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParams);
			_socket = sslSocket;
			InetSocketAddress addr = new InetSocketAddress(_strAddress, _nPort);
			_socket.connect(addr, _connTimeout);
		}

		// A value of 0 or less leaves the socket's existing timeout in place.
		if(_readTimeout > 0)
			_socket.setSoTimeout(_readTimeout);
		// Set after the socket is open, so Host carries the host of the URL just connected,
		// without the port.
		setHeader("Host", _strAddress);

		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();
	
		String header = buildRequestHeader();
		DebugLog.log("header-HttpEngine:" + header);
		if (header != null)
			_out.write(header.getBytes("utf-8"));
		
		// An urlencoded body is written only when Content-Type equals that type, ignoring case.
		// For any other Content-Type nothing is written here, and the caller can write through
		// getOutputStream.
		if (_method.equalsIgnoreCase("POST")) {
			if(_strFilePath != null) {
				if(_subtype.equalsIgnoreCase("multipart/form-data"))
					writeMultipartForm();
				else
					writeMultipartRelated();
			}
			else {
				String header_ct = getHeader("Content-Type");
				if (header_ct != null 
						&& header_ct.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					String query = buildQueryString();
					DebugLog.log("postBody-HttpEngine:" + query);
					_out.write(query.getBytes("utf-8"));
					_out.flush();
				}
			}
		}
	}
	
	/**
	 * Returns null unless the socket came from a SocketChannel.
	 */
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}
	
	/**
	 * Builds the part head, for example: --boundary CRLF, Content-Disposition: form-data;
	 * name="file"; filename="path" CRLF, Content-Type: video/mp4, then a blank line.
	 */
	private String buildFilePartHead()
	{
		String strReturn, header, strPath, type;
		
		header = "--" + boundary + "\r\n";
		strPath = "filename=\"" + _strFilePath + "\"" + "\r\n";
		type = "Content-Type: " + _contentType;

		strReturn = header;
		strReturn += "Content-Disposition: form-data; name=\"file\"; " + strPath;
		strReturn += type;
		
		strReturn += "\r\n\r\n";
		return	strReturn;
	}

	private String closingBoundary() {
		return "--" + boundary + "--" + "\r\n";
	}
	
	/**
	 * Each field becomes its own part: separator, disposition line, blank line, value, CRLF.
	 * HashMap order decides the part order.
	 */
	private String buildFormFields() {
		String strReturn = "";
		Set es = _formFields.entrySet();
	    Iterator it = es.iterator();
	    
	    while (it.hasNext()) {
	    	Map.Entry entry = (Map.Entry) it.next();
	      	
	      	String strKey = (String) entry.getKey();
	      	String strValue = (String) entry.getValue();

			strReturn += "--" + boundary + "\r\n";
			strReturn += "Content-Disposition: form-data; name=\"" + strKey + "\"";
			strReturn += "\r\n\r\n";
			strReturn += strValue;
			strReturn += "\r\n";
	    }
	    
	    return strReturn;
	}
	

    private void parseResponseHeader() throws IOException {
		DebugLog.log("start parseHeader");
    	// Does nothing before connect or after the first parse, so the getters can call it freely.
    	if(_fetching || _in == null) {
    		DebugLog.log("_readheader || _in == null call return");
    		return; 
    	}
    	
    	StringBuilder stringConnection = new StringBuilder();
		DataInputStream input;
		String inputLine;
		
    	DebugLog.log("Start DataInputStream");
		input = new DataInputStream(_in);
		DebugLog.log("End DataInputStream");
		// Reads lines up to and including the blank line, or until 8 KB are collected
		do {
			inputLine  = input.readLine();
			
			if(inputLine == null)
				break;
			stringConnection.append(inputLine + "\r\n");
		} while (stringConnection.length() < 8192 && !"".equals(inputLine));
		
		_strRspRawHeader = stringConnection.toString();
        DebugLog.log("rspRawHeader-HttpEngine:" + _strRspRawHeader);
		
		String []header = _strRspRawHeader.split("\r\n");
		// For "HTTP/1.1 404 Not Found" the code is 404 and the text is "Not", since only the third
		// token is kept. _fetching is set even when the status line is malformed, so the head is
		// never read twice.
		String []state = header[0].split(" ");
		
		_fetching = true;
		if(state != null && state.length >= 3) {
			_codeStatus = Integer.parseInt(state[1]);
			_strStatusText = state[2];
			
			for(int i = 1; i < header.length; i++) {
				// Only lines that split into exactly two pieces on ": " are kept, and a later
				// header with the same name overwrites an earlier one.
				String []str = header[i].split(": ");
				if(str.length != 2)
					continue;
				
				_rspHeaders.put(str[0], str[1]);
			}
		}
       
	}

    
    /**
     * Writes the field parts and the file head, copies the file in 4 KB chunks flushed one by one,
     * then writes CRLF and the closing boundary. An IOException while reading the file is printed,
     * and the closing boundary is still sent.
     */
    private void writeMultipartForm() throws IOException {
    	String strPart, strHead, strEnd;
    	
    	long nLen = 0;
    	String header_len = getHeader("Content-Length");
    	if(header_len != null)
    		nLen = Long.parseLong(header_len);

        strPart = buildFormFields();
        strHead = buildFilePartHead();
        strEnd = closingBoundary();
        
        _out.write(strPart.getBytes("utf-8"));
        _out.write(strHead.getBytes("utf-8"));
        
        DebugLog.log("strPart-HttpEngine:" + strPart);
        DebugLog.log("strHead-HttpEngine:" + strHead);

		int BS4K = 1024 * 4;
        try {
			int bytesRead;
			RandomAccessFile file = new RandomAccessFile(_strFilePath, "r");
			byte[] buf = new byte[BS4K];
	        
	        _uploading = true;
			while(true) {
				bytesRead = file.read(buf, 0, BS4K);
				if(bytesRead == -1)
					break;
				_out.write(buf, 0, bytesRead);
				_out.flush();
				if(!_uploading)
					break;
			} 
			file.close();
			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		_out.write(strEnd.getBytes("utf-8"));
		_out.flush();

        DebugLog.log("strEnd-HttpEngine:" + strEnd);
	}
    
    /**
     * Raw entries are written exactly as given after each separator, so any part headers and line
     * ends come from the entries themselves. The file part always declares video/mp4, whatever
     * _contentType holds.
     */
    private void writeMultipartRelated() throws IOException {
    	long		nLen = 0;
    	String header_len = getHeader("Content-Length");
    	if(header_len != null)
    		nLen = Long.parseLong(header_len);

    	Iterator it = _listRaw.iterator();
		String sep = "--" + boundary + "\r\n";
        while (it.hasNext()) {
        	byte []buf = (byte [])it.next();
    		_out.write(sep.getBytes("utf-8"));
    		_out.write(buf);
    		
    		DebugLog.log("sep-HttpEngine:" + sep);
    		DebugLog.log("buf-HttpEngine:" + new String(buf));
        	nLen += buf.length;
        }

		int BS4K = 1024 * 4;
        try {
			int bytesRead;
			RandomAccessFile file = new RandomAccessFile(_strFilePath, "r");
			byte[] buf = new byte[BS4K];
			
			_out.write(sep.getBytes("utf-8"));
			_out.write("Content-Type: video/mp4\r\n".getBytes("utf-8"));
			_out.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("utf-8"));
			_out.flush();
			
			DebugLog.log("sep-HttpEngine:" + sep);
			DebugLog.log("Content-Type: video/mp4\r\n");
			DebugLog.log("Content-Transfer-Encoding: binary\r\n\r\n");
			
			_uploading = true;
			while(true) {
				bytesRead = file.read(buf, 0, BS4K);
				if(bytesRead == -1)
					break;
				_out.write(buf, 0, bytesRead);
				_out.flush();
				
				DebugLog.log("data-HttpEngine:" + new String(buf, 0, bytesRead));
				if(!_uploading)
					break;
			} 
			file.close();
			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		DebugLog.log("string part end-HttpEngine:" + closingBoundary());
		_out.write(closingBoundary().getBytes());
		_out.flush();
	}
    
    
    /**
     * Decodes each chunk with the platform charset. It stops once the text reaches Content-Length
     * characters, or at end of stream when no length was sent; a read timeout throws
     * SocketTimeoutException.
     */
    public String readResponseBody() throws IOException {
    	InputStream in = getInputStream();
    	int n, nContLength;
		StringBuilder strBody = new StringBuilder();

		parseResponseHeader();
		
    	nContLength = getContentLength();
    	byte []buf = new byte[1024*4];
    	while(true) {
    		n = in.read(buf);
    		
    		if(n > 0) {
    			strBody.append(new String(buf, 0, n));
    			
    			if(nContLength != -1 && strBody.length() >= nContLength)
    				break;
    		}
    		else 
    			break;
    	}
    	
    	return strBody.toString();
	}

    /**
     * Re-arms parseResponseHeader for the next response and makes a running upload loop stop.
     */
    public void reset() {
    	_uploading = false;
		_fetching = false;
    }

	/**
	 * Only takes effect at the next connect, where it is applied to the new socket.
	 */
	public void setReadTimeout(int readTimeout) {
		_readTimeout = readTimeout;
	}

	/** Lower-case hex MD5 of the text (digest authentication). */
	static String md5(String text) {
		try {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Each byte is masked to 0..255 and printed as two hex digits, so the 16 digest bytes
			// give 32 characters.
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A client nonce of the given length (hex digits). */
	static String randomString(int length) {
		StringBuilder sb = new StringBuilder();
		// Each loop adds one hex digit from 0 to f, so the result has exactly the requested
		// length.
		SecureRandom random = new SecureRandom();
		while (sb.length() < length) sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}
}
