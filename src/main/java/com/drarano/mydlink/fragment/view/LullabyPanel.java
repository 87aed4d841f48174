/*
 * Shows a lullaby player panel for one camera. bind inflates the layout, wires the buttons and
 * runs initState, which reads saved preferences and capability flags; refreshAll then fetches
 * whatever music lists, volume settings and play status are not yet cached. Network callbacks
 * never touch views directly: they post Messages to a PanelHandler, where message.obj (a
 * MessageType) picks the update and message.what carries a flag or option index, so view changes
 * run on the thread that built the panel. Shared state lives in lullabyState.lullaby (lists, loop
 * mode, timer, current music, play and volume state), which both the handler methods and the click
 * handlers read and update. bind must run before any click or message, because views and state are
 * null until then.
 */
package com.drarano.mydlink.fragment.view;

import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.LullabyOptions;
import app.device.MessageType;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.AudioController;
import app.camera.AudioController.BooleanCallback;
import app.camera.AudioController.MapCallback;
import app.camera.CameraCommands;
import app.camera.DeviceInfoController;
import app.dialog.CustomDialog;
import app.net.Callback;
import app.net.Response;
import app.net.ServerConfig.Protocol;
import camera.connection.ComponentRegistry;
import app.device.Device;
import app.device.DeviceModel;

/**
 * Listens for clicks on the five buttons that bind registers; onClick dispatches on the view id.
 */
public class LullabyPanel extends FrameLayout implements View.OnClickListener {
	public Context context;
	CustomDialog sdMusicDialog;
	CustomDialog systemMusicDialog;
	/**
	 * Supplies the camera and its settings; set only by bind.
	 */
	private CameraData session;
	private int lullabyIndex = 0;
	private SharedPreferences cameraPrefs;
	private ImageView systemSourceButton;
	private ImageView sdSourceButton;
	private ImageView timerButton;
	private ImageView playButton;
	private ImageView loopButton;
	private TextView statusText;
	private ProgressBar loadingBar;
	private SeekBar volumeBar;
	private ImageView volumeMinIcon;
	private ImageView volumeMaxIcon;
	/**
	 * Created with the panel and holds it through a weak reference; release drops its queued
	 * messages.
	 */
	private final PanelHandler messageHandler = new PanelHandler(this);
	/**
	 * Set when the user taps a source button whose list is not cached yet, so that updateControls
	 * opens the dialog once the list arrives; showing the dialog clears it.
	 */
	private boolean systemPickPending = false;
	private boolean sdPickPending = false;
	private CustomDialog messageDialog;
	private CameraInfo camera;
	private CameraSettings lullabyState;
	private CameraCommands cameraApi;
	/**
	 * The protocol the panel was bound with; refreshAll switches cameraApi to a model-specific
	 * protocol for the status query and then sets this one back.
	 */
	private Protocol connectionMode;
	/**
	 * Chosen in initState from the camera's alternate or primary capability; its hasSdCard flag
	 * decides whether the SD source button is shown and toggled.
	 */
	private Device.CameraCapability playerOption;
	/**
	 * Display names, the part of each entry before the first "|"; the fetch methods append to
	 * these lists on every successful fetch.
	 */
	private ArrayList systemMusicNames = new ArrayList();
	private ArrayList sdMusicNames = new ArrayList();
	/**
	 * Adapter rows as maps with a "text" key such as "1. name"; each is built only while still
	 * null, so the first fetch fixes the rows the dialogs show.
	 */
	private ArrayList systemMusicItems;
	private ArrayList sdMusicItems;
	/**
	 * Name the two preference files and the two source values; the methods below use the same
	 * literals directly instead of reading these fields, so any rename has to change both.
	 */
	private final String modePrefName = "music_mode";
	private final String namePrefName = "music_name";
	private final String sourceSystem = "system";
	private final String sourceSdcard = "sdcard";
	/**
	 * Either "system" or "sdcard"; picks which cached list getMusicList returns and which camera
	 * call startPlayback makes.
	 */
	private String musicSource = "system";

	public LullabyPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Per-camera keys are the MAC with colons removed and lowercased, so "AB:CD" and "abcd" read
	 * the same entry; with nothing saved the source falls back to "system".
	 */
	private String loadSavedSource(Context context, String cameraMac) {
		String mac = cameraMac.replaceAll(":", "").toLowerCase();
		SharedPreferences preferences = context.getSharedPreferences("music_mode", 0);
		return preferences.getString(mac, "system");
	}

	/**
	 * Returns "" when nothing was saved for this camera; getSdMusicList compares each SD name
	 * against the result.
	 */
	private String loadSavedMusicName(Context context, String cameraMac) {
		String mac = cameraMac.replaceAll(":", "").toLowerCase();
		SharedPreferences preferences = context.getSharedPreferences("music_name", 0);
		return preferences.getString(mac, "");
	}

	/**
	 * Needs session and the views from bind. Every control starts disabled and refreshAll turns
	 * each one on once its data is present, so nothing can be tapped before the lists or status
	 * load.
	 */
	private void initState() {
		this.cameraPrefs = this.context.getSharedPreferences("CAMDATA", 0);
		this.lullabyIndex = this.cameraPrefs.getInt("lullabyindex", 0);
		this.camera = this.session.getCamera();
		this.lullabyState = this.session.getSettings();
		// The registry lookup is keyed by the camera MAC; because the result may be null, every
		// network call below checks cameraApi first.
		this.cameraApi = ComponentRegistry.getInstance().get(this.camera.getMacAddress());
		this.musicSource = this.loadSavedSource(this.context, this.camera.getMacAddress());
		if (this.camera.usesAlternateCapability()) {
			this.playerOption = this.camera.alternateCapability;
		} else {
			this.playerOption = this.camera.primaryCapability;
		}
		this.systemSourceButton.setVisibility(0);
		// Without an SD card the SD button is gone (visibility 8); with one it shows (visibility
		// 0) but starts disabled like the rest.
		if (!this.playerOption.hasSdCard) {
			this.sdSourceButton.setVisibility(8);
		} else {
			this.sdSourceButton.setVisibility(0);
			this.setControlEnabled(this.sdSourceButton, false);
		}
		Boolean controlState = false;
		this.setControlEnabled(this.systemSourceButton, controlState);
		this.setControlEnabled(this.playButton, controlState);
		this.setControlEnabled(this.loopButton, controlState);
		this.setControlEnabled(this.volumeBar, controlState);
		// Runs last, after the capability, source and controls are set, because refreshAll reads
		// all three.
		this.refreshAll();
	}

	/**
	 * Does nothing when the mode is unchanged; if music is playing, startPlayback resends the play
	 * parameters, which getPlayParams builds from the new mode.
	 */
	private void setLoopMode(String mode) {
		if (!mode.equals(this.lullabyState.lullaby.getLoopMode())) {
			this.lullabyState.lullaby.setLoopMode(mode);
			if (this.lullabyState.lullaby.isPlaying()) {
				this.startPlayback();
			}
		}
	}

	/**
	 * Same pattern as setLoopMode: a changed timer is stored and, while playing, resent through
	 * startPlayback.
	 */
	private void setSleepTimer(String delay) {
		if (!delay.equals(this.lullabyState.lullaby.getTimer())) {
			this.lullabyState.lullaby.setTimer(delay);
			if (this.lullabyState.lullaby.isPlaying()) {
				this.startPlayback();
			}
		}
	}

	/**
	 * Splits on ":" and trims each piece, so "a|1 : b|2" becomes ["a|1", "b|2"]; null gives null,
	 * and "" gives a one-element list holding "".
	 */
	private List parseList(String listString) {
		if (listString == null) {
			return null;
		} else {
			List resultList = new ArrayList();
			String[] itemArray = listString.split(":");

			for (int i = 0; i < itemArray.length; ++i) {
				resultList.add(itemArray[i].trim());
			}

			return resultList;
		}
	}

	/**
	 * Posts a loading message first, then sends the current play parameters. The system source
	 * goes through sendAudioParams, where any non-null map counts as success; the SD source goes
	 * through queryPtzStatus, where success needs sequence 200 and a non-null payload. On success
	 * it posts "playing" before clearing loading, so the handler applies the play state first.
	 */
	private void startPlayback() {
		if (this.musicSource.equals("system")) {
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
			Map params = this.getPlayParams();
			if (this.cameraApi != null) {
				this.cameraApi.sendAudioParams(params, new MapCallback() {
					@Override
					public void onResult(Map data) {
						if (data == null) {
							return;
						}

						LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_PLAYSTATUS));
						LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
					}
				});
			}
		} else {
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
			Map params = this.getPlayParams();
			if (this.cameraApi != null) {
				this.cameraApi.queryPtzStatus(params, new Callback() {
					@Override
					public void onResult(Response response) {
						if (response.sequence == 200 && response.payload != null) {
							LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_PLAYSTATUS));
							LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
						}

					}
				});
			}
		}

	}

	/**
	 * Clears the status and shows the bar at once, then also posts loading so every control is
	 * disabled; a response with sequence 200 marks the player stopped, and the loading message at
	 * the end is posted whatever the response.
	 */
	private void stopPlayback() {
		this.statusText.setText("");
		this.loadingBar.setVisibility(0);
		this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
		if (this.cameraApi != null) {
			this.cameraApi.queryDeviceTime(new Callback() {
				@Override
				public void onResult(Response response) {
					if (response != null && response.sequence == 200) {
						LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_PLAYSTATUS));
					}

					LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
				}
			});
		}
	}

	/**
	 * Disabled controls keep a background alpha of 102 out of 255, about 40 percent. An ImageView
	 * dims its background, a SeekBar dims itself and both volume icons; other widget types and
	 * null are ignored, and any exception, such as a view without a background, is printed and
	 * swallowed.
	 */
	private void setControlEnabled(Object widget, Boolean enabled) {
		if (widget != null) {
			try {
				if (widget instanceof ImageView) {
					ImageView imageView = (ImageView) widget;
					imageView.getBackground().setAlpha(enabled ? 255 : 102);
					imageView.setEnabled(enabled);
				} else if (widget instanceof SeekBar) {
					SeekBar bar = (SeekBar) widget;
					bar.setAlpha(enabled ? 255.0F : 102.0F);
					bar.setEnabled(enabled);
					this.volumeMinIcon.getBackground().setAlpha(enabled ? 255 : 102);
					this.volumeMaxIcon.getBackground().setAlpha(enabled ? 255 : 102);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds a CustomDialog from the list layout and passes the list and button ids to setItemIds;
	 * the list uses choice mode 1, single choice. The dialog cannot be cancelled, so the caller's
	 * listener must close it from the button or an item click.
	 */
	public static CustomDialog createListDialog(Context context, String dismissButtonText, String title, ListAdapter adapter, final CustomDialog.DialogActionListener clickListener) {
		CustomDialog.DialogConfig builder = new CustomDialog.DialogConfig();
		builder.setLayoutRes(LayoutIds.listDialog);
		List ids = new ArrayList();
		ids.add(ViewIds.dialogList);
		ids.add(ViewIds.listDialogButton);
		builder.setItemIds(ids);
		CustomDialog dialog = new CustomDialog(context, builder);
		dialog.regAlertListener(clickListener);
		TextView titleView = dialog.findViewById(ViewIds.listDialogTitle);
		ListView list = dialog.findViewById(ViewIds.dialogList);
		list.setAdapter(adapter);
		list.setChoiceMode(1);
		Button dismissBtn = dialog.findViewById(ViewIds.listDialogButton);
		titleView.setText(title);
		dismissBtn.setText(dismissButtonText);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Same shape as createListDialog but with the message layout; only the close button id goes to
	 * setItemIds.
	 */
	public static CustomDialog createMessageDialog(Context context, String closeButtonText, String title, String bodyText, final CustomDialog.DialogActionListener clickListener) {
		CustomDialog.DialogConfig builder = new CustomDialog.DialogConfig();
		builder.setLayoutRes(LayoutIds.messageDialog);
		List messageLayout = new ArrayList();
		messageLayout.add(ViewIds.messageDialogButton);
		builder.setItemIds(messageLayout);
		CustomDialog dialog = new CustomDialog(context, builder);
		dialog.regAlertListener(clickListener);
		TextView message = dialog.findViewById(ViewIds.messageDialogBody);
		TextView titleView = dialog.findViewById(ViewIds.messageDialogTitle);
		Button closeBtn = dialog.findViewById(ViewIds.messageDialogButton);
		titleView.setText(title);
		message.setText(bodyText);
		closeBtn.setText(closeButtonText);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * commit writes synchronously, so the saved source is on disk before the next read.
	 */
	private void saveSource(Context context, String cameraMac, String sourceType) {
		String mac = cameraMac.replaceAll(":", "").toLowerCase();
		SharedPreferences preferences = context.getSharedPreferences("music_mode", 0);
		preferences.edit().putString(mac, sourceType).commit();
	}

	private void saveMusicName(Context context, String cameraMac, String musicName) {
		String mac = cameraMac.replaceAll(":", "").toLowerCase();
		SharedPreferences preferences = context.getSharedPreferences("music_name", 0);
		preferences.edit().putString(mac, musicName).commit();
	}

	/**
	 * Cancels an open error dialog first so only one is visible, and posts loading-off so controls
	 * are usable behind it. Closing it resets the source to "system" in both the field and
	 * preferences, so the next refresh reads the system list instead of retrying the SD card.
	 */
	private void showErrorDialog(String title, String body) {
		if (this.messageDialog != null && this.messageDialog.isShowing()) {
			this.messageDialog.cancel();
		}

		this.messageHandler.sendMessage(this.messageHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
		String closeText = this.context.getString(StringIds.errorDialogButton);
		this.messageDialog = createMessageDialog(this.context, closeText, title, body, new CustomDialog.DialogActionListener() {
			@Override
			public void onViewClick(View view) {
				// Closing the error falls back to the built-in music
				if (view.getId() == ViewIds.messageDialogButton) {
					LullabyPanel.this.musicSource = "system";
					LullabyPanel.this.saveSource(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress(), "system");
					LullabyPanel.this.messageDialog.cancel();
				}

			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
			}

			@Override
			public void onCheckedChange(CompoundButton button, boolean checked) {
			}
		});
		this.messageDialog.setCancelable(false);
		this.messageDialog.show();
	}

	/**
	 * Needs sdMusicItems already built by getSdMusicList. Picking a row disables every control
	 * directly, then sends the play parameters with shuffle "no" and the chosen file; any non-null
	 * response stores the choice as current music and source, marks the player playing and posts
	 * an update that re-enables the controls.
	 */
	private void showSdMusicDialog() {
		SimpleLayoutAdapter adapter = new SimpleLayoutAdapter(this.context, this.sdMusicItems, LayoutIds.listDialogItem, new String[]{"text"}, new int[]{ViewIds.listItemText});
		String closeText = this.context.getString(StringIds.musicListButton);
		this.sdMusicDialog = createListDialog(this.context, closeText, this.context.getString(StringIds.sdMusicListTitle), adapter, new CustomDialog.DialogListener() {
			@Override
			public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged2(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged2(Editable s) {
			}

			@Override
			public void onViewClick(View view) {
				LullabyPanel.this.sdMusicDialog.cancel();
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
				LullabyPanel.this.sdMusicDialog.cancel();
				LullabyPanel.this.statusText.setText("");
				LullabyPanel.this.loadingBar.setVisibility(0);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.systemSourceButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.sdSourceButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.loopButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.playButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.volumeBar, false);
				// The row position indexes getSdList, which getSdMusicList set from sdMusicNames,
				// the same list the rows were numbered from, so both keep the same order.
				List sources = LullabyPanel.this.lullabyState.lullaby.getSdList();
				// The encoded form goes to the camera, while the plain name is what gets stored
				// and saved.
				String fileName = Uri.encode((String)sources.get(position));
				final String musicName = (String)sources.get(position);
				new HashMap();
				// Starts from the loop-mode parameters and then overrides file, so a pick always
				// names a single file even in the whole-list modes.
				Map params = LullabyPanel.this.getPlayParams();
				((Map)params).put("shuffle", "no");
				((Map)params).put("file", fileName);
				if (LullabyPanel.this.cameraApi != null) {
					LullabyPanel.this.cameraApi.queryPtzStatus((Map)params, new Callback() {
						@Override
						public void onResult(Response response) {
							if (response != null) {
								LullabyPanel.this.lullabyState.lullaby.setCurrentMusic(musicName);
								LullabyPanel.this.saveMusicName(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress(), musicName);
								LullabyPanel.this.musicSource = "sdcard";
								LullabyPanel.this.saveSource(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress(), "sdcard");
								LullabyPanel.this.lullabyState.lullaby.setPlaying(true);
								LullabyPanel.this.lullabyState.lullaby.setRefreshPending(true);
								// what 1 reaches updateSourceUi(true), which shows the stop icon
								// and enables the controls again.
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_UPDATEPANELVIEW));
							}

						}
					});
				}

			}

			@Override
			public void onCheckedChange(CompoundButton button, boolean checked) {
			}
		});
		this.sdMusicDialog.setCancelable(false);
		this.sdMusicDialog.show();
		// Cleared after show so a later updateControls does not open the dialog a second time.
		this.sdPickPending = false;
	}

	/**
	 * Mirrors showSdMusicDialog for the built-in list, sending through sendAudioParams; here
	 * success means any non-null map.
	 */
	private void showSystemMusicDialog() {
		SimpleLayoutAdapter adapter = new SimpleLayoutAdapter(this.context, this.systemMusicItems, LayoutIds.listDialogItem, new String[]{"text"}, new int[]{ViewIds.listItemText});
		String closeText = this.context.getString(StringIds.musicListButton);
		this.systemMusicDialog = createListDialog(this.context, closeText, this.context.getString(StringIds.systemMusicListTitle), adapter, new CustomDialog.DialogListener() {
			@Override
			public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged2(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged2(Editable s) {
			}

			@Override
			public void onViewClick(View view) {
				LullabyPanel.this.systemMusicDialog.cancel();
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
				LullabyPanel.this.systemMusicDialog.cancel();
				LullabyPanel.this.statusText.setText("");
				LullabyPanel.this.loadingBar.setVisibility(0);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.systemSourceButton, false);
				// The SD button is touched only when the camera has a card, matching how initState
				// hid it.
				if (LullabyPanel.this.playerOption.hasSdCard) {
					LullabyPanel.this.setControlEnabled(LullabyPanel.this.sdSourceButton, false);
				}

				LullabyPanel.this.setControlEnabled(LullabyPanel.this.loopButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.playButton, false);
				LullabyPanel.this.setControlEnabled(LullabyPanel.this.volumeBar, false);
				// getSystemList holds the raw entries that getSysMusicList received, so the whole
				// entry, not just the shown name, is encoded and sent as file and stored as
				// current music.
				List fileList = LullabyPanel.this.lullabyState.lullaby.getSystemList();
				String fileName = Uri.encode((String)fileList.get(position));
				final String musicName = (String)fileList.get(position);
				HashMap emptyParams = new HashMap();
				Map params = LullabyPanel.this.getPlayParams();
				((Map)params).put("shuffle", "no");
				((Map)params).put("file", fileName);
				if (LullabyPanel.this.cameraApi != null) {
					LullabyPanel.this.cameraApi.sendAudioParams((Map)params, new MapCallback() {
						@Override
						public void onResult(Map data) {
							if (data != null) {
								LullabyPanel.this.lullabyState.lullaby.setCurrentMusic(musicName);
								LullabyPanel.this.saveMusicName(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress(), musicName);
								LullabyPanel.this.musicSource = "system";
								LullabyPanel.this.saveSource(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress(), "system");
								LullabyPanel.this.lullabyState.lullaby.setPlaying(true);
								LullabyPanel.this.lullabyState.lullaby.setRefreshPending(true);
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_UPDATEPANELVIEW));
							}

						}
					});
				}

			}

			@Override
			public void onCheckedChange(CompoundButton button, boolean checked) {
			}
		});
		this.systemMusicDialog.setCancelable(false);
		this.systemMusicDialog.show();
		this.systemPickPending = false;
	}

	/**
	 * Loading shows the bar and clears the status; done hides the bar. Each control is set to the
	 * opposite of isLoading. The play icon resets to "play" only when the model is not playing, so
	 * a playing state keeps its stop icon. Exceptions, such as calls before bind, are printed and
	 * ignored.
	 */
	private void setLoading(boolean isLoading) {
		try {
			if (!this.lullabyState.lullaby.isPlaying()) {
				this.playButton.setBackgroundResource(DrawableIds.lullabyPlay);
			}

			if (isLoading) {
				this.statusText.setText("");
				this.loadingBar.setVisibility(0);
			} else {
				this.loadingBar.setVisibility(8);
			}

			this.setControlEnabled(this.systemSourceButton, !isLoading);
			if (this.playerOption.hasSdCard) {
				this.setControlEnabled(this.sdSourceButton, !isLoading);
			}

			this.setControlEnabled(this.playButton, !isLoading);
			this.setControlEnabled(this.loopButton, !isLoading);
			this.setControlEnabled(this.volumeBar, !isLoading);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The index comes from a position in LullabyOptions.loopModes, so these cases depend on that
	 * array's order; any other value, including -1 from a failed indexOf, changes nothing.
	 */
	private void applyLoopMode(int mode) {
		// The sleep timer only applies to the repeating modes
		switch (mode) {
			default:
				break;
			case 0:
				this.loopButton.setBackgroundResource(DrawableIds.loopAllOnce);
				this.setControlEnabled(this.timerButton, false);
				this.setLoopMode("loop_allonce");
				break;
			case 1:
				this.loopButton.setBackgroundResource(DrawableIds.loopSingleOnce);
				this.setControlEnabled(this.timerButton, false);
				this.setLoopMode("loop_singleonce");
				break;
			case 2:
				this.loopButton.setBackgroundResource(DrawableIds.loopAll);
				this.setControlEnabled(this.timerButton, true);
				this.setLoopMode("loop_all");
				break;
			case 3:
				this.loopButton.setBackgroundResource(DrawableIds.loopSingle);
				this.setControlEnabled(this.timerButton, true);
				this.setLoopMode("loop_single");
		}

	}

	/**
	 * Runs when a music list arrives. It enables every control, opens any dialog the user asked
	 * for while the list loaded, and sets the status from the model's play flag.
	 */
	private void updateControls() {
		this.loadingBar.setVisibility(8);
		this.setControlEnabled(this.systemSourceButton, true);
		if (this.playerOption.hasSdCard) {
			this.setControlEnabled(this.sdSourceButton, true);
		}

		this.setControlEnabled(this.playButton, true);
		this.setControlEnabled(this.loopButton, true);
		this.setControlEnabled(this.volumeBar, true);
		if (this.systemPickPending) {
			this.showSystemMusicDialog();
		}

		if (this.sdPickPending) {
			this.showSdMusicDialog();
		}

		if (this.lullabyState.lullaby.isPlaying()) {
			this.statusText.setText(StringIds.lullabyPlaying);
		} else {
			this.statusText.setText("");
		}

	}

	/**
	 * Updates the icon, status and model, and sets refreshPending; only the play button is enabled
	 * here, because the other controls follow the loading message posted next to it.
	 */
	private void updatePlayStatus(boolean isPlaying) {
		if (isPlaying) {
			this.playButton.setBackgroundResource(DrawableIds.lullabyStop);
			this.statusText.setText(StringIds.lullabyPlaying);
		} else {
			this.playButton.setBackgroundResource(DrawableIds.lullabyPlay);
			this.statusText.setText("");
		}

		this.lullabyState.lullaby.setPlaying(isPlaying);
		this.lullabyState.lullaby.setRefreshPending(true);
		this.setControlEnabled(this.playButton, true);
	}

	/**
	 * Used after a track pick, which disabled every control directly rather than through
	 * setLoading, so this method enables them all and hides the bar itself.
	 */
	private void updateSourceUi(boolean isPlaying) {
		if (isPlaying) {
			this.playButton.setBackgroundResource(DrawableIds.lullabyStop);
			this.statusText.setText(StringIds.lullabyPlaying);
		} else {
			this.playButton.setBackgroundResource(DrawableIds.lullabyPlay);
			this.statusText.setText("");
		}

		this.loadingBar.setVisibility(8);
		this.setControlEnabled(this.systemSourceButton, true);
		if (this.playerOption.hasSdCard) {
			this.setControlEnabled(this.sdSourceButton, true);
		}

		this.setControlEnabled(this.playButton, true);
		this.setControlEnabled(this.loopButton, true);
		this.setControlEnabled(this.volumeBar, true);
	}

	/**
	 * Like applyLoopMode, the index comes from a position in LullabyOptions.timerValues and maps
	 * to a drawable and a timer string; index 1, for example, stores "00:30:00", and setSleepTimer
	 * resends it only if it differs and music is playing. Unknown indexes are ignored.
	 */
	private void applyTimer(int timerIndex) {
		switch (timerIndex) {
			default:
				break;
			case 0:
				this.timerButton.setBackgroundResource(DrawableIds.timer15);
				this.setSleepTimer("00:15:00");
				break;
			case 1:
				this.timerButton.setBackgroundResource(DrawableIds.timer30);
				this.setSleepTimer("00:30:00");
				break;
			case 2:
				this.timerButton.setBackgroundResource(DrawableIds.timer45);
				this.setSleepTimer("00:45:00");
				break;
			case 3:
				this.timerButton.setBackgroundResource(DrawableIds.timer60);
				this.setSleepTimer("00:60:00");
				break;
			case 4:
				this.timerButton.setBackgroundResource(DrawableIds.timerForever);
				this.setSleepTimer("99:59:59");
		}

	}

	/**
	 * Any source other than "system" reads the SD list.
	 */
	private List getMusicList() {
		return this.musicSource.equals("system") ? this.lullabyState.lullaby.getSystemList() : this.lullabyState.lullaby.getSdList();
	}

	// "Once" modes play without a timer; an empty file means the whole list
	private Map getPlayParams() {
		// Trace for loop_single with timer "00:30:00" and current file "a b": file becomes "a%20b"
		// and the map is {file: "a%20b", timer: "00:30:00"}. The whole-list modes send an empty
		// file, and an unknown mode returns an empty map.
		HashMap params = new HashMap();
		String loopMode = this.lullabyState.lullaby.getLoopMode();
		String fileName = this.lullabyState.lullaby.getCurrentFile();
		fileName = Uri.encode(fileName);
		if (loopMode.equals("loop_allonce")) {
			params.put("file", "");
			params.put("timer", "00:00:00");
			return params;
		} else if (loopMode.equals("loop_singleonce")) {
			params.put("file", fileName);
			params.put("timer", "00:00:00");
			return params;
		} else if (loopMode.equals("loop_all")) {
			params.put("file", "");
			params.put("timer", this.lullabyState.lullaby.getTimer());
			return params;
		} else if (loopMode.equals("loop_single")) {
			params.put("file", fileName);
			params.put("timer", this.lullabyState.lullaby.getTimer());
			return params;
		} else {
			return params;
		}
	}

	/**
	 * With a cached SD list it opens the picker straight away. Otherwise it posts loading and asks
	 * for storage status, reading "sd_status" and falling back to "status". Any status other than
	 * "invalid" posts UI_ACTION what 1, which fetches the SD list; a missing or invalid status, or
	 * a response without sequence 200, posts the card error (what 1), whose dialog also clears
	 * loading.
	 */
	private void getSDCardStatus() {
		List sources = this.lullabyState.lullaby.getSdList();
		if (sources != null && sources.size() != 0) {
			this.showSdMusicDialog();
		} else {
			if (this.cameraApi != null) {
				this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
				this.cameraApi.queryStorage(new Callback() {
					@Override
					public void onResult(Response response) {
						if (response != null && response.sequence == 200) {
							Map responseMap = (Map) response.payload;
							String status = (String)responseMap.get("sd_status");
							if (status == null) {
								status = (String)responseMap.get("status");
							}

							if (status != null && !status.equals("invalid")) {
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_UI_ACTION));
							} else {
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_ERROR_MESSAGE));
							}
						} else {
							LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_ERROR_MESSAGE));
						}

					}
				});
			}

		}
	}

	/**
	 * Requests up to "100" entries through sendPtzTour and reads the ":"-separated string under
	 * AudioController.itemsKey. Each entry adds its name to sdMusicNames, and the rows are built
	 * if still null. The saved name is preferred as current music, with the first name as
	 * fallback. The list is then stored in the model and MUSICLIST is posted so updateControls
	 * runs on the handler thread.
	 */
	protected void getSdMusicList() {
		if (this.cameraApi != null) {
			HashMap params = new HashMap();
			params.put("pagesize", "100");
			this.cameraApi.sendPtzTour(params, new Callback() {
				@Override
				public void onResult(Response response) {
					if (response != null) {
						Map responseMap = (Map) response.payload;
						if (responseMap != null) {
							String musicList = (String)responseMap.get(AudioController.itemsKey);
							// An empty string posts error what 2, the empty-music dialog, and
							// stops before anything is stored.
							if (!musicList.isEmpty() && !musicList.equals("")) {
								List<String> musicItems = LullabyPanel.this.parseList(musicList);

								// Each entry is "name|..."; only the name is shown
								for (int i = 0; i < musicItems.size(); ++i) {
									// Example: entries "Song A|x" and "Song B|y" give names "Song
									// A" and "Song B" and rows "1. Song A" and "2. Song B".
									String[] parts = musicItems.get(i).split("\\|");
									LullabyPanel.this.sdMusicNames.add(new String(parts[0]));
								}
							} else {
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(2, MessageType.LULLABY_ERROR_MESSAGE));
								return;
							}
						}

						if (LullabyPanel.this.sdMusicItems == null) {
							LullabyPanel.this.sdMusicItems = new ArrayList();

							int number;
							for (int index = 0; index < LullabyPanel.this.sdMusicNames.size(); index = number) {
								number = index + 1;
								HashMap itemMap = new HashMap();
								itemMap.put("text", String.valueOf(number) + ". " + LullabyPanel.this.sdMusicNames.get(index));
								LullabyPanel.this.sdMusicItems.add(itemMap);
							}
						}

						String musicName = (String) LullabyPanel.this.sdMusicNames.get(0);

						// Checks every name against the saved one; if a name appears twice, the
						// last match is kept.
						for (int i = 0; i < LullabyPanel.this.sdMusicNames.size(); ++i) {
							if (LullabyPanel.this.sdMusicNames.get(i).equals(LullabyPanel.this.loadSavedMusicName(LullabyPanel.this.context, LullabyPanel.this.camera.getMacAddress()))) {
								musicName = (String) LullabyPanel.this.sdMusicNames.get(i);
							}
						}

						LullabyPanel.this.lullabyState.lullaby.setSdList(LullabyPanel.this.sdMusicNames);
						LullabyPanel.this.lullabyState.lullaby.setCurrentMusic(musicName);
						LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_MUSICLIST));
					}

				}
			});
		}
	}

	/**
	 * Fetches the built-in list through sendAudioMode. A null or empty list posts nothing further.
	 * Otherwise it keeps the names for display and builds the rows once, but stores the raw
	 * entries in the model, which is why the system picker sends whole entries.
	 */
	private void getSysMusicList() {
		if (this.cameraApi != null) {
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
			this.cameraApi.sendAudioMode(new AudioController.ListCallback() {
				@Override
				public void onResult(List musicList) {
					if (musicList != null && musicList.size() != 0) {
						// Each entry is "name|..."; only the name is shown
						for (int i = 0; i < musicList.size(); ++i) {
							String[] parts = ((String) musicList.get(i)).split("\\|");
							LullabyPanel.this.systemMusicNames.add(new String(parts[0]));
						}

						if (LullabyPanel.this.systemMusicItems == null) {
							LullabyPanel.this.systemMusicItems = new ArrayList();

							int number;
							for (int index = 0; index < LullabyPanel.this.systemMusicNames.size(); index = number) {
								number = index + 1;
								HashMap itemMap = new HashMap();
								itemMap.put("text", String.valueOf(number) + ". " + LullabyPanel.this.systemMusicNames.get(index));
								LullabyPanel.this.systemMusicItems.add(itemMap);
							}
						}

						LullabyPanel.this.lullabyState.lullaby.setSystemList(musicList);
						LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_MUSICLIST));
					}

				}
			});
		}
	}

	/**
	 * Works in three parts: make sure the current source's list is cached or fetched, make sure
	 * volume settings are cached or fetched, and get the play status; it then posts the stored
	 * timer and loop mode so their buttons show the right icons. Does nothing before the model
	 * exists.
	 */
	private void refreshAll() {
		if (this.lullabyState != null && this.lullabyState.lullaby != null) {
			List musicList = this.getMusicList();
			if (this.musicSource.equals("system")) {
				if (musicList != null && musicList.size() != 0) {
					this.loadingBar.setVisibility(8);
					this.setControlEnabled(this.systemSourceButton, true);
					if (this.playerOption.hasSdCard) {
						this.setControlEnabled(this.sdSourceButton, true);
					}

					this.setControlEnabled(this.loopButton, true);
				} else {
					this.getSysMusicList();
				}
			} else if (musicList != null && musicList.size() != 0) {
				this.loadingBar.setVisibility(8);
				this.setControlEnabled(this.sdSourceButton, true);
				this.setControlEnabled(this.systemSourceButton, true);
				this.setControlEnabled(this.loopButton, true);
			} else {
				this.getSDCardStatus();
			}

			// With cached settings the bar takes the stored level; otherwise it stays disabled
			// until sendAudioConfig returns a map and LULLABY_VOLUME runs syncVolume.
			Map cachedConfig = this.lullabyState.lullaby.getVolumeSettings();
			if (cachedConfig != null && cachedConfig.size() != 0) {
				this.volumeBar.setProgress(this.lullabyState.lullaby.getVolumeLevel());
				this.setControlEnabled(this.volumeBar, true);
			} else {
				this.setControlEnabled(this.volumeBar, false);
				if (this.cameraApi != null) {
					this.cameraApi.sendAudioConfig(new MapCallback() {
						@Override
						public void onResult(Map config) {
							if (config == null) {
								return;
							}

							LullabyPanel.this.lullabyState.lullaby.setVolumeSettings(config);
							LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_VOLUME));
						}
					});
				}
			}

			// When status is not yet known the play button stays disabled; the answer posts
			// PLAYSTATUS, whose updatePlayStatus enables it again.
			if (!this.lullabyState.lullaby.isStatusReady()) {
				this.setControlEnabled(this.playButton, false);
				if (this.cameraApi != null) {
					// Query the play status over the protocol the device model needs, then restore the panel's protocol
					if (this.camera != null) {
						// NIPCA and APPRO models query over ONLY_HTTPS; every other model, and a
						// missing camera, over ONLY_HTTP.
						if (this.camera.getDeviceModel() != DeviceModel.NIPCA && this.camera.getDeviceModel() != DeviceModel.APPRO) {
							this.cameraApi.setSettingsDevice(Protocol.ONLY_HTTP);
						} else {
							this.cameraApi.setSettingsDevice(Protocol.ONLY_HTTPS);
						}
					} else {
						this.cameraApi.setSettingsDevice(Protocol.ONLY_HTTP);
					}

					this.cameraApi.sendGroupConfig(new DeviceInfoController.InfoCallback() {
						@Override
						public void onResult(Map configMap) {
							if (configMap != null) {
								// "on" means playing and any other value means stopped; a missing
								// key posts nothing, so the play button stays disabled.
								String playingStatus = (String)configMap.get("playing_music");
								if (playingStatus != null) {
									if (playingStatus.equals("on")) {
										LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_PLAYSTATUS));
									} else {
										LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_PLAYSTATUS));
									}
								}
							}

						}
					});
					// Set back right after sendGroupConfig is called, without waiting for its
					// callback.
					this.cameraApi.setSettingsDevice(this.connectionMode);
				}
			} else {
				if (this.lullabyState.lullaby.isPlaying()) {
					this.playButton.setBackgroundResource(DrawableIds.lullabyStop);
					this.statusText.setText(StringIds.lullabyPlaying);
				} else {
					this.playButton.setBackgroundResource(DrawableIds.lullabyPlay);
					this.statusText.setText("");
				}

				this.setControlEnabled(this.playButton, true);
			}

			// A timer or loop mode missing from its option array gives -1, which applyTimer and
			// applyLoopMode ignore, leaving the button icons unchanged.
			List timerOptions = Arrays.asList(LullabyOptions.timerValues);
			int timerIndex = timerOptions.indexOf(this.lullabyState.lullaby.getTimer());
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(timerIndex, MessageType.LULLABY_TIMER));
			List loopOptions = Arrays.asList(LullabyOptions.loopModes);
			timerIndex = loopOptions.indexOf(this.lullabyState.lullaby.getLoopMode());
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(timerIndex, MessageType.LULLABY_LOOP));
		}

	}

	/**
	 * Reads the level only when AudioController.enableKey holds "yes", otherwise uses 0; for
	 * example an enabled value of "70" under volumeKey sets the bar and model to 70. Empty or null
	 * settings leave the bar unchanged.
	 */
	private void syncVolume() {
		Map currentSettings = this.lullabyState.lullaby.getVolumeSettings();
		if (currentSettings != null && currentSettings.size() != 0) {
			int level = 0;
			if (((String)currentSettings.get(AudioController.enableKey)).equals("yes")) {
				level = Integer.parseInt((String)currentSettings.get(AudioController.volumeKey));
			}

			this.volumeBar.setProgress(level);
			this.lullabyState.lullaby.setVolumeLevel(level);
			this.setControlEnabled(this.volumeBar, true);
		}

	}

	/**
	 * Stores the session and protocol before inflating, because initState reads both.
	 * removeAllViewsInLayout clears an earlier layout, so calling bind again does not stack a
	 * second copy.
	 */
	public void bind(CameraData session, Protocol connectionMode) {
		this.session = session;
		this.connectionMode = connectionMode;
		this.removeAllViewsInLayout();
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.lullabyPanel, this);
		this.systemSourceButton = this.findViewById(ViewIds.lullabySystemButton);
		this.sdSourceButton = this.findViewById(ViewIds.lullabySdButton);
		this.loadingBar = this.findViewById(ViewIds.lullabyProgress);
		this.statusText = this.findViewById(ViewIds.lullabyStatusText);
		this.timerButton = this.findViewById(ViewIds.lullabyTimerButton);
		this.playButton = this.findViewById(ViewIds.lullabyPlayButton);
		this.loopButton = this.findViewById(ViewIds.lullabyLoopButton);
		this.volumeBar = this.findViewById(ViewIds.lullabyVolumeBar);
		this.volumeMinIcon = this.findViewById(ViewIds.lullabyVolumeMin);
		this.volumeMaxIcon = this.findViewById(ViewIds.lullabyVolumeMax);
		this.sdSourceButton.setOnClickListener(this);
		this.systemSourceButton.setOnClickListener(this);
		this.timerButton.setOnClickListener(this);
		this.playButton.setOnClickListener(this);
		this.loopButton.setOnClickListener(this);
		this.volumeBar.setOnSeekBarChangeListener(new SeekBarListener());
		this.initState();
	}

	/**
	 * Drops every queued message so no update runs after the panel is done; the handler's weak
	 * reference already lets the panel itself be collected.
	 */
	public void release() {
		if (this.messageHandler != null) {
			this.messageHandler.removeCallbacksAndMessages((Object)null);
		}

	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == ViewIds.lullabyPlayButton) {
			if (this.lullabyState.lullaby.isPlaying()) {
				this.stopPlayback();
			} else {
				this.startPlayback();
			}
		} else if (viewId == ViewIds.lullabyTimerButton) {
			int currentIndex = Arrays.asList(LullabyOptions.timerValues).indexOf(this.lullabyState.lullaby.getTimer());
			currentIndex = (currentIndex + 1) % LullabyOptions.timerValues.length;
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(currentIndex, MessageType.LULLABY_TIMER));
		} else if (viewId == ViewIds.lullabyLoopButton) {
			int currentIndex = Arrays.asList(LullabyOptions.loopModes).indexOf(this.lullabyState.lullaby.getLoopMode());
			currentIndex = (currentIndex + 1) % LullabyOptions.loopModes.length;
			this.messageHandler.sendMessage(this.messageHandler.obtainMessage(currentIndex, MessageType.LULLABY_LOOP));
		} else if (viewId == ViewIds.lullabySystemButton) {
			List cachedList = this.lullabyState.lullaby.getSystemList();
			this.systemPickPending = true;
			// The dialog opens directly only when both the model list and the adapter rows exist;
			// otherwise the list is fetched.
			if (cachedList != null && cachedList.size() != 0 && this.systemMusicItems != null) {
				this.showSystemMusicDialog();
			} else {
				this.getSysMusicList();
			}
		} else if (viewId == ViewIds.lullabySdButton) {
			// Without a cached SD list it goes through getSDCardStatus, which checks the card
			// before fetching.
			List cachedList = this.lullabyState.lullaby.getSdList();
			this.sdPickPending = true;
			if (cachedList != null && cachedList.size() != 0 && this.systemMusicItems != null) {
				this.showSdMusicDialog();
			} else {
				this.getSDCardStatus();
			}
		}

	}

	// Runs panel updates on the UI thread; message.what carries the state or index
	private static class PanelHandler extends Handler {
		/**
		 * A weak reference, so messages still queued after the view is dropped neither keep it
		 * alive nor touch it once it is collected.
		 */
		private final WeakReference panelRef;

		public PanelHandler(LullabyPanel dialog) {
			this.panelRef = new WeakReference(dialog);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				if (message.obj == null) {
					return;
				}

				LullabyPanel panel = (LullabyPanel)this.panelRef.get();
				if (panel != null) {
					MessageType type = (MessageType)message.obj;
					switch (type) {
						case LULLABY_VIEW_LOADING:
							if (message.what == 0) {
								panel.setLoading(false);
							} else {
								panel.setLoading(true);
							}
							break;
						// what 1 is the SD card error and what 2 the empty SD list; other values
						// show nothing.
						case LULLABY_ERROR_MESSAGE:
							if (message.what == 1) {
								panel.showErrorDialog(panel.context.getString(StringIds.sdCardErrorTitle), panel.context.getString(StringIds.sdCardErrorMessage));
							} else if (message.what == 2) {
								panel.showErrorDialog(panel.context.getString(StringIds.sdMusicEmptyTitle), panel.context.getString(StringIds.sdMusicEmptyMessage));
							}
							break;
						case LULLABY_PLAYSTATUS:
							if (message.what == 1) {
								panel.updatePlayStatus(true);
							} else {
								panel.updatePlayStatus(false);
							}
							break;
						// For TIMER and LOOP, what is an option index, not a flag.
						case LULLABY_TIMER:
							panel.applyTimer(message.what);
							break;
						case LULLABY_LOOP:
							panel.applyLoopMode(message.what);
							break;
						// what 1 fetches the SD list after a good card status; what 2 checks the
						// card again.
						case LULLABY_UI_ACTION:
							if (message.what == 1) {
								panel.getSdMusicList();
							} else if (message.what == 2) {
								panel.getSDCardStatus();
							}
							break;
						case LULLABY_UPDATEPANELVIEW:
							if (message.what == 1) {
								panel.updateSourceUi(true);
							} else {
								panel.updateSourceUi(false);
							}
							break;
						case LULLABY_VOLUME:
							panel.syncVolume();
							break;
						case LULLABY_MUSICLIST:
							panel.updateControls();
							break;
						// Success re-enables the bar; failure shows a toast and resets the bar
						// from the cached settings. Both then clear loading, which also re-enables
						// the rest of the controls.
						case LULLABY_SET_VOLUME:
							if (message.what == 1) {
								panel.setControlEnabled(panel.volumeBar, true);
							} else {
								Toast.makeText(panel.context, StringIds.setVolumeFailed, Toast.LENGTH_SHORT).show();
								panel.syncVolume();
							}

							panel.setLoading(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.handleMessage(message);
		}
	}

	/**
	 * Acts only when a drag ends, so each gesture sends at most one volume change.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private SeekBarListener() {
		}

		// Snaps the volume to steps of ten, keeping 0 and 100 as they are
		private int roundVolume(int volume) {
			if (volume != 0 && volume != 100) {
				// Integer division runs before the round, so 47 gives 47 / 10 = 4 and then 40, and
				// 49 also gives 40.
				volume = Math.round(volume / 10) * 10;
			}

			return volume;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int newVolume = seekBar.getProgress();
			Map currentSettings = LullabyPanel.this.lullabyState.lullaby.getVolumeSettings();
			// Sends only when no settings are cached or the cached level differs from the bar;
			// with null settings the parse is skipped by the short-circuit.
			if (currentSettings == null || Integer.parseInt((String) currentSettings.get(AudioController.volumeKey)) != newVolume) {
				newVolume = this.roundVolume(newVolume);
				if (LullabyPanel.this.cameraApi != null) {
					LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_VIEW_LOADING));
					// On success the bar's current progress is written into the cached settings
					// and the model, so a later syncVolume or comparison uses it.
					LullabyPanel.this.cameraApi.sendAudioChannel(newVolume, new BooleanCallback() {
						@Override
						public void onResult(boolean success) {
							if (!success) {
								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(0, MessageType.LULLABY_SET_VOLUME));
							} else {
								Map settings = LullabyPanel.this.lullabyState.lullaby.getVolumeSettings();
								if (settings != null && settings.size() > 0) {
									settings.put(AudioController.volumeKey, String.valueOf(LullabyPanel.this.volumeBar.getProgress()));
									LullabyPanel.this.lullabyState.lullaby.setVolumeLevel(LullabyPanel.this.volumeBar.getProgress());
								}

								LullabyPanel.this.messageHandler.sendMessage(LullabyPanel.this.messageHandler.obtainMessage(1, MessageType.LULLABY_SET_VOLUME));
							}

						}
					});
				}

				// The bar stays disabled until SET_VOLUME or a loading-off message enables it
				// again.
				seekBar.setEnabled(false);
			}

		}
	}
}
