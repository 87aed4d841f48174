/*
 * Offers one button for joining the account service. If a saved account exists and the user's
 * state equals 49154, a confirmation dialog asks whether to bind the device to that account.
 * Otherwise, or when the user declines, EnableMydlinkActivity is started. Confirming reads the
 * saved account and password from the "dlink" preferences and calls bindDeviceToAccount on the
 * host activity. After either path, and on the back key, phones stop the page.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.EnableMydlinkActivity;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class JoinMydlinkPage extends PageView {

	private Button mJoinMydlinkBtn;
	
	public JoinMydlinkPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public JoinMydlinkPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public JoinMydlinkPage(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context ct) {
		// Uses the passed context's inflater service rather than getContext(), though both come
		// from the same context.
		LayoutInflater layoutInflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.join_mydlink_page, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mJoinMydlinkBtn = (Button) view.findViewById(R.id.join_mydlink_btn);
		mJoinMydlinkBtn.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					// Both conditions must hold; any other state value, or no saved account, goes
					// to EnableMydlinkActivity.
					if (Users.getCurrentUser().isCurrentAccountExisted(getContext())
							&& (Users.getCurrentUser().getState() == 49154)) {
						// The dialog belongs to the host activity, and its button handlers work
						// through getContext() and preferences, not this page's views, even after
						// the page is stopped just below.
						showJoinCameraToAccountDialog();
						
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage",true);
						notifyResponder(bundle);
						if (!DeviceInfo.isTablet(getContext())) {
							stopPage();
						}

					} else {
						Intent intent = new Intent();
						intent.setClass(getContext(),
								EnableMydlinkActivity.class);
						getContext().startActivity(intent);
						if (!DeviceInfo.isTablet(getContext())) {
							stopPage();
						}
					}
				}
			});
	}
	
	private void showJoinCameraToAccountDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(
				(Activity) getContext());
		dialog.setMessage(
				getResources().getString(R.string.join_device_to_account_title),
				getResources().getString(
						R.string.join_device_to_account_content));
		dialog.setButtonText(R.string.No, R.string.Yes);

		// The left button dismisses the dialog and falls back to the enable screen, like the
		// branch with no account.
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), EnableMydlinkActivity.class);
				getContext().startActivity(intent);
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				SharedPreferences pre = getContext().getSharedPreferences(
						"dlink", Context.MODE_PRIVATE);
				// Missing keys default to "", so the bind call then receives empty strings. The
				// stored password passes through DlinkUtils.showString before use.
				String acc = pre.getString("account", "");
				String pass = DlinkUtils.showString(pre.getString("password",
						""));

				// The host must be a MainActivityForPad on tablets and a MainActivityForPhone on
				// phones, or the cast throws ClassCastException.
				if (DeviceInfo.isTablet(getContext()))
					((MainActivityForPad) getContext()).bindDeviceToAccount(acc, pass);
				else
					((MainActivityForPhone) getContext()).bindDeviceToAccount(acc, pass);
			}
		});
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Bundle bundle = new Bundle();
			bundle.putBoolean("defaultPage",true);
			notifyResponder(bundle);
			// On tablets the page is not stopped; only the "defaultPage" bundle goes to the
			// responder.
			if (!DeviceInfo.isTablet(getContext())) {
				stopPage();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

}
