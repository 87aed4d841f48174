/*
 * Lets the user pick an email service from a list and writes the choice into the settings object
 * of whichever screen hosts the page. The arrays are parallel, so a list position indexes the same
 * service in each of them. A click stores the entry, calls the listener and stops the page; the
 * cancel button only stops the page.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.SDAndMDUtil;

public class EmailServicePage extends PageView {
	private ListView mEmailServicesListView;
	private Button mCancelBtn;

	private OnEmailPageListener mEmailListener;
	/**
	 * Display names shown by the list; the last entry is replaced by localized text in initView.
	 */
	private String[] emailService = new String[] { "Gmail", "Hotmail", "Sina",
			"Others" };
	private String[] emailName = new String[] { "gmail.com", "hotmail.com",
			"sina.com", "Others" };
	private final String[] emailSMTP = new String[] { "smtp.gmail.com",
			"smtp.live.com", "smtp.sina.com", "Others" };
	private final String[] emailPort = new String[] { "587", "587", "25",
			"Others" };
	private final boolean[] emailSecurity = new boolean[] { true, true, false,
			false };

	public EmailServicePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		initListener();
	}

	public EmailServicePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		initListener();
	}

	public EmailServicePage(Context context) {
		super(context);
		initView();
		initListener();
	}

	private void initView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater
				.inflate(R.layout.email_service_page, null);
		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mEmailServicesListView = (ListView) view.findViewById(R.id.email_service_list);
		mCancelBtn = (Button) view.findViewById(R.id.camera_settings_cancel);
		
		// Overwrites index 3 of both arrays with the localized "others" string, so a click on the
		// last row stores that text rather than "Others".
		emailService[emailService.length - 1] = getContext().getResources().getString(R.string.others);
		emailName[emailName.length - 1] = getContext().getResources().getString(R.string.others);
		
		// The adapter shows emailService in array order, so the clicked position is a valid index
		// into each parallel array.
		mEmailServicesListView.setAdapter(new ArrayAdapter<String>(
				getContext(), R.layout.email_item,
				R.id.email_services_name, emailService));
	}
	
	private void initListener() {
		mEmailServicesListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Decides the target by searching the context's toString for an activity class
				// name. Router settings store the display name and camera settings store the
				// domain entry. For a context matching neither, nothing is stored, but the
				// listener still runs.
				if (getContext().toString().contains("RouterSettingsActivity")) {
					RouterSettings.Instance().setEmailService(emailService[position]);
				} else if (getContext().toString().contains("CameraSettingsActivity")) {
					SDAndMDUtil.getInstance().setEmailService(emailName[position]);
				}
				// setOnEmailPageListener must be called before any item can be clicked, because
				// the listener is invoked without a null check.
				mEmailListener.onEmailServiceChanged();
				EmailServicePage.this.stopPage();
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel leaves both settings objects untouched and does not notify the listener.
				EmailServicePage.this.stopPage();
			}
		});
	}

	public void setOnEmailPageListener(OnEmailPageListener listener) {
		this.mEmailListener = listener;
	}

	public interface OnEmailPageListener {
		public void onEmailServiceChanged();
	}

}
