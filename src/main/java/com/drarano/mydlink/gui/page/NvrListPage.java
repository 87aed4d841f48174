/*
 * Lists the cameras of the current NVR connection held by the NvrController singleton, including
 * offline ones. Tapping an online camera makes it the current camera, stores its index among the
 * online cameras, and opens NvrLivePage. Destroying the page closes the NVR connection, and Back
 * stops the page.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.NvrcamAdapter;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class NvrListPage extends PageView implements AdapterView.OnItemClickListener {

	private ListView mLstviewCameras;
	/**
	 * Full camera list in display order; adapter positions index into it directly.
	 */
	private List<AdvancedDevice> mNvrList ;
	private AdvancedDevice mDevice;
    /**
     * Online cameras only, in the same order as mNvrList; it turns a list position into an index
     * among online cameras.
     */
    private List<AdvancedDevice> onlineNvrList ;

	public NvrListPage(Context context) {
		super(context);
		initView(getContext());
	}

	public NvrListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(getContext());
	}

	public NvrListPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(getContext());
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the NVR connection before the superclass teardown.
        NvrController.getInstance().stopConnection();
        super.onDestroy();
    }

	/**
	 * Description: Init the view
	 */
	private void initView(Context c) {
		LayoutInflater inflater = LayoutInflater.from(c);
		View view = inflater.inflate(R.layout.nvrlistview, null);
		LinearLayout.LayoutParams pp;
		pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, pp);
		
		// Looked up on the page itself, which works because the inflated view was already added.
		mLstviewCameras = (ListView) findViewById(R.id.lstCameras);
		mLstviewCameras.setOnItemClickListener(this);

		mNvrList = NvrController.getInstance().getNvrControlConnection().getNvrCameraList();
        onlineNvrList = new ArrayList<AdvancedDevice>();
        // Example: cameras A online, B offline and C online give an online list of A and C.
        for (int i = 0; i < mNvrList.size(); i++){
            mDevice = mNvrList.get(i);
            if (mDevice.getOnline()) {
                onlineNvrList.add(mNvrList.get(i));
            }
        }
		// The adapter gets the full list, so offline cameras are shown too.
		NvrcamAdapter adapter = new NvrcamAdapter(getContext(), mNvrList);
		mLstviewCameras.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Description: Start the NvrLivePage for the clicked camera if it is online
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDevice = mNvrList.get(position);
        // Taps on offline cameras do nothing.
        if(mDevice != null && mDevice.getOnline()){
            NvrController.getInstance().setCurrentCamera(mDevice);
            // indexOf gives the online index; in the example, tapping C at position 2 stores 1.
            int onlinePosition = onlineNvrList.indexOf(mDevice);
            AppInfo.setCurrentNvrIpcam(onlinePosition);
            startPage(new NvrLivePage(getContext()));
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
        // Back always stops the page and is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	stopPage();
        }
        else {  
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
	}
	
}
