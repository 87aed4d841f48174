/*
 * Downloads one or more files over HTTP on an AsyncTask worker thread, writing each to a temporary
 * file beside the target path and renaming it only after a complete, uncancelled copy. The
 * AsyncTask lifecycle callbacks forward to the optional DownloadListner: onStart before the work,
 * onProgress from published byte counts, onFinish afterwards, onCancelled on cancellation, and
 * onFailed for non-200 responses or write errors. An HTTP client is obtained from HttpClientHelper
 * only when a device has been set, so setDevice, setDonwloadListener and setMultiUrlSupport must
 * be called before execute. The connection manager is shut down after each download attempt.
 */
package com.drarano.mydlinkbase.util;

import android.os.AsyncTask;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask extends AsyncTask<String, Integer, Integer>
{
    private final static String TAG = "DownloadTask";
    
    /**
     * Suffix added to mFilePath for the in-progress file; the file is renamed to mFilePath only
     * after writeStream2File succeeds.
     */
    private final static String DOWNLOADING_FILE_NAME_EXTENSION = ".dlink";
    
    private AdvancedDevice mDevice = null;
    
    private String mDownloadPath = null;
    
    private String mFilePath = null;
    
    private DownloadListner mListner = null;
    
    /**
     * Content-Length of the latest 200 response; it is the denominator of every progress update.
     */
    private long mFileLength = 0;
    
    private int mPostion = -1;
    
    /**
     * When true, doInBackground downloads the URLs passed to execute instead of mDownloadPath.
     */
    private boolean mMultiUrlSupport = false;

    /**
     * onProgress receives a fraction of received over total bytes; onFailed receives the HTTP
     * status code, or -1 when writing the stream throws.
     */
    public interface DownloadListner
    {
        void onStart();
        void onCancelled();
        void onProgress(float progress);
        void onFinish();
        void onFailed(int responseCode);
    }
    
    public DownloadTask(String downloadPath, String filePath)
    {
        mDownloadPath = downloadPath;
        mFilePath = filePath;
    }

    public void setDevice(AdvancedDevice device){
    	mDevice = device;
    }
    
    public void setDonwloadListener(DownloadListner listner)
    {
        mListner = listner;
    }
    
    /**
     * AsyncTask calls this on the UI thread instead of onPostExecute once the task has been
     * cancelled.
     */
    @Override
    protected void onCancelled()
    { 
        Loger.d(TAG, "onCancelled is called");
        super.onCancelled();
        if(mListner != null)
        {
            mListner.onCancelled();
        }
    }
    
    @Override
    protected void onPreExecute()
    { 
        Loger.d(TAG, "onPreExecute is called");
        super.onPreExecute();
        if(mListner != null)
        {
            mListner.onStart();
        }
    }
    
    /**
     * onFinish fires whether or not the download succeeded; failures are reported separately
     * through onFailed, and the result is always null.
     */
    @Override
    protected void onPostExecute(Integer result)
    { 
        Loger.d(TAG, "onPostExecute is called");
        super.onPostExecute(result);
        if(mListner != null)
        {
            mListner.onFinish();
        }
    }
    
    /**
     * values[0] is bytes received and values[1] the Content-Length; for example, 512000 of 1024000
     * gives 0.5. Float division means a zero total yields Infinity or NaN rather than an
     * exception.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        if(mListner != null)
        {
            mListner.onProgress(((float)values[0])/values[1]);
        }
    }
    
    /**
     * In multi-URL mode the loop covers every parameter except the last; for example, three URLs
     * download only params[0] and params[1], all to the same mFilePath. It calls onFinish from the
     * worker thread after each one, and onPostExecute then calls it once more.
     */
    @Override
    protected Integer doInBackground(String... params)
    {
        Loger.d(TAG, "doInBackground is called");
        if(mMultiUrlSupport){
            for(int i = 0; i < params.length - 1; i++){
            	download(params[i]);
            	if(mListner!=null){
            		mListner.onFinish();
            	}
            }
            }else{
            	download(mDownloadPath);
            }
            return null;
        }
    
    /**
     * Downloads to a temporary file and renames it to the target path once the whole stream was written.
     * 
     * @param downloadPath
     */
    private void download(String downloadPath)
    {
        // Without a device the client stays null: the request is built but never executed, and the
        // listener receives no failure.
        HttpClient client = null;
        if(mDevice != null) client = HttpClientHelper.getHttpClient(mDevice);          
            HttpGet request = null;
        	try
            {
    			request = new HttpGet(downloadPath);
    			if(client != null)
    			{
    			HttpResponse response = client.execute(request);
    			int resCode = response.getStatusLine().getStatusCode();
                Loger.d(TAG, "the response code is "+resCode);
              if(200 == resCode)
    			{
                  // Takes the first Content-Length header. If the header is absent, indexing the
                  // empty array throws; the catch below handles it, so nothing is written and
                  // onFailed is not called.
                  mFileLength = Long.parseLong(response.getHeaders("Content-Length")[0].getValue());
    				InputStream is = null;
    				HttpEntity entity = response.getEntity();
    				if (entity != null)
    				{
    					is = entity.getContent();
    					File tmpFile = new File(mFilePath + DOWNLOADING_FILE_NAME_EXTENSION);
    					File parent = tmpFile.getParentFile();
    					// A missing parent directory is created. Otherwise an absent temporary
    					// file is created. In either case the FileOutputStream in writeStream2File
    					// creates the file if it does not exist.
    					if(!parent.exists())
    					{
    						if(parent.mkdirs() && !tmpFile.exists())
    						{	
    							parent.createNewFile();
    						}
    					}else{
    						if(!tmpFile.exists())
    						{
    							tmpFile.createNewFile();
    						}
    					}
    					if(writeStream2File(is, tmpFile))
    					{
    						// Renaming only after a successful write keeps a partial or cancelled
    						// download under the temporary name.
    						tmpFile.renameTo(new File(mFilePath));
    					}
    					
    				}
    			}else{
    				// Any status other than 200, such as 404, is passed to the listener unchanged.
    				if(mListner != null)
    				{
    					mListner.onFailed(resCode);
    				}
    			}
    			}

    		}catch(Exception e)
    		{
    		    // Exceptions from executing the request, parsing the header or creating files are
    		    // only printed; the listener is not told.
    		    e.printStackTrace();
    		}finally{
    			// Runs whether or not the request succeeded, so each client's connections are
    			// released.
    			if(client != null)client.getConnectionManager().shutdown();
    		}
        
    }
    
    /**
     * Copies the stream in 1024-byte chunks and publishes progress after each chunk. It returns
     * true only if the stream ended without cancellation or an exception. Null arguments return
     * false at once, and both streams are closed in finally.
     */
    private boolean writeStream2File(InputStream is, File file)
    {
        FileOutputStream fos = null;
        boolean isSuccess = false;
        if((null == is) || (null == file))
        {
            return isSuccess;
        }
        
        try
        {
            
            int packageLength = 1024;
            byte[] buffer = new byte[packageLength];
            int totalReceivedLength = 0;
            fos = new FileOutputStream(file);
            while(true)
            {
              int recvCount = is.read(buffer);
                                
              // Cancellation is checked after every read, so cancel() stops the copy within one
              // chunk and leaves the temporary file unrenamed.
              if(-1 == recvCount || isCancelled()) break;
                
              fos.write(buffer, 0, recvCount);
              totalReceivedLength += recvCount;
              
              // The pair (received, total) becomes a fraction in onProgressUpdate; for example,
              // (2048, 10240) reports 0.2.
              publishProgress(totalReceivedLength, (int)mFileLength);
            }
            
            fos.flush();  
            
            if(! isCancelled())
            {
                isSuccess = true;
            }
        }
        catch (Exception e)
        {
            if(mListner != null)
            {
                // Write failures reach the listener as -1 so they can be told apart from HTTP
                // status codes.
                mListner.onFailed(-1);
            }
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(is != null)
                {
                    is.close();
                }
                
                if(fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
                
        return isSuccess;
    }  
    
    public void setPostion(int postion) {
		this.mPostion = postion;
	}

	public int getPostion() {
		return mPostion;
	}

    public void setMultiUrlSupport(boolean MultiSupport) {
        mMultiUrlSupport = MultiSupport;
    }
}
