/*
 * Shows the user's bindable cameras as a list and opens live view for a tapped camera. Each resume
 * rebuilds the row maps on a background thread from the camera provider. It then posts to the
 * main-thread handler, which tells the adapter the data changed. Rows map to provider indexes that
 * start at 1, so list position 0 is camera index 1 both when building and when tapping. The header
 * buttons open help or log the user out.
 */
package com.drarano.mydlink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drarano.mydlink.R;
import com.drarano.mydlink.comm.ConnectionManager;
import com.drarano.mydlink.entity.Camera;
import com.drarano.mydlink.entity.CameraProvider;
import com.drarano.mydlink.entity.DlinkApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraListActivity extends Activity {

	private ListView lstCamera;
	private ImageButton ibtnHelp;
	private ImageButton ibtnLogout;
	/**
	 * This is the backing list held by the adapter; bind clears and refills it in place, so the
	 * adapter keeps the same reference.
	 */
	private ArrayList<HashMap<String, Object>> cameraList;
	private SimpleAdapter mAdapter;
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there
	 * even when bind posts from a worker thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mAdapter.notifyDataSetChanged(); 
			System.out.println("NotifyDataSetChanged");
		}
	};
	
	
	private void bind(){
		// Only the map's size is used here. Cameras are fetched by index 1..size, so the
		// provider's indexes must run contiguously from 1.
		Map<Integer, Camera> _cameraList =CameraProvider.Instance().getBindableList();
		
		cameraList.clear();
		
		int lstLength = _cameraList.size();
		for(int j=0; j < lstLength;j++){
			Camera camera = CameraProvider.Instance().getCameraByIndex(j+1);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The model string picks a device icon; any model not listed, including a null one,
			// gets the generic icon.
			if("DCS-1130".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_1130);
			}
			else if("DCS-1130L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_1130l);
			}
			else if("DCS-1100".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_1100);
			}
			else if("DCS-1100L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_1100l);
			}
			else if("DCS-5230L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_5230l);
			}
			else if("DCS-930L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_930l);
			}
			else if("DCS-932L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_932l);
			}
			else if("DCS-940L".equals(camera.get_model())){
				map.put("imgDevice", R.drawable.device_dcs_940l);
			}
			else{
				map.put("imgDevice", R.drawable.device_unknow);
			}
				
			map.put("txtDeviceName", camera.get_device_name());
			map.put("txtDeviceNumber", camera.get_model() + "/" + camera.get_mydlinkno());
			
				// A camera with unknown status gets resource id 0 instead of an online or offline
				// icon, whatever its online flag.
				if(camera.get_online()){
					if(camera.get_isUnknown()){
						map.put("imgStatus", 0);
					}
					else{
						map.put("imgStatus", R.drawable.status_online);
					}
				}else{
					if(camera.get_isUnknown()){
						map.put("imgStatus", 0);
					}
					else{
						map.put("imgStatus", R.drawable.status_offline);
					}
				}
			
			cameraList.add(map);
		}
		
		// The empty message only wakes the handler; its content is not read.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView to affect the inflated views.
		setTheme(R.style.lstitemtheme);
		setContentView(R.layout.cameralistview);
		// initView must run first, because the adapter and listeners below use the views it looks
		// up.
		initView();


		cameraList = new ArrayList<HashMap<String,Object>>();
		
		mAdapter = new SimpleAdapter(this, cameraList, R.layout.cameralistitem, 
				new String[]{"imgDevice", "txtDeviceName", "txtDeviceNumber", "imgStatus"} ,
				new int[]{R.id.imgDevice, R.id.txtDeviceName, R.id.txtDeviceNumber,  R.id.imgStatus  });
		
		lstCamera.setAdapter(mAdapter);
		
		{
			lstCamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int pos, long id) {
					Camera camera = CameraProvider.Instance().getCameraByIndex(pos+1);
					
					// only online cameras with a known status can be opened
					if(camera.get_online() == true && !camera.get_isUnknown()){
						Log.d("onItemClick", ""+camera.get_online());
						int index = pos+1;
						Log.d("onItemClick", "index = " + index);
						ConnectionManager.Instance().setStop_StartThread(false);
						
						// The live activity receives the 1-based provider index under the key
						// "index".
						Intent cameraLiveViewIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("index", index);
						cameraLiveViewIntent.putExtras(bundle);
						cameraLiveViewIntent.setClass(CameraListActivity.this, CameraLiveActivity.class);
						startActivity(cameraLiveViewIntent);
					}else{
						Log.d("onItemClick", "Status is offline or isUnknown");
					}
					
				}
				
			});
		}
		
		setListener();
	}
	
	
	@Override
	protected void onPause(){
		super.onPause();
	}



	@Override
	protected void onResume(){
		super.onResume();

			// A new thread is started on every resume, including the first one after onCreate, so
			// the list is refreshed each time the screen returns.
			new Thread(){
				@Override
				public void run(){
					System.out.println("bind data");
					bind();
				}
			}.start();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	

	private void setListener(){
		ibtnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent helpIntent = new Intent();
				helpIntent.setClass(CameraListActivity.this, HelpActivity.class);
				startActivity(helpIntent);
			}
		});
		
		ibtnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity is finished and the login state is cleared in the same click.
				finish();
				DlinkApp.getInstance().getLogInfo().logOut();
			}
		});
	}
	
	private void initView(){
		lstCamera = (ListView)findViewById(R.id.lstViewCamera);
		lstCamera.setDivider(getResources().getDrawable(R.drawable.list_seprateline));
		ibtnHelp = (ImageButton)findViewById(R.id.ibtnHelp);
		ibtnLogout = (ImageButton)findViewById(R.id.ibtnLogout);
	}
}
