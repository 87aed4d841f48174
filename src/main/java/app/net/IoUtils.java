package app.net;

import java.io.IOException;
import java.io.InputStream;

public abstract class IoUtils
{
    /**
     * Returns the url with the first host label cut off. ex. from host.example.co.kr to http://example.co.kr
     * @param cutfromurl
     * @return http url string
     */
	public static String toHttpUrl(String cutfromurl){
		cutfromurl = cutfromurl.toLowerCase();
		if( cutfromurl != null){
			String [] sArray = cutfromurl.split("\\.", 2);
			if( sArray.length == 2){
				return "http://" + sArray[1].replace("/", "");
			}
		}
		return "";
	}
      
    /**
     * Wrapper of readFullyAt with offset parameter fixed with 0.
     *
     * @param is 
     * @param buf to be filled with the stream data
     * @return total bytes read. Unlike readFully, which may throw EOFException, this method 
     *              will just return -1 if EOF is hit.
     * @throws IOException
     */
    public static int readFully(InputStream is, byte[] buf) throws IOException
    {
        return readFullyAt(is, buf, 0, buf.length);
    }
    
    
    /**
     * Attempts to read n bytes of data successively into a byte buffer starting at an offset position.
     * @param is
     * @param buf to be filled with the stream data
     * @param offset index in buf of starting position to receive n bytes
     * @param length to be read from the stream.
     * @return total bytes read. Unlike readFully, which may throw EOFException, this method 
     *              will just return -1 if EOF is hit.
     * @throws IOException
     */
    public static int readFullyAt(InputStream is, byte[] buf, int offset, int length) throws IOException
    {
        if(is == null || buf == null)
        {
            throw new IOException("stream or buffer is null!!!");
        }

        int n = 0;
        while(n < length)
        {
            int count = is.read(buf, offset + n, length - n);
            if (count < 0)
            {
                return -1;
            }
            n += count;
        }
        return n;
    }
}
