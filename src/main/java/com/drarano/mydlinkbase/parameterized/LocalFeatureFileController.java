/*
 * Keeps a locally stored model mapping file in step with a remote copy. It fetches a checksum
 * string over HTTP and compares it with the first line of a locally saved checksum file. When they
 * differ, or when either local file is missing, it downloads both files again through the
 * inherited downloadUrlToFile. useYmlOutOfAssets tells callers whether a local mapping file
 * exists, so they can read it instead of the one bundled in assets.
 */
package com.drarano.mydlinkbase.parameterized;

import android.content.Context;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.util.Loger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class LocalFeatureFileController extends ConfigurationFileBaseController {

	public LocalFeatureFileController() {
		super();
	}

	public void updateLocalFeatureFile(Context context) {
		String crcUrl = "http://config-cdn.example/HW/model.crc";
		String mappingTableUrl = "http://config-cdn.example/HW/model.yml";
		String crcPath = "model.crc";
		String mappingTablePath = "model.yml";

		boolean needUpdate = false;
		String crc;

		try {
			Loger.v("requesting " + crcUrl);
			DefaultHttpClient mClient = HttpClientHelper.getClient(crcUrl);
			// Three-second connect and read timeouts keep an unreachable server from stalling the
			// check for long.
			HttpConnectionParams.setConnectionTimeout(mClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(mClient.getParams(), 3000);
			HttpUriRequest request = new HttpGet(crcUrl);
			// If this fetch throws, the catch leaves needUpdate false, so nothing is downloaded
			// even when local files are absent.
			crc = HttpClientHelper.getString(mClient, request, "UTF-8");

			// check CRC
			File check = new File(getFilesDirectory(context), crcPath);
			if (check.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(check));
				String line = reader.readLine();
				
				if(line != null)
				{
					Loger.v("crc = " + crc);
					Loger.v("line = " + line);
					
					Loger.v("needUpdate? line.equals(crc) = " + line.trim().equals(crc.trim()));
					
					// Both sides are trimmed, so a trailing newline or space on either one does
					// not force a download.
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
			} else
				needUpdate = true;

			// Check even the resource is existing
			File resourceFile = new File(getFilesDirectory(context), mappingTablePath);
			// A missing mapping file forces a download even when the checksums match.
			if(!resourceFile.exists())
			{
				needUpdate = true;
			}			
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}

		if (needUpdate)
			Loger.v("need update");
		else
			Loger.v("no need to update");

		// update CRC and model files
		if (needUpdate) {
			// Both files are fetched together, so the stored checksum describes the mapping file
			// beside it.
			downloadUrlToFile(crcUrl, crcPath, context);
			downloadUrlToFile(mappingTableUrl, mappingTablePath, context);	
		}
	}
	
	public boolean useYmlOutOfAssets(Context context)
	{
		String mappingTablePath = "model.yml";
		boolean usingExternalYml = false;
		// Check if yml file is outside resource folder
		File binary = new File(getFilesDirectory(context), mappingTablePath);
		    
		if (binary.exists()) {
			Loger.v("Using " + mappingTablePath + " outside assets resource");
			usingExternalYml = true;
		} else {
			Loger.v("Using " + mappingTablePath + " in assets resource");
			usingExternalYml = false;
		}
			
		return usingExternalYml;
	}
}
