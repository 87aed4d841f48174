/*
 * Builds the pages of live-view control buttons for a ViewPager and reports their clicks, the long
 * press on the speaker button and zoom changes to one OnControllListener. The constructor inflates
 * two layouts, one for landscape and one for portrait. It then calls initDataSource, which tags
 * each button with a ButtonStyle and gives the optional device features to slots on the second
 * page in a fixed order. Later calls such as mute, showHD or setNightMode find a button by its tag
 * and change its icon or state. Each of them returns quietly when no button carries that tag. The
 * talkie toggle's change handler calls the listener without a null check, so a listener must be
 * set before that toggle can change.
 */
package com.drarano.mydlink.gui;

import android.content.Context;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.ZoomBar;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.Loger;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter implements View.OnClickListener,
		ZoomBar.OnZoomBarChangedListener, View.OnLongClickListener {
	/**
	 * Pages shown by the pager: index 0 holds the fixed buttons and index 1 the feature buttons.
	 * initDataSource may remove index 1, and getCount then returns 1.
	 */
	public List<View> mListViews;

	public static interface OnControllListener {
		void onButtonItemClick(Button btn);

		void onZoomChanged(int value);

		void onTalkie(boolean pressed);
	}

	/**
	 * Receives all button and zoom events; it may be null, and onClick, onLongClick and
	 * onZoomChanged check for that.
	 */
	private OnControllListener mButtonItemClickListener;

	public void setOnButtonItemClickListener(OnControllListener listener) {
		mButtonItemClickListener = listener;
	}

	public static enum ButtonStyle {
		BS_INFO, BS_MUTE, BS_SNAPSHOT, BS_SPEAKER, BS_NIGHTVIEW, BS_HD, BS_VIEWMODE, BS_AUTOPAN, BS_PANSPEED, BS_BRIGHTNESS, BS_NORMAL
	}

	/**
	 * Ordered slots: info, mute and snapshot at 0 to 2, then the talkie toggle and four page-two
	 * buttons at 3 to 7. Feature assignment below relies on these positions.
	 */
	private List<Button> btnItems;

	private AdvancedDevice mDevice;

	/**
	 * Needs mListViews to hold both pages and mDevice to be set, because it reads page 1 and the
	 * device features straight away.
	 */
	private void initDataSource() {
		View v1 = mListViews.get(0);

		btnItems = new ArrayList<Button>();

		final Button btnInfo = (Button) v1.findViewById(R.id.infobutton);
		final Button btnSnap = (Button) v1.findViewById(R.id.snapshotbutton);
		final Button btnSound = (Button) v1.findViewById(R.id.soundsbutton);

		// The layout may lack this button, hence the null check. It is not added to btnItems, so
		// setEnabled and the tag lookups never reach it.
		Button normalBtn = (Button) v1.findViewById(R.id.normalscreenbutton);
		if (normalBtn != null) {
			normalBtn.setTag(ButtonStyle.BS_NORMAL);
			normalBtn.setOnClickListener(this);
		}

		btnInfo.setTag(ButtonStyle.BS_INFO);
		btnItems.add(btnInfo);
		btnSound.setTag(ButtonStyle.BS_MUTE);
		btnItems.add(btnSound);
		btnSnap.setTag(ButtonStyle.BS_SNAPSHOT);
		btnItems.add(btnSnap);

		View v2 = mListViews.get(1);
		// This toggle sits at slot 3, the slot the speaker feature takes first. That is why
		// showTalkie can cast the BS_SPEAKER button to ToggleButton.
		ToggleButton btntalkie = (ToggleButton) v2.findViewById(R.id.btnItem7);
		btnItems.add(btntalkie);
		btntalkie.setText("");
		btntalkie.setTextOff("");
		btntalkie.setTextOn("");
		btntalkie.setEnabled(false);
		Loger.d("disable", "set Dgtalkie disabled");
		btntalkie
				.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mButtonItemClickListener.onTalkie(true);
						} else {
							mButtonItemClickListener.onTalkie(false);
						}
					}
				});
		Button b2 = (Button) v2.findViewById(R.id.btnItem5);
		btnItems.add(b2);
		Button b3 = (Button) v2.findViewById(R.id.btnItem6);
		btnItems.add(b3);
		Button b4 = (Button) v2.findViewById(R.id.btnItem8);
		btnItems.add(b4);
		Button b5 = (Button) v2.findViewById(R.id.btnItem9);
		btnItems.add(b5);

		// BS_SPEAKER is only assigned further down and a layout tag cannot be this enum, so every
		// slot gets this adapter as its click listener here.
		for (Button item : btnItems) {
			if (item.getTag() != ButtonStyle.BS_SPEAKER) {		//for dg speaker
				item.setOnClickListener(this);
			}
		}
		// Optional feature buttons take the slots after the first three
		int index = 3;
		// Each present feature claims the next free slot, starting at 3. For example, with only
		// speaker and HD, speaker takes 3 (the toggle), HD takes 4, and index ends at 5.
		if (mDevice.features.speaker) {
			Loger.d("speaker = true");
			Button btn = btnItems.get(index);
			btn.setTag(ButtonStyle.BS_SPEAKER);
			btn.setBackgroundResource(R.drawable.btn_talkie);
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
			index++;
		}
		if (mDevice.features.nightMode) {
			Loger.d("NightMode = true");
			Button btn = btnItems.get(index);
			btn.setTag(ButtonStyle.BS_NIGHTVIEW);
			btn.setBackgroundResource(R.drawable.btn_nightmode_off);
			btn.setOnClickListener(this);
			index++;
		}
		// The HD slot needs the device to both report HD and allow switching; it keeps the click
		// listener set in the loop above.
		if (mDevice.get_hd() && mDevice.canHDSwitch()) {
			Loger.d("hd = true");
			Button btn = btnItems.get(index);
			btn.setTag(ButtonStyle.BS_HD);
			btn.setBackgroundResource(R.drawable.btn_hd_240p);
			index++;
		}
		if (mDevice.features.viewMode) {
			Loger.d("viewmode = true");
			Button btn = btnItems.get(index);
			btn.setTag(ButtonStyle.BS_VIEWMODE);
			btn.setBackgroundResource(R.drawable.btn_viewmode_1o);
			index++;
		}
		// Unclaimed slots are hidden. In the speaker-and-HD example, slots 5 to 7 become GONE;
		// even with all four features, slot 7 is hidden.
		for (int i = index; i < btnItems.size(); i++) {
			btnItems.get(i).setVisibility(View.GONE);
		}
		// After the decrement, index is the last claimed slot: 2 with no features, 3 with one. The
		// check below therefore removes page two when at most one feature was assigned.
		index--;
		// No optional buttons: drop the second page
		if (index <= 3) {
			Loger.d("index: " + index);
			// Removing the page leaves its buttons in btnItems, so the setters below still change
			// them although they are not shown.
			mListViews.remove(1);
		}
	}
	

	/**
	 * isLandscape picks the full-screen layouts. The device must be passed here because
	 * initDataSource reads its features before the constructor returns.
	 */
	public MyPagerAdapter(Context c, AdvancedDevice d, boolean isLandscape) {
		mDevice = d;
		mListViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(c);
		if (isLandscape) {
			mListViews.add(mInflater.inflate(R.layout.fullbuttoniew1, null));
			mListViews.add(mInflater.inflate(R.layout.fullbuttoniew2, null));
		} else if (!isLandscape) {
			mListViews.add(mInflater.inflate(R.layout.buttoniew1, null));
			mListViews.add(mInflater.inflate(R.layout.buttoniew2, null));
		}
		initDataSource();
	}

	/**
	 * 销毁arg1位置的界面
	 */
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView(mListViews.get(arg1));
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	/**
	 * 获得当前界面数
	 */
	@Override
	public int getCount() {
		// Either 1 or 2, depending on whether initDataSource dropped the second page.
		return mListViews.size();
	}

	/**
	 * 初始化arg1位置的界面
	 */
	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager) arg0).addView(mListViews.get(arg1), 0);
		// The page view itself is returned as the key, so isViewFromObject can match it by
		// identity.
		return mListViews.get(arg1);
	}

	/**
	 * 判断是否由对象生成界面
	 */
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return (arg0 == arg1);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores what it is given.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public void onClick(View v) {
		if (mButtonItemClickListener != null) {
			// The cast holds for every view this class registers with this listener, since all of
			// them are Buttons.
			mButtonItemClickListener.onButtonItemClick((Button) v);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false lets the click run on release too; removing the click listener stops
		// that release from also reporting onButtonItemClick. The listener is not put back
		// anywhere in this class.
		v.setOnClickListener(null);
		if (mButtonItemClickListener != null) {	
			// Set only here and never cleared in this class, so isTalkiePressed stays true after
			// the first long press.
			mTalkiePressed = true;
			mButtonItemClickListener.onTalkie(true);
		}
		return false;
	}

	private boolean mTalkiePressed;

	/**
	 * Covers only btnItems. On NVR devices the mute button is forced off again after the loop; a
	 * BS_MUTE button always exists because initDataSource tags one.
	 */
	public void setEnabled(boolean enabled) {
		for (Button b : btnItems) {
			b.setEnabled(enabled);
		}
		if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.NVR_DEVICE) {
			findButtonByTag(ButtonStyle.BS_MUTE).setEnabled(false);
		}
	}

	public void setTalkieEnable(boolean enable) {
		Loger.d("disable", "set Dgtalkie " + enable);
		Button b = findButtonByTag(ButtonStyle.BS_SPEAKER);
		if (b == null) {
			return;
		}
		// Disabling also swaps to the problem icon, so the user sees why the button no longer
		// responds.
		b.setBackgroundResource(enable ? R.drawable.btn_talkie
				: R.drawable.two_way_audio_problem);
		b.setEnabled(enable);
	}

	/**
	 * Tags are enum constants, so an identity comparison is enough. The first match wins, and null
	 * is returned when no slot has that tag.
	 */
	private Button findButtonByTag(ButtonStyle tag) {
		Button btn = null;
		for (Button b : btnItems) {
			if (b.getTag() == tag) {
				btn = b;
				break;
			}
		}
		return btn;
	}

	public void mute() {
		Button b = findButtonByTag(ButtonStyle.BS_MUTE);
		if (b == null) {
			return;
		}
		// The icon follows the mute state AppInfo holds at the time of the call, not any argument.
		b.setBackgroundResource(AppInfo.mute() ? R.drawable.btn_soundoff
				: R.drawable.btn_sounds);
	}

	/**
	 * Makes the button visible again even if hideHD hid it. A null type or any value without a
	 * case shows the 240p icon.
	 */
	public void showHD(AdvancedDevice.ResolutionType type) {
		Button b = findButtonByTag(ButtonStyle.BS_HD);
		if (b == null) {
			return;
		}
		b.setVisibility(View.VISIBLE);
		if (type == null) {
			b.setBackgroundResource(R.drawable.btn_hd_240p);
			return;
		}
		switch (type) {
		case P240:
			b.setBackgroundResource(R.drawable.btn_hd_240p);
			break;
		case P480:
			b.setBackgroundResource(R.drawable.btn_hd_480p);
			break;
		case HD:
			b.setBackgroundResource(R.drawable.btn_hd_720p);
			break;

		default:
			b.setBackgroundResource(R.drawable.btn_hd_240p);
			break;
		}
	}

	public void hideHD() {
		Button b = findButtonByTag(ButtonStyle.BS_HD);
		if (b == null) {
			return;
		}
		b.setVisibility(View.GONE);
	}

	public void hideTalkie() {
		Button b = findButtonByTag(ButtonStyle.BS_SPEAKER);
		if (b == null) {
			return;
		}
		b.setVisibility(View.GONE);
	}

	public void showTalkie(boolean isTalk) {
		Button b = findButtonByTag(ButtonStyle.BS_SPEAKER);
		if (b == null) {
			return;
		}
		// The cast holds because BS_SPEAKER is only ever put on slot 3, the ToggleButton.
		ToggleButton tb = (ToggleButton) b;
		tb.setChecked(isTalk);
	}

	public void showInfo() {
		Button b = findButtonByTag(ButtonStyle.BS_INFO);
		if (b == null) {
			return;
		}
		b.setSelected(true);
	}

	public void hideInfo() {
		Button b = findButtonByTag(ButtonStyle.BS_INFO);
		if (b == null) {
			return;
		}
		b.setBackgroundResource(R.drawable.liveview_control_info_normal);
	}

	public void setMuteEnabled(boolean enable) {
		Button b = findButtonByTag(ButtonStyle.BS_MUTE);
		if (b == null) {
			return;
		}
		b.setEnabled(enable);
	}

	public void setViewMode(int mode) {
		Button b = findButtonByTag(ButtonStyle.BS_VIEWMODE);
		if (b == null) {
			return;
		}
		// Modes 3 and 6 share one icon; any value outside 1 to 6 leaves the current icon
		// unchanged.
		switch (mode) {
		case 1:
			b.setBackgroundResource(R.drawable.btn_viewmode_1o);
			break;
		case 2:
			b.setBackgroundResource(R.drawable.btn_viewmode_1r);
			break;
		case 3:
			b.setBackgroundResource(R.drawable.btn_viewmode_2p);
			break;
		case 4:
			b.setBackgroundResource(R.drawable.btn_viewmode_1o3r);
			break;
		case 5:
			b.setBackgroundResource(R.drawable.btn_viewmode_4r);
			break;
		case 6:
			b.setBackgroundResource(R.drawable.btn_viewmode_2p);
			break;
		}
	}

	public void setNightMode(int what) {
		Button b = findButtonByTag(ButtonStyle.BS_NIGHTVIEW);
		if (b == null) {
			return;
		}
		// 1 shows on, 2 off and 3 auto; any other value keeps the current icon.
		switch (what) {
		case 1:
			b.setBackgroundResource(R.drawable.btn_nightmode_on);
			break;
		case 2:
			b.setBackgroundResource(R.drawable.btn_nightmode_off);
			break;
		case 3:
			b.setBackgroundResource(R.drawable.btn_nightmode_auto);
			break;
		}
	}

	@Override
	public void onZoomChanged(int progress) {
		// The device zoom is stored one above the bar progress: progress 0 becomes zoom 1. The
		// listener still gets the raw progress.
		mDevice.setZoom(progress + 1);
		if (mButtonItemClickListener != null) {
			mButtonItemClickListener.onZoomChanged(progress);
		}
	}

	/**
	 * Affects only later calls; the slots laid out by initDataSource from the old device's
	 * features are not rebuilt.
	 */
	public void setDevice(AdvancedDevice device) {
		this.mDevice = device;
	}

	public boolean isTalkiePressed() {
		return mTalkiePressed;
	}
}
