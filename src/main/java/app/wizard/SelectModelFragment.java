/*
 * Shows the camera models available to the wizard and routes the user onward once one is tapped.
 * loadModelMap groups the "Camera" entries of the shared WizardConfig by model and then by
 * hardware version. populateModelList turns that grouping into sorted rows with an outfit icon and
 * publishes it under "modellist". A tap stores the row under "selectmodel": a model with several
 * versions goes to the hardware-version page, while a single-version model is recorded under
 * "SelectDeviceData" and goes straight to the power-on page.
 */
package app.wizard;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.log.AppLog;

import com.drarano.framework.ui.control.MyScrollList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectModelFragment extends BaseListWizardFragment
{
  ModelAdapter modelAdapter;
  List models;
  /**
   * Model name mapped to a map of hardware version to CameraEntry; rebuilt by loadModelMap and
   * shared under "modellist".
   */
  HashMap modelMap;
  MyScrollList modelList;
  int selectedPosition = 0;
  boolean firstLoad = true;
  View rootView12;
  
  final String pageTag = "Wizard_SelectDeviceModel";
  final int codeCancel = 2001;
  final int codeFirst = 1002;
  final int codeSecond = 1003;
  final int codeThird = 1004;  
  final int codeHwVer = 3001;
    
  WizardConfig dataStore;
  WizardConfig.CameraEntry selectedDevice;

  String selectedHwVer = "";
  String selectedModel = "";
  
  public SelectModelFragment()
  {
    models = new ArrayList();
    modelMap = new HashMap();
  }
  
  /**
   * Each row is a HashMap with "modelname", "hwver" (the version map) and "modelicon". The icon
   * comes from the "outfit" list in the setupSteps of whichever version the key iterator returns
   * first.
   */
  private void populateModelList()
  {
    if (modelMap == null)
    {
      return;
    }
    
    models.clear();
    Iterator entries = modelMap.keySet().iterator();    
    while (entries.hasNext())
    {
      String key = (String)entries.next();      
      
      HashMap value = new HashMap();
      value.put("modelname", key);
      
      int iconId = ImageRes.defaultIcon;
      try
      {
        HashMap deviceData = (HashMap) modelMap.get(key);
        WizardConfig.CameraEntry configData = (WizardConfig.CameraEntry) deviceData.get(((String) deviceData.keySet().iterator().next()).toString());
        
        // The checks run in a fixed order and later matches overwrite earlier ones: an outfit list
        // with both "outfit_bullet" and "outfit_dome" gets the dome icon, and "outfit_powderbox"
        // wins over every other outfit.
        if (configData.setupSteps.containsKey("outfit"))
        {
          List outfits = (ArrayList) configData.setupSteps.get("outfit");
          
          if (outfits.contains("outfit_bullet"))
          {
            iconId = ImageRes.bulletIcon;
          }
          if (outfits.contains("outfit_cube"))
          {
            iconId = ImageRes.cubeIcon;
          }
          if (outfits.contains("outfit_dome"))
          {
            iconId = ImageRes.domeIcon;
          }
          if (outfits.contains("outfit_sopher"))
          {
            iconId = ImageRes.sopherIcon;
          }
          if (outfits.contains("outfit_cylinder"))
          {
            iconId = ImageRes.cylinderIcon;
          }
          if (outfits.contains("outfit_telescope"))
          {
            iconId = ImageRes.telescopeIcon;
          }
          if (outfits.contains("outfit_lollipop"))
          {
            iconId = ImageRes.lollipopIcon;
          }
          if (outfits.contains("outfit_powderbox"))
          {
            iconId = ImageRes.powderboxIcon;
          }
        }
        
        value.put("hwver", deviceData);                
      }
      catch (Exception ex)
      {
        // After a failure above, the row is still added with the current icon but has no "hwver"
        // entry.
        ex.printStackTrace();        
      }    
      value.put("modelicon", iconId);  
      models.add(value);
    }
    // The adapter is created on the first call; later calls hand it the refilled list.
    if (modelAdapter == null)
    {
      modelAdapter = new ModelAdapter(getActivity(), android.R.layout.simple_list_item_1, models);
    }
    else
    {
      modelAdapter.updateModels(models);
    }
    
    // Publishes the grouping for SelectHwVerFragment, which reads "modellist" in its onCreateView.
    this.setData("modellist", this.modelMap);
  }
  
  /**
   * The config is only read again when none is held or it has no camera list; a new WizardConfig
   * is the last fallback.
   */
  private void loadModelMap()
  {
    if (dataStore == null || dataStore.cameras == null)
    {
      Object libSettings = this.getData("WizardLIBDataDef");
      if (libSettings != null && libSettings instanceof WizardConfig)
      {
        this.dataStore = (WizardConfig) libSettings;
      }    
      if (dataStore == null)
      {
        this.dataStore = new WizardConfig();
      }
    }
     
    modelMap.clear();
    // Only entries whose type is exactly "Camera" and whose setupSteps map is non-empty are kept.
    // For a repeated model and hardware pair the first entry wins: (A, v1, e1), (A, v2, e2), (A,
    // v1, e3) give {A: {v1: e1, v2: e2}}.
    for (int i = 0; i < dataStore.cameras.size(); i++)
    {      
      WizardConfig.CameraEntry cameraEntry = (WizardConfig.CameraEntry) dataStore.cameras.get(i);
      if (cameraEntry.type.compareTo("Camera") != 0)
      {
        continue;
      }
      
      // skip entries without setup parameters
      HashMap steps = cameraEntry.setupSteps;
      if (steps == null || steps.size() == 0)
      {
        continue;
      }
      
      if (modelMap.containsKey(cameraEntry.model))
      {
        HashMap values = (HashMap) modelMap.get(cameraEntry.model);
        
        if (!values.containsKey(cameraEntry.hardware))
        {
          values.put(cameraEntry.hardware, cameraEntry);
          modelMap.put(cameraEntry.model, values);
        }
      }
      else
      {
        HashMap values = new HashMap();
        values.put(cameraEntry.hardware, cameraEntry);
        modelMap.put(cameraEntry.model, values);
      }
    }
  }
  
  /**
   * The local pageTag hides the field of the same name.
   */
  private void navigateTo(int destCode)
  {
    Bundle args = new Bundle();
    Fragment next = null;
    String pageTag = "";

    switch(destCode)
    {
      case (codeCancel):
        next = new WpsConnectionFragment();
        pageTag = "Wizard_WPSConnection";
        break;
      case (codeHwVer):
        connectionManager.setStep(6);
        next = new SelectHwVerFragment();
        pageTag = "Wizard_SelectDeviceHWVer";
        break;
      case (codeThird):
        args.putInt(QrcSetupData.modeKey, 3);
        break;
      case (codeFirst):
        args.putInt(QrcSetupData.modeKey, 1);
        break;
      case (codeSecond):      
        // codeSecond opens the device-type page when selectedDevice.supportsEthernet("manual") is
        // true. Otherwise it sets mode 2 and rewrites destCode to codeFirst, so the shared branch
        // below opens the setup-step page.
        if (selectedDevice != null && selectedDevice.supportsEthernet("manual"))
        {
          next = new SelectDeviceTypeFragment();
          pageTag = "Wizard_SelectDeviceType";
          break;
        }
        else
        {
          args.putInt(QrcSetupData.modeKey, 2);
        }
        destCode = codeFirst;
        break;        
      default:          
        next = new SelectDeviceTypeFragment();
        pageTag = "Wizard_SelectDeviceType";
        break;                            
    }

    // Example: codeThird opens SetupStepFragment with mode 3 and codeFirst with mode 1; codeCancel
    // goes to the WPS connection page and any other code to the device-type page.
    if (destCode == codeFirst || destCode == codeThird)
    {  
      next = new SetupStepFragment();
      next.setArguments(args);
      pageTag = "Wizard_SetupStep";
    }    
    
    this.openFragment(next, pageTag);   
  }
  
  /**
   * Only casts the activity to HostActivity; an exception from the cast is printed and ignored.
   */
  private void ensureActivity()
  {
    try
    {
      HostActivity hostActivity = (HostActivity) this.getActivity();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  @Override
  protected ToolbarConfig createBarConfig()
  {
    ToolbarConfig config = new ToolbarConfig();

    config.title = getResources().getString(ResIds.selectDeviceTitle);

    return config;
  }
  
  @Override
  public void onBackKey()
  {    
    // Goes back while firstLoad is true; otherwise it sets firstLoad and rebuilds the rows in
    // place.
    if (firstLoad == true)
    {
      navigateBack();
    }
    else
    {
      firstLoad = true;      
      populateModelList();
    }
  }
  
  /**
   * Builds the rows, creating modelAdapter on first use, and returns that adapter to the list base
   * class.
   */
  @Override
  protected ListAdapter createAdapter()
  {
    populateModelList();
    
    return modelAdapter;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    wifiPollCount = 6;
    rootView12 = super.onCreateView(inflater, container, savedInstanceState);

    // The list comes from the list base class rather than from a view lookup.
    modelList = getListView();
    if (modelList != null)
    {
      modelList.setOnItemClickListener(new ModelItemClickListener());
    }
    
    Object libSettings = this.getData("WizardLIBDataDef");
    if (libSettings != null && libSettings instanceof WizardConfig)
    {
      this.dataStore = (WizardConfig) libSettings;
    }    
    if (dataStore == null)
    {
      this.dataStore = new WizardConfig();
    }
         
    // The map must be loaded before populateModelList turns it into rows.
    loadModelMap();
    
    populateModelList();
    
    ensureActivity();    
    
    return rootView12;
  }
  
  private class ModelItemClickListener implements AdapterView.OnItemClickListener
  {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      // Rows are indexed one below the clicked position, so position 1 maps to models[0];
      // selectedPosition keeps that index.
      selectedPosition = position - 1;
      
      HashMap model = null;
      
      try
      {
        model = (HashMap) models.get(selectedPosition);
        
        setData("selectmodel", model);
        
        AppLog.logStageA(pageTag, "onItemClick", " select model = " + model.get("modelname"));
        
        HashMap modelData = (HashMap) model.get("hwver");
        // With more than one version the user chooses on the next page, and navigateTo sets step
        // 6; with a single version it is picked here and step 7 is recorded.
        if (modelData.size() > 1)
        {
          navigateTo(codeHwVer);        
        }
        else 
        {
          selectedModel = (String)model.get("modelname");
          // With one entry, the first key from the iterator is the only version.
          selectedHwVer = ((String) modelData.keySet().iterator().next()).toString();
          
          selectedDevice = (WizardConfig.CameraEntry) modelData.get(selectedHwVer);
          QrcSetupData.DeviceSelectData deviceData = new QrcSetupData.DeviceSelectData();
          deviceData.model = selectedModel;
          deviceData.version = selectedHwVer;
          deviceData.camera = selectedDevice;
          
          setData("SelectDeviceData", deviceData);
          
          AppLog.logStageA(pageTag, "onItemClick", " select hardware version = " + selectedHwVer);
          
          connectionManager.setStep(7);
          openFragment(new PowerOnFragment(), "Wizard_PowerOn");
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  class ModelAdapter extends ArrayAdapter 
  {
    private LayoutInflater inflater;
    private List items;

    public ModelAdapter(Context context, int textViewResourceId, List m)
    {
      super(context, textViewResourceId, m);
      
      inflater = LayoutInflater.from(context);

      sort(new ModelNameComparator());
      
      items = m;
    }
    
    public HashMap getItem(int position)
    {
      return (HashMap) this.items.get(position);
    }
    
    /**
     * As in the hardware-version adapter, the list passed in is the fragment's own models list, so
     * sorting the adapter's list also sorts items.
     */
    public void updateModels(List aModels)
    {
      if (aModels != null)
      {
        items = aModels;
        sort(new ModelNameComparator());
        notifyDataSetChanged();
      }
    }
    
    public int getCount()
    {
      return this.items.size();
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = null;

      ModelViewHolder viewHolder;
      if (convertView == null) { // if it's not recycled, initialize some attributes
        viewHolder = new ModelViewHolder();
        
        view = this.inflater.inflate(LayoutIds.modelListItem, parent, false);
        
        viewHolder.titleText = (TextView) view.findViewById(ViewIds.itemTitle);
        viewHolder.icon = (ImageView) view.findViewById(ViewIds.itemIcon);

        view.setTag(viewHolder); // store the holder with the view.
      } else 
      {
        viewHolder = (ModelViewHolder) convertView.getTag();
        view = convertView;
      }

      viewHolder.titleText.setText((String)((HashMap)this.items.get(position)).get("modelname"));
            
      Integer resId = (Integer)((HashMap)this.items.get(position)).get("modelicon");
      // The Integer is unboxed for the comparison; an icon id of zero hides the icon, and any
      // other id is shown.
      if (resId == 0)
      {
        viewHolder.icon.setVisibility(View.INVISIBLE);
      }
      else 
      {
        viewHolder.icon.setVisibility(View.VISIBLE);
        viewHolder.icon.setImageResource(resId);
      }
      
      view.setBackgroundColor(Color.WHITE);

      return view;
    }
    
    class ModelViewHolder {
      public TextView titleText;
      public ImageView icon;
    }
    
  }
  
}
