/*
 * Shows a popup with a title line, two option lines and a bottom line, all set from string
 * resources, and forwards every click on the three clickable lines to one DialogListener. The
 * constructor resolves the texts, onCreate inflates the layout, and initViews binds them;
 * setListener has to be called before the user clicks, since onClick calls the listener without a
 * null check.
 */
package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarano.mydlink.R;

public class ThreeButtonDialog extends Dialog implements
		android.view.View.OnClickListener {

	private TextView text_UpTitle;
	private TextView text_first;
	private TextView text_secnod;
	private TextView text_DownTitle;

	private String title;
	private String text_F, text_S, downTitle;
	private DialogListener threeButton_listener;
	private boolean flag;

	public void setListener(DialogListener lis) {
		threeButton_listener = lis;
	}

	/**
	 * Each int argument is read as a string resource id at construction, so the texts are fixed
	 * before the view exists.
	 */
	public ThreeButtonDialog(Context context, boolean flag, int device_img,
			int snapshotImg, int defaultImg, int close) {
		super(context, R.style.popupDialog);
		title = (context.getResources().getString(device_img));
		text_F = context.getResources().getString(snapshotImg);
		text_S = context.getResources().getString(defaultImg);
		downTitle = context.getResources().getString(close);
		this.flag = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_img);
		this.setCanceledOnTouchOutside(false);
		initViews();
	}

	private void initViews() {
		text_first = (TextView) findViewById(R.id.ThreeButton_text_frist);
		text_secnod = (TextView) findViewById(R.id.ThreeButton_text_second);
		text_UpTitle = (TextView) findViewById(R.id.ThreeButton_upTitle);
		text_DownTitle = (TextView) findViewById(R.id.ThreeButton_downTitle);

		text_UpTitle.setText(title);
		text_first.setText(text_F);
		text_secnod.setText(text_S);
		text_DownTitle.setText(downTitle);

		text_first.setOnClickListener(this);
		text_secnod.setOnClickListener(this);
		text_DownTitle.setOnClickListener(this);
		// When flag is true the second option is removed from the layout, leaving two clickable
		// lines.
		if (flag)
			text_secnod.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {

		threeButton_listener.onClick(v);
	}

	public interface DialogListener {
		public void onClick(View v);
	}
}
