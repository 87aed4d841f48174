/*
 * Waits for a device to finish registering with a remote service after the user presses OK, then
 * returns the wizard to the device list page. startBinding reads the client and the target device
 * id from the shared wizard config, shows the loading dialog and sends a request tagged 1007.
 * onApiResult receives every reply, finds the target in the returned list and sends a detail query
 * tagged 1008. It then polls again once a second until the device reports ready or ten checks
 * fail. The bindTask field holds the one request being awaited, and replies for any other task are
 * ignored.
 */
package app.wizard;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ble.BleController;
import app.dialog.DialogView;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.BottomBarFragment.BottomBarMode;
import app.host.DataManager;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.model.AppInfo;
import app.model.Caption;
import app.model.TaskDetail;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;

import java.util.ArrayList;
import java.util.List;

public class DeviceBindingFragment extends BaseWizardFragment implements ApiCallback
{
  
  private View rootView;
  /**
   * Client taken from the wizard config in startBinding; this fragment registers itself there as
   * the callback, so every reply arrives in onApiResult.
   */
  private OpenApiHelper bindManager = null;
  /**
   * Compared against the user agent of AppInfo items and the name of TaskDetail items to pick out
   * the device being bound.
   */
  private String targetDeviceId = "";
  private ArrayList deviceList = null;
  private ArrayList scanResults = null;
    
  private WizardFlow wizardFlow;
  /**
   * Handle of the one request currently awaited; it is cleared when its reply is accepted, so a
   * late or repeated reply for an older task fails the equals check and is dropped.
   */
  private AsyncTask bindTask;
  
  private DialogView loadingDialog;
  
  /**
   * Together with retryCount this caps the not-ready checks: the tenth failed readiness check ends
   * binding instead of scheduling another poll.
   */
  private final int maxRetries = 10;
  private int retryCount = 0;
    
  /**
   * Returns the first TaskDetail whose name equals targetDeviceId, or null for a null list or no
   * match; an element of another type throws ClassCastException, which onApiResult catches and
   * turns into finishBinding.
   */
  private TaskDetail findMatchingDevice(ArrayList deviceList)
  {
    if (deviceList != null)
    {
      for (Object item : deviceList)
      {
        TaskDetail taskDetail = (TaskDetail) item;
        if (taskDetail.getName().equals(targetDeviceId))
        {
          return taskDetail;
        }
      }
    }
    return null;
  }
    
  /**
   * Same search over AppInfo items, keyed on the user agent; used on the 1007 device-list reply.
   */
  private AppInfo findMatchingModel(ArrayList deviceList)
  {
    if (deviceList != null)
    {
      for (Object item : deviceList)
      {
        AppInfo appInfo = (AppInfo) item;
        if (appInfo.getUserAgent().equals(targetDeviceId))
        {
          return appInfo;
        }
      }
    }
    return null;
  }
  
  @TargetApi(Build.VERSION_CODES.Q)
  private void finishBinding()
  {
    // On Android Q and later the network callback stored under "NetworkCallback" is unregistered
    // first, and leaving the page is held back by 10000 ms; older versions dismiss the dialog and
    // navigate at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ConnectivityManager manager = this.getConnectivityManager();
      ConnectivityManager.NetworkCallback networkCallback = (ConnectivityManager.NetworkCallback) getData("NetworkCallback");      
      if (manager != null && networkCallback != null) {
        manager.unregisterNetworkCallback(networkCallback);
      }      
      
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (loadingDialog != null)
          {
            loadingDialog.dismiss();
          }
          // Flag left in shared data before navigation, set the same way on both branches.
          setData("id_bind_refresh", "1");  
          wizardFlow.gotoPage("WizardDeviceList");                
        }
      }, 10000);    
    }    
    else
    {
      if (loadingDialog != null)
      {
        loadingDialog.dismiss();
      }
      setData("id_bind_refresh", "1");  
      wizardFlow.gotoPage("WizardDeviceList");   
    }          
  }
   
  /**
   * Runs a background thread that disconnects the BleController stored under "BleCrrl", if one is
   * stored; called once from onCreateView.
   */
  void startBleService() {
    try
    {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {          
          BleController ctrl = (BleController)getData("BleCrrl");
          if(ctrl != null)
          {
            ctrl.disconnect();
          }          
        }
      });
      thread.start();      
    }
    catch (Exception ex)
    {
      ex.printStackTrace();      
    }
  }
  
  void startBinding()
  {
    // Returns without showing the dialog or sending anything if the data manager or the
    // "WizardLIBDataDef" config is missing.
    DataManager dataManager = ((HostActivity) getActivity()).getDataManager();
    if (dataManager == null)
      return;
    
    WizardConfig config = (WizardConfig)dataManager.getData("WizardLIBDataDef");
    if (config == null)
      return;
    
    bindManager  = config.getClient();
    bindManager.setCallback(this);
    targetDeviceId = config.getSettings().deviceId;    
    
    if (this.loadingDialog != null)
    {
      this.loadingDialog.show();
    }
    
    // Reset so each OK press gets a fresh budget of ten readiness checks.
    retryCount = 0;
    bindTask = bindManager.getDeviceList(1007);
  }
  
  @Override
  protected ToolbarConfig createBarConfig()
  {
    getTitleBarConfig().title = getResources().getString(ResIds.bindDeviceTitle);    

    return getTitleBarConfig();
  }
  
  @Override
  protected BottomBarConfig createBottomBarConfig()
  {
    getBottomBarConfig().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
    getBottomBarConfig().okText = getResources().getString(ResIds.bindOkText);

    return getBottomBarConfig();
  }
  
  @Override
  public void onApiResult(int subResult, Object value)
  {
    try
    {
      ApiResponse response = (ApiResponse) value;

      // Status 533 and status 431 are handled before the request tag is looked at; each dismisses
      // the dialog and shows its own notice through the host activity.
      if (response != null && response.getStatusCode() == 533)
      {
        loadingDialog.dismiss();

        ((HostActivity) getActivity()).showNotice("id_maintenance", null);

        return;
      } 
      else if (response != null && response.getStatusCode() == 431) 
      {
        loadingDialog.dismiss();

        ((HostActivity) getActivity()).showNotice("id_service_shutdown",null);

        return;
      }

      // The error code carries the tag (1007 or 1008) passed when the call was made, which routes
      // the reply to the matching step.
      if (response.getErrorCode() == 1007)
      {
        if ((bindTask != null) && (bindTask.equals(response.getTask())))
        {
          bindTask = null;
          // Only a 200 reply moves on; any other status clears bindTask and sends nothing further.
          if (response.getStatusCode() == 200)
          {
            deviceList = (ArrayList) response.getData();
            List captionList = new ArrayList();

            // The matching AppInfo is wrapped in a one-element Caption list, with the session id
            // as hint, the locale as text and the user agent as code, for the detail query.
            AppInfo matchingModel = findMatchingModel(deviceList);
            if (matchingModel != null)
            {
              Caption captionItem = new Caption();
              captionItem.setHint(matchingModel.getSessionId());
              captionItem.setText(matchingModel.getLocale());
              captionItem.setCode(matchingModel.getUserAgent());              
              captionList.add(captionItem);
              
              bindTask = bindManager.queryDeviceInfo(captionList, 1008);
            }
            else
            {
              finishBinding();
            }
            
          }
        }
      }
      else if (response.getErrorCode() == 1008)
      {
        if ((bindTask != null) && (bindTask.equals(response.getTask())))
        {
          bindTask = null;
          scanResults = (ArrayList) response.getData();

          TaskDetail matchingDetail = findMatchingDevice(scanResults);

          if (matchingDetail != null)
          {            
            boolean active = matchingDetail.getActive();
            // The device counts as ready only when it is active, has a non-empty author and has a
            // color that is neither empty nor "0".
            boolean validAuthor = (matchingDetail.getAuthor() == null || matchingDetail.getAuthor().equals("")) ? false : true;
            boolean validColor = (matchingDetail.getColor() == null || matchingDetail.getColor().equals("0") || matchingDetail.getColor().equals("")) ? false : true; 
            if (!active || !validAuthor || !validColor)
            {
              retryCount++;
              // Example: not-ready checks one through nine each post a fresh 1007 request after
              // 1000 ms, which leads to another 1008 query; the tenth not-ready check calls
              // finishBinding.
              if (retryCount == maxRetries)
              {
                finishBinding();
              }
              else
              {
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    bindTask = bindManager.getDeviceList(1007);
                  }
                }, 1000);               
              }
            }
            else {
              finishBinding();
            }              
          }
          else
          {
            finishBinding();
          }
        }
      }

    } catch (Exception ex)
    {
      // Any exception while handling a reply, such as a bad cast, still routes to finishBinding,
      // which dismisses the dialog and leaves the page.
      ex.printStackTrace();    
      finishBinding();
    }

  }
  
  @Override
  protected void onOkClick()
  {
    startBinding();
    
  }
  
  /**
   * The hardware back key is ignored while this page is shown.
   */
  @Override
  public void onBackKey()
  {
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
       
    wizardFlow = WizardFlow.getInstance(getActivity());
    
    startBleService();
    
    // The loading dialog is built once here and only shown later, by startBinding.
    loadingDialog = DeviceUtils.fetchDevices(getActivity(), "", 60000, null);
    
    return rootView;
  }

  @Override
  protected boolean isWeightedLayoutEnabled()
  {    
    return true;
  }

  @Override
  protected int getContentLayoutId()
  {
    return LayoutIds.deviceBinding;
  }
 
 
}
