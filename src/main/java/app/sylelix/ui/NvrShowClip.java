/*
 * Plays one recorded clip from an NVR through a request chain started in loadData. The start time
 * comes from the fragment arguments, and loadData shifts it to 6 s earlier and sets the end 600 s
 * after that. initiateNvrSession then sends request 1200. onApiResult takes the session value from
 * a successful 1200 reply, sends request 1208 for the play list, and plays the returned URL in the
 * MediaView. A loading dialog stays up until the media view reports event 1891 or 1892, or a
 * request fails. A play icon toggles pause and resume and hides itself 5 s after the last tap.
 */
package app.sylelix.ui;

import app.base.BaseNvrFragment;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.model.ExpiringValue;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;

import java.text.DateFormat;

public class NvrShowClip extends BaseNvrFragment implements ApiCallback {
    private View rootView4;
    private OpenApiHelper nvrClient;
    private DialogView       loadingDialog3;
    private TextView           statusText;
    private ImageView playIcon;
    private String mydlinkId;
    private String startTime;
    private String endTime;
    private MediaView mediaView;
    /**
     * Cleared on the first navigateBack, so a second call, such as a repeat of media event 1893,
     * returns early instead of changing the page index again.
     */
    private boolean goBackEnabled = true;
    /**
     * Only the latest timer is kept. Each tap cancels the previous one so that a stale timer
     * cannot hide the icon early.
     */
    private ControlsHideTimer hideTimer;
    /**
     * Both times are epoch-millisecond strings. They are only formatted for the log and then
     * passed unchanged, with request id 1200, which onApiResult matches.
     */
    private void initiateNvrSession(){
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String startString = dateFormat.format(Long.parseLong(startTime));
        String endString = dateFormat.format(Long.parseLong(endTime));

        Log.i("tag","** NvrInitiate");
        Log.i("tag","startTime = " + startString + " ("+startTime+")");
        Log.i("tag","endTime   = " + endString + " ("+endTime+")");

        nvrClient.nvrInitiate(mydlinkId,startTime,endTime,1200);
    }

    /**
     * Null means this page asks for no bottom bar.
     */
    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig toolbarConfig = new FragmentBase.ToolbarConfig();
        toolbarConfig.title = getActivity().getResources().getString(StringRes.titleShowClip);
        return toolbarConfig;
    }

    @Override
    protected int getLayoutId() { return LayoutRes.layoutShowClip; }

    /**
     * Goes back to the events page code 3001 if that was the stored index, and to the timeline
     * code 3000 otherwise.
     */
    @Override
    public void navigateBack() {
        if (!goBackEnabled) {
            AppLog.log("NvrShowClip", "goBack", "again");
            return;
        }
        goBackEnabled = false;
        // Assumes an Integer is stored under the page key. A missing value makes the unboxing
        // throw before super.navigateBack runs.
        int curIndex = ((Integer) getData(NvrPageRouterFragment.pageIndexKey)).intValue();
        if (curIndex != 3001) {
            setData(NvrPageRouterFragment.pageIndexKey, 3000);
        } else {
            setData(NvrPageRouterFragment.pageIndexKey, 3001);
        }
        super.navigateBack();
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    /**
     * The toolbar config from createBarConfig exists, but the top bar is reported hidden for this
     * page.
     */
    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    /**
     * Handles both request ids in one place. A failed status shows the code and body in
     * statusText, and a success moves to the next step. Any exception, including a wrong cast, is
     * logged and drops the chain.
     */
    @Override
    public void onApiResult(int nType, Object obj) {
        try {
            OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse)obj;
            // A null response only dismisses the loading dialog, with no message shown.
            if (response == null) {
                loadingDialog3.dismiss();
                return;
            }
            // Step one: a 200 reply carries an ExpiringValue whose value is the session passed to
            // fetchNvrPlayList under id 1208.
            if (nType == 1200) {
                if (response.getStatusCode() != 200) {
                    loadingDialog3.dismiss();
                    // failed
                    String errInfo = "NvrInitiate fail: ("+response.getStatusCode() + ") " + response.getBody();
                    statusText.setText(errInfo);
                    statusText.setVisibility(View.VISIBLE);
                    Log.i("tag","id_nvrInitiate fail: ("+response.getStatusCode() + ") " + response.getBody());
                } else {
                    // success
                    ExpiringValue<String> content = (ExpiringValue<String>) response.getData();
                    nvrClient.fetchNvrPlayList(content.getValue(),1208);
                    Log.i("tag","session "+content.getValue());
                }
            } else if(nType == 1208) {
                if (response.getStatusCode() != 200) {
                    loadingDialog3.dismiss();
                    // failed
                    String errInfo = "fetchNvrPlayList fail: ("+response.getStatusCode() + ") " + response.getBody();
                    statusText.setText(errInfo);
                    statusText.setVisibility(View.VISIBLE);
                    Log.i("tag","id_fetchNvrPlayList fail: ("+response.getStatusCode() + ") " + response.getBody());
                } else {
                    // success
                    // take url
                    String playUrl = response.getErrorMessage();
                    if (playUrl == null || playUrl.isEmpty()) {
                        loadingDialog3.dismiss();
                        return;
                    }
                    Log.i("tag","URL "+playUrl);
                    // Plays the URL once as a file source, without looping. The loading dialog
                    // stays up until the media listener dismisses it.
                    MediaConfig cfg = new MediaConfig();
                    cfg.setSourceType(MediaConfig.SourceType.FILE);
                    cfg.setLooping(false);
                    mediaView.setConfig(cfg);
                    mediaView.play(playUrl);
                }
            }
        } catch (Exception e) {
            Log.e("tag", "NvrShowClip onEventRcv Exception, "+e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Undoes what initViews set up: it locks the screen to portrait and clears keep-screen-on. It
     * also detaches the API callback, so replies arriving while paused are not handled.
     */
    @Override
    public void onPause() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            nvrClient.unregisterCallback(this);
            mediaView.pauseVideo();
        } catch (Exception e) {
            Log.i("tag","NvrShowClip removeListener Exception");
        }
        super.onPause();
    }

    /**
     * Fetches the client again and re-registers, pairing with the unregister in onPause.
     * Exceptions, such as mediaView not being set yet, are only logged.
     */
    @Override
    public void onResume() {
        try {
            nvrClient = getDeviceInfo();
            nvrClient.registerCallback(this);
            mediaView.resumeVideo();
        } catch (Exception e) {
            Log.i("tag","NvrShowClip onResume Exception");
        }
        super.onResume();
    }

    /**
     * Must run before loadData, which shows the loadingDialog3 created here. It also reads the
     * clip start time and device id from the arguments.
     */
    @Override
    protected void initViews() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        rootView4 = getContentView();
        mediaView = (MediaView) rootView4.findViewById(ViewIds.mediaView);
        statusText = (TextView)rootView4.findViewById(ViewIds.statusText);
        statusText.setVisibility(View.INVISIBLE);

        // Timeout dialog set to 60000 ms. Its timeout callback does nothing.
        loadingDialog3 = ((HostActivity) getActivity()).showTimeoutDialog("", 60000, new DialogFactory.TimeoutCallback() {
            @Override
            public void onTimeout() {
            }
        });

        playIcon = (ImageView) rootView4.findViewById(ViewIds.playIcon);

        // Tapping the icon toggles playback. While playing it pauses and shows the pause drawable,
        // otherwise it resumes and shows the play drawable. Either way the icon shows again for 5
        // s.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaView.isPlaying()) {
                    playIcon.setImageDrawable(getResources().getDrawable(DrawableRes.pauseIcon));
                    playIcon.setVisibility(View.VISIBLE);
                    mediaView.pauseVideo();
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    // Both arguments are 5000 ms, so onTick fires at most once and onFinish hides
                    // the icon 5 s after this tap.
                    hideTimer = new ControlsHideTimer(5000,5000);
                    hideTimer.start();
                } else {
                    playIcon.setImageDrawable(getResources().getDrawable(DrawableRes.playIcon));
                    playIcon.setVisibility(View.VISIBLE);
                    mediaView.resumeVideo();
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    hideTimer = new ControlsHideTimer(5000,5000);
                    hideTimer.start();
                }
            }
        });

        // Events 1891 and 1892 both dismiss the loading dialog. Event 1893 calls navigateBack,
        // which goBackEnabled limits to one run. Other event types are only logged.
        mediaView.setListener(new MediaView.MediaListener() {
            @Override
            public void onMediaEvent(int type, Object param) {

                AppLog.log("NvrShowClip", "mVideoView listener", "nType:" + type);
                switch (type) {
                    case 1891:
                        loadingDialog3.dismiss();
                        break;

                    case 1892:
                        loadingDialog3.dismiss();
                        break;

                    case 1893:
                        navigateBack();
                        break;
                }
            }
        });
        // Tapping the video only shows the icon and restarts the hide timer. Playback itself is
        // never paused or resumed from here.
        mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaView.isPlaying()) {
                    playIcon.setImageDrawable(getResources().getDrawable(DrawableRes.playIcon));
                    playIcon.setVisibility(View.VISIBLE);
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    hideTimer = new ControlsHideTimer(5000,5000);
                    hideTimer.start();
                } else {
                    playIcon.setImageDrawable(getResources().getDrawable(DrawableRes.pauseIcon));
                    playIcon.setVisibility(View.VISIBLE);
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    hideTimer = new ControlsHideTimer(5000,5000);
                    hideTimer.start();
                }
            }
        });


        // Without arguments, both fields stay null. With arguments but no "starttime", the empty
        // default makes Long.parseLong throw in loadData.
        if (getArguments() != null) {
            mydlinkId = getArguments().getString("mydlinkid","");
            startTime = getArguments().getString("starttime","");
        }
    }

    /**
     * A CountDownTimer used only for its finish callback, which hides playIcon.
     */
    class ControlsHideTimer extends CountDownTimer {
        public ControlsHideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { //提供倒數過程,每幾秒要做什麼事情
        }

        @Override
        public void onFinish() { //完成後要做什麼
            // Runs on the thread that created the timer, the click handler's thread, so the view
            // can be changed directly.
            playIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registers the callback, shows the loading dialog and shifts the time window before sending
     * the first request. It needs loadingDialog3 and startTime from initViews.
     */
    @Override
    protected void loadData() {
        // register listener
        nvrClient = getDeviceInfo();
        nvrClient.registerCallback(this);
        loadingDialog3.show();
        // start 6 s before the clip and cover 10 minutes
        startTime = "" + (Long.parseLong(startTime) - 1000 * 6);
        // endTime is derived from the already shifted startTime. For example, a start of 100000
        // becomes 94000, and endTime becomes 694000.
        endTime   = "" + (Long.parseLong(startTime) + 1000 * 600);
        // call id_nvrInitiate
        initiateNvrSession();
    }
}
