/*
 * Reassembles an access-point list that arrives in numbered chunks and parses it into one map per
 * access point. Each chunk starts with a header of `;`-separated fields, where `N=` gives the
 * chunk total and `P=` the chunk number, followed by a payload. The constructor takes the first
 * chunk, and each later chunk goes through parseData. Payloads are appended while the chunk
 * numbers rise. Once the last chunk, or a repeated one, arrives, the whole payload is parsed into
 * apList and isComplete turns true.
 */
package app.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApListParser {
	final String TAG="BLEApList";
	boolean complete=false;
	String accumulated="";
	String apData="";
	/**
	 * Holds one `Map<String, String>` per access point, with keys among ssid, mode, channel,
	 * security, encryption and signal.
	 */
	ArrayList apList=new ArrayList();
	/**
	 * Starts at -1 so that the first chunk, even one numbered 0, counts as new.
	 */
	int lastPartIndex=-1;
	
	public ApListParser(String data)
	{
		parseData(data);
	}
	public ArrayList getApList()
	{
		return apList;
	}
	public boolean isComplete()
	{
		return complete;
	}
	/**
	 * Entries are separated by `&` and fields by `,`. Entries that are empty, or that have no
	 * recognised field, add nothing to the list.
	 */
	protected void parseApList(String apdata)
	{
		Log.i(TAG, "parseApList data = "+apdata);
		String[] apInfoArray=apdata.split("&");
		for(int i=0;i<apInfoArray.length;i++)
		{
			String oneapdata=apInfoArray[i];
			if(oneapdata==null || oneapdata.length()==0)
			{
				continue;
			}
			Map<String, String> eachmap=new HashMap<String, String>();
			String[] infoArray=oneapdata.split(",");
			for(int k=0;k<infoArray.length;k++)
			{//L=I=ExampleAP,M=AC,C=11,S=W,E=T,P=66
				String info=infoArray[k];
				// The prefixes are tested in this order and the first match wins, so the ssid
				// prefix is checked before the shorter ones. Unrecognised fields are dropped, and
				// replace strips the prefix wherever it occurs in the field.
				if(info.contains("L=I="))
					eachmap.put("ssid", info.replace("L=I=",""));//L=I=
				else if(info.contains("M="))
					eachmap.put("mode", info.replace("M=",""));
				else if(info.contains("C="))
					eachmap.put("channel", info.replace("C=",""));
				else if(info.contains("S="))
					eachmap.put("security", info.replace("S=",""));
				else if(info.contains("E="))
					eachmap.put("encryption", info.replace("E=",""));
				else if(info.contains("P="))
					eachmap.put("signal", info.replace("P=",""));
			}
			if(eachmap.size()>0)
			{
				apList.add(eachmap);
			}
		}
	}

	public void parseData(String data)
	{
		Log.i(TAG, "parseData data = "+data);
		accumulated=accumulated+data;
		// The header ends at the second `;`. For example, `N=2;P=1;payload` gives the header
		// `N=2;P=1` and the payload `payload`.
		int startIndex=data.indexOf(";");
		int endIndex=data.indexOf(";", startIndex + 1);
		String headerData=data.substring(0, endIndex);
		String tempData=data.substring(endIndex + 1);
		int total=0;
		int part=0;
		String[] headerArray=headerData.split(";");
		for(int i=0;i<headerArray.length;i++)
		{
			String info=headerArray[i];
			if(info.contains("N="))
			{
				// A total of 0 stops the header scan, so part stays 0 and the chunk counts as
				// complete.
				total=Integer.valueOf(info.replace("N=",""));
				if(total==0)
				{
					break;
				}
			}
			else if(info.contains("P="))
			{
				part=Integer.valueOf(info.replace("P=", ""));
			}
		}
		// Tracing `N=2;P=1` then `N=2;P=2`: the first call appends its payload and stays
		// incomplete, and the second appends its payload and triggers parsing.
		if(total==0 || total==part)
		{
			complete=true;
		}
		else
		{
			complete=false;
		}
		// A chunk whose number is not above the last one is treated as a repeat. Its payload is
		// discarded, and whatever has been gathered so far is parsed.
		if(part>lastPartIndex)
		{
			apData=apData+tempData;
			lastPartIndex=part;
		}else
		{
			//ap list duplicate;
			complete=true;
		}
		if(complete==true)
		{
			parseApList(apData);
		}
	}
	
}
