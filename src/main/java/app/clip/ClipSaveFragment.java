/*
 * Lets the user name and save a recorded time range as a new clip, or rename an existing clip,
 * then routes back once the server accepts it. initViews reads the arguments, registers for API
 * results and builds the dialogs. loadData wires the buttons and fills in the time and duration
 * labels, and the save click sends saveClip or updateClip through the OpenApiHelper. Results
 * arrive in onApiResult only while this fragment is registered as a callback, which is undone on a
 * successful result or in navigateBack. The progress and error dialogs are created once and reused
 * for every attempt.
 */
package app.clip;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.base.BaseNvrFragment;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.download.CloudRecordingUtils;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.sylelix.ui.NvrPageRouterFragment;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

public class ClipSaveFragment extends BaseNvrFragment
  implements ApiCallback
{
  /**
   * Used by all four error dialogs. A click on any dialog's button dismisses every one of them, so
   * whichever dialog is showing closes.
   */
  private class DialogButtonListener
    implements CustomDialog.DialogActionListener
  {
    private DialogButtonListener()
    {
    }

    @Override
    public void onCheckedChange(CompoundButton p1, boolean p2)
    {
    }

    @Override
    public void onItemClick2(AdapterView p1, View p2, int p3, long p4)
    {
    }

    @Override
    public void onViewClick(View p1)
    {
      ClipSaveFragment.this.errorDialog.dismiss();
      ClipSaveFragment.this.error464Dialog.dismiss();
      ClipSaveFragment.this.error465Dialog.dismiss();
      ClipSaveFragment.this.error463Dialog.dismiss();
    }
  }

  /**
   * False when SAVE_MODE is 1, which creates a new clip from startTime to endTime. True for every
   * other mode, where clipId names the clip to rename.
   */
  boolean clipIdMode = false;
  String clipId = "";
  CustomDialog error463Dialog;
  CustomDialog error464Dialog;
  CustomDialog error465Dialog;
  CustomDialog errorDialog;
  EditText fileNameInput;
  TextView durationText;
  TextView startTimeText;
  TextView endTimeText;
  Button saveButton;
  Button cancelButton;
  OpenApiHelper saveManager;
  DialogView progressDialog;
  String mydlinkId;
  /**
   * Epoch milliseconds taken from the arguments. Both stay 0 when there are no arguments.
   */
  long startTime = 0L;
  long endTime = 0L;

  @Override
  protected FragmentBase.ToolbarConfig createBarConfig()
  {
    FragmentBase.ToolbarConfig localToolbarConfig = new FragmentBase.ToolbarConfig();
    localToolbarConfig.title = getActivity().getResources().getString(StringRes.saveClipTitle);
    return localToolbarConfig;
  }

  @Override
  protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
  {
    return null;
  }

  @Override
  protected int getLayoutId()
  {
    return LayoutRes.fragmentClipSave;
  }

  @Override
  protected void initViews()
  {
    View localView = getContentView();
    saveButton = ((Button)localView.findViewById(ViewIds.saveButton));
    cancelButton = ((Button)localView.findViewById(ViewIds.cancelButton));
    fileNameInput = ((EditText)localView.findViewById(ViewIds.fileNameInput));
    startTimeText = ((TextView)localView.findViewById(ViewIds.startTimeText));
    endTimeText = ((TextView)localView.findViewById(ViewIds.endTimeText));
    durationText = ((TextView)localView.findViewById(ViewIds.durationText));
    // Without arguments the fields keep their defaults and the name box stays empty.
    Bundle localBundle2 = getArguments();
    if (localBundle2 != null)
    {
      mydlinkId = localBundle2.getString("MydlinkID");
      startTime = localBundle2.getLong("StartTime");
      endTime = localBundle2.getLong("EndTime");
      // getInt returns 0 for a missing key, so a missing SAVE_MODE also selects rename mode.
      if (localBundle2.getInt("SAVE_MODE") == 1)
      {
        clipIdMode = false;
      }
      else
      {
        // Any other save mode works on the existing clip given by CLIP_ID
        createBarConfig().title = getString(StringRes.editClipTitle);
        clipIdMode = true;
      }
      clipId = localBundle2.getString("CLIP_ID");
      String fileName = localBundle2.getString("FILE_NAME");
      if (fileName == null)
        fileName = "";
      // A null or empty FILE_NAME is replaced by startTime formatted as twelve digits (year,
      // month, day, hour, minute) in the device's default zone.
      if (fileName.isEmpty())
      {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        String defaultName = dateFormat.format(Long.valueOf(startTime));
        fileNameInput.setText(defaultName);
      }
      else
      {
        fileNameInput.setText(fileName);
      }
    }
    (saveManager = getDeviceInfo()).addCallback(this);
    HostActivity activity = (HostActivity)getActivity();
    int titleRes = StringRes.errorDialogTitle;
    String title = getString(titleRes);
    int buttonRes = StringRes.errorDialogButton;
    // All four error dialogs share the same title and button text and differ only in their
    // message.
    error464Dialog = activity.createAlertDialog(title, getString(buttonRes), getString(StringRes.clipError464Message), new DialogButtonListener(), false);
    error463Dialog = ((HostActivity)getActivity()).createAlertDialog(getString(titleRes), getString(buttonRes), getString(StringRes.clipError463Message), new DialogButtonListener(), false);
    errorDialog = ((HostActivity)getActivity()).createAlertDialog(getString(titleRes), getString(buttonRes), getString(StringRes.clipSaveFailedMessage), new DialogButtonListener(), false);
    error465Dialog = ((HostActivity)getActivity()).createAlertDialog(getString(titleRes), getString(buttonRes), getString(StringRes.clipError465Message), new DialogButtonListener(), false);
    progressDialog = ((HostActivity)getActivity()).createProgressDialog("", 0, null);
  }

  @Override
  protected boolean isTopBarVisible()
  {
    return false;
  }

  @Override
  protected void loadData()
  {
    Button localButton = saveButton;
    View.OnClickListener local2 = new View.OnClickListener()
    {
      @Override
      public void onClick(View p1)
      {
        Integer localInteger = 0;
        if (saveManager != null)
        {
          String str1 = fileNameInput.getText().toString();
          boolean bool = str1.isEmpty();
          // An empty name sends no request and shows no message, so the save button has no effect.
          if (!bool)
          {
            // The loading dialog stays up until onApiResult dismisses it.
            progressDialog.showLoading();
            if (!clipIdMode)
            {
              // Both times are sent as decimal strings of epoch milliseconds.
              saveManager.saveClip(mydlinkId, str1, String.valueOf(startTime), String.valueOf(endTime), OpenApiHelper.ClipType.normal, null, localInteger);
              return;
            }
            // Rename mode sends only the clip id and the new name; the stored start and end times
            // are not sent.
            saveManager.updateClip(mydlinkId, clipId, str1, true, localInteger);
          }
        }
      }
    };
    localButton.setOnClickListener(local2);
    Button localButton2 = cancelButton;
    View.OnClickListener local3 = new View.OnClickListener()
    {
      @Override
      public void onClick(View p1)
      {
        navigateBack();
      }
    };
    localButton2.setOnClickListener(local3);
    // The pattern has no explicit locale, so month names follow the default locale.
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss");
    Long startTime2 = Long.valueOf(startTime);
    String startTimeStr = localSimpleDateFormat.format(startTime2);
    TextView startTimeText2 = startTimeText;
    startTimeText2.setText(startTimeStr);
    Long endTimeLong = Long.valueOf(endTime);
    String endTimeStr = localSimpleDateFormat.format(endTimeLong);
    TextView endTimeText2 = endTimeText;
    endTimeText2.setText(endTimeStr);
    long long2 = endTime - startTime;
    // The duration is read as minutes and seconds of a time value, so no zone offset may apply
    Calendar localCalendar = Calendar.getInstance();
    localCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    localCalendar.setTimeInMillis(long2);
    // Only the minute and second fields are read. For example, a 95,000 ms span yields minute 1
    // and second 35.
    int minute = localCalendar.get(Calendar.MINUTE);
    String minutesUnit = getString(StringRes.minutesUnit);
    int second = localCalendar.get(Calendar.SECOND);
    String secondsUnit = getString(StringRes.secondsUnit);
    String durationStr = minute + " " + minutesUnit + second + " " + secondsUnit;
    TextView durationText2 = durationText;
    durationText2.setText(durationStr);
  }

  @Override
  public void navigateBack()
  {
    OpenApiHelper localOpenApiHelper = saveManager;
    // The callback is removed first, so a result that arrives after the fragment leaves is not
    // handled here.
    localOpenApiHelper.removeCallback(this);
    super.navigateBack();
  }

  @Override
  protected void onLeftButtonClick()
  {
  }

  @Override
  protected void onLeftButtonClick2()
  {
  }

  @Override
  protected void onOkClick()
  {
  }

  @Override
  protected void onRightButtonClick()
  {
  }

  @Override
  protected void onRightButtonClick2()
  {
  }

  @Override
  public void onApiResult(int type, Object response2)
  {
    OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse)response2;
    // Only result types 1300 and 1303 are handled. Any other type, or a null response, is ignored
    // and leaves the progress dialog showing.
    if ((response != null) && ((type == 1300) || (type == 1303)))
    {
      progressDialog.dismiss();
      // On failure the callback stays registered, so the user can close the dialog and press save
      // again. Codes 464, 463 and 465 each have their own message, and any other non-200 code
      // shows the generic one.
      if (response.getStatusCode().intValue() != 200)
      {
        if (response.getStatusCode().intValue() == 464)
        {
          error464Dialog.show();
          return;
        }
        if (response.getStatusCode().intValue() == 463)
        {
          error463Dialog.show();
          return;
        }
        if (response.getStatusCode().intValue() == 465)
        {
          error465Dialog.show();
          return;
        }
        errorDialog.show();
        return;
      }
      // On success the fragment stops listening before it navigates away.
      saveManager.removeCallback(this);
      Object pageIndex = null;
      // If the page index is missing, unreadable or not an Integer, pageIndex stays null or is
      // skipped, and the fragment stays open with no further results delivered.
      try
      {
        pageIndex = getData(NvrPageRouterFragment.pageIndexKey);
      }
      catch (Exception e)
      {
        pageIndex = null;
      }
      if ((pageIndex != null) && (pageIndex instanceof Integer))
      {
        int pageIndexInt = ((Integer)pageIndex).intValue();
        // Index 1001 is replaced by 1002 and the stack returns to FragmentGateway. Index 3000 is
        // kept and also sets the new-clip flag through CloudRecordingUtils. Any other Integer
        // becomes 3002. The last two cases both return to NvrPageTab.
        if (pageIndexInt == 1001)
        {
          setData(NvrPageRouterFragment.pageIndexKey, Integer.valueOf(1002));
          popBackStackTo("FragmentGateway");
        }
        else if (pageIndexInt == 3000)
        {
          CloudRecordingUtils.setHasNewClip(getActivity(), true);
          setData(NvrPageRouterFragment.pageIndexKey, Integer.valueOf(3000));
          popBackStackTo("NvrPageTab");
        }
        else
        {
          setData(NvrPageRouterFragment.pageIndexKey, Integer.valueOf(3002));
          popBackStackTo("NvrPageTab");
        }
      }
    }
  }
}
