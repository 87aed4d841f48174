/*
 * Holds one command reply as public fields: request, method, headers, stream ends, socket channel
 * and the camera concerned.
 */
package app.rentefen;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class CommandResponse {
	public String request;
	public String method;
	public Map headers;	
	public InputStream input;
	public OutputStream output;
	public SocketChannel channel;
	public CameraInfo device;
}
