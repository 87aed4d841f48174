/*
 * Singleton that refreshes the device mapping table and hands it to
 * ParameterizedSupportDeviceHelper. genPsdInstance runs the whole sequence: it fetches a remote
 * checksum, compares it with the first line of the local checksum file, downloads the checksum and
 * JSON table when they differ or either file is missing, then parses the table. updateLocalTable
 * can be called alone to reparse without using the network. A local JSON file is used when it
 * parses; otherwise the copy bundled in assets is used.
 */
package com.drarano.mydlinkbase.parameterized;

import android.content.Context;
import android.os.Environment;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.controller.BaseController;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PsdController extends BaseController {
	/**
	 * Created lazily by newInstance; the synchronized method ensures concurrent first calls share
	 * one object.
	 */
	private static PsdController mInstance = null;
	
	public static boolean genPsdInstance(Context context)
	{
        // The result is true whenever some JSON text reached the parser, even if the network check
        // or download failed.
        return PsdController.newInstance().updateMappingTable(context);
	}
	
    public static synchronized PsdController newInstance() {
        if (mInstance == null) {
        	mInstance = new PsdController();
        }
        return mInstance;
    }
	
	private PsdController(){
		super();
	}	
	
	private boolean updateMappingTable(Context context) {
		String crcUrl = "http://config-cdn.example/342/cfg_devices_aOS.crc";
		String mappingTableUrl = "http://config-cdn.example/342/cfg_devices_aOS.json";
		String crcPath = "cfg_devices_aOS.crc";
		String mappingTablePath = "cfg_devices_aOS.json";
		boolean needUpdate = false;
		String crc;
		
		try {
			Loger.v("requesting " + crcUrl);
			DefaultHttpClient mCilent = HttpClientHelper.getClient(crcUrl);
			HttpUriRequest request = new HttpGet (crcUrl);
			// Five-second connect and read timeouts limit how long the network check can block.
			HttpConnectionParams.setConnectionTimeout(mCilent.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(mCilent.getParams(), 5000);
			// If this throws, needUpdate stays false and downloads are skipped, but the table is
			// still loaded from local data at the end.
			crc = HttpClientHelper.getString(mCilent, request, "UTF-8");
            
			//check CRC
			File check = new File(getFilesDirectory(context), crcPath);
			if(check.exists()){
				BufferedReader reader = new BufferedReader(new FileReader(check));
				String line = reader.readLine();

				if(line != null)
				{
					Loger.v("crc = " + crc);
					Loger.v("line = " + line);
					
					Loger.v("needUpdate? line.equals(crc) = " + line.trim().equals(crc.trim()));
					
					// Both sides are trimmed, so surrounding whitespace does not trigger a
					// download.
					if(!line.trim().equals(crc.trim()))
					{
						needUpdate = true;
					}
				}
				else
				{
					// An empty checksum file counts as out of date.
					needUpdate = true;
				}

				reader.close();
			}
			else
				needUpdate = true;
			
			// Check even the resource is existing
			File resourceFile = new File(getFilesDirectory(context), mappingTablePath);
			// A missing table forces a download even when the checksums match.
			if(!resourceFile.exists())
			{
				needUpdate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (needUpdate)
			Loger.v("need update");
		else
			Loger.v("no need to update");
		
		//update
		if (needUpdate) {
			downloadUrlToFile(crcUrl, crcPath, context);
			downloadUrlToFile(mappingTableUrl, mappingTablePath, context);
		}

		// Runs whether or not anything was downloaded, so existing local data is always reloaded.
		return updateLocalTable(context);
	}
	
	public boolean updateLocalTable(Context context)
	{
        boolean isParsed = false;
        String jsonString = null;
        String mappingTablePath = "cfg_devices_aOS.json";
        // Check if json file is outside	
        File jsonFile = new File(getFilesDirectory(context), mappingTablePath);
        if (jsonFile.exists()) {
            try {
                StringBuilder s = new StringBuilder();
                // try to read json file outside assets resource.
                BufferedReader reader = new BufferedReader(new FileReader(jsonFile));
                String temp = System.getProperty("line.seperator");
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    // Lines are appended with no separator between them; JSON accepts this between
                    // tokens.
                    s.append(line);
                }
                jsonString = s.toString();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //try to parse it
            try {
                // Parsing here only checks that the text is valid JSON; the object is discarded,
                // and the helper parses the string again.
                JSONObject jo = new JSONObject(jsonString);             
            } catch (JSONException e) {
            	Loger.v("Using cfg_devices.json in resource");
            	try {
            		// An unparsable local file is replaced by the bundled asset text.
            		jsonString = DlinkUtils.getStringFromAsset("cfg_devices_aOS.json", context);
            	} catch (IOException ioe) {
            		Loger.d("Read file cfg_devices.json in assets failed.");
            		ioe.printStackTrace();
            	}
            }	
        }
        else {
        	Loger.v("Using cfg_devices.json in resource");
        	try {
        		jsonString = DlinkUtils.getStringFromAsset("cfg_devices_aOS.json", context);
        	} catch (IOException ioe) {
        		Loger.d("Read file cfg_devices.json in assets failed.");
        		ioe.printStackTrace();
        	}
        }
        // True means text was handed to the parser, not that the parser accepted it.
        if(jsonString != null)
        {
            Loger.d("Json file existed and be parsed for PSD");
	    	new ParameterizedSupportDeviceHelper().parseDeviceMappingJsonString(context, jsonString, true);
	    	
	    	isParsed = true;
        }
        
        return isParsed;
	}
	
	private File getFilesDirectory(Context context) {
		// For a package named "com.x", this resolves to <external
		// storage>/Android/data/com.x/files/.
		return new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/files/");
	}
	
	/**
	 * Creates missing parent directories, then copies the response body into the file in 1 KB
	 * chunks, replacing any earlier file. Errors are printed and swallowed, so callers cannot tell
	 * whether the download succeeded.
	 */
	private void downloadUrlToFile(String url, String filename, Context context) {
		try {
			File file = new File(getFilesDirectory(context), filename);
			File parent = file.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			
			// Get http client
			DefaultHttpClient mClient = HttpClientHelper.getClient(url);
			HttpUriRequest request = new HttpGet (url);
			InputStream is = HttpClientHelper.getStream(mClient, request);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
