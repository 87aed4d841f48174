/*
 * Lists the connected devices on a list view when the page is created. It reads each DHCP client's
 * host name, IP address and MAC from the RouterSettings singleton into one text row per client.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.entity.RouterSettings.DhcpClientFields;

import java.util.ArrayList;
import java.util.List;

/** The router's connected devices (its DHCP clients): host name, IP and MAC of each. */
public class RouterConnectedDeviceNewPage extends PageView {

	public RouterConnectedDeviceNewPage(Context context) {
		super(context);
	}

	@Override
	public void onCreate() {
		// The singleton is read once here, so later changes to the settings do not reach the list.
		RouterSettings settings = RouterSettings.Instance();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < settings.getDhcpclientNumber(); i++) {
			rows.add(settings.getDhcpclientField(DhcpClientFields.HOST_NAME, i) + "\n"
					+ settings.getDhcpclientField(DhcpClientFields.IP_ADDRESS, i) + "  "
					+ settings.getDhcpclientField(DhcpClientFields.MAC, i));
		}
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
		// Each call to onCreate adds another list view.
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
