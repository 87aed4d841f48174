/*
 * A Spinner that lists device names. setDevices turns each CloudNvrData.DeviceBinding into a
 * one-key map under "name", and a SimpleAdapter binds that key to the deviceName view. setup runs
 * from the constructor and keeps any existing list and adapter, so calling it again only
 * reattaches the same adapter.
 */
package com.drarano.mydlink.cnvr;

import app.cloud.CloudNvrData;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.res3.LayoutRes;
import res.ViewIds;

public class NvrDeviceView extends Spinner
{
    private Context context;
    private SimpleAdapter adapter;
    private List   items;

    public NvrDeviceView(Context context, AttributeSet attrs) {

        super(context,attrs);

        setup(context);
    }

    public void setup(Context context) {

        this.context = context;

        if(items == null) {

            items = new ArrayList();
        }

        if(adapter == null){

            adapter = new SimpleAdapter(this.context, items, LayoutRes.deviceItem, new String[] {"name"}, new int[] {ViewIds.deviceName});

        }

        adapter.setDropDownViewResource(LayoutRes.deviceDropdownItem);
        this.setAdapter(adapter);

    }

    public void setDevices(List devices) {

        // A null argument leaves the current entries. Otherwise the list the adapter was built on
        // is refilled in place, which is why notifyDataSetChanged is enough to update the spinner.
        if(devices!= null){

            items.clear();

            for (Iterator iter = devices.iterator(); iter.hasNext();) {

                CloudNvrData.DeviceBinding binding = (CloudNvrData.DeviceBinding)iter.next();

                Map map = new HashMap();
                map.put("name", binding.info.getName());
                items.add(map);

            }

            adapter.notifyDataSetChanged();
        }

    }


}
