/*
 * Stacks four viewers from the component_cam_group layout in a vertical LinearLayout and hands
 * them out by index. Both constructors run the same setup, which inflates the layout into this
 * view and caches the four children by id.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;

public class MyDlinkCamGroup extends LinearLayout	{

	public static final int NUMBER_OF_CAM	= 4;
	
	MyDlinkCamViewer[]	mCamArray;
	
	public MyDlinkCamGroup(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public MyDlinkCamGroup(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_cam_group, this);
		
		mCamArray	= new MyDlinkCamViewer[NUMBER_OF_CAM];
			
		mCamArray[0] = (MyDlinkCamViewer) findViewById(R.id.quad_view_cam_1);
		mCamArray[1] = (MyDlinkCamViewer) findViewById(R.id.quad_view_cam_2);
		mCamArray[2] = (MyDlinkCamViewer) findViewById(R.id.quad_view_cam_3);
		mCamArray[3] = (MyDlinkCamViewer) findViewById(R.id.quad_view_cam_4);
	}
	
	public MyDlinkCamViewer	getCamViewer(int idx)
	{
		// Indexes 0 to 3 return the cached viewer; anything else, e.g. 4 or -1, returns null.
		if(idx >= 0 && idx < NUMBER_OF_CAM)
			return mCamArray[idx];
		
		return null;
	}
}
