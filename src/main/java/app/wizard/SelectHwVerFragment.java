/*
 * Lists the hardware versions of the model chosen on the previous page and records the one the
 * user taps. onCreateView loads the wizard config and the "modellist" map, then populateModels
 * reads the "selectmodel" row stored by the model page and turns its "hwver" map into one list row
 * per version. A tap builds a DeviceSelectData from the model name, the version and its
 * CameraEntry, stores it under "SelectDeviceData" and opens the power-on page. The adapter keeps
 * rows sorted with ModelNameComparator.
 */
package app.wizard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.host.FragmentBase.ToolbarConfig;
import app.log.AppLog;

import com.drarano.framework.ui.control.MyScrollList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectHwVerFragment extends BaseWizardFragment
{
  HwVerAdapter adapter;
  /**
   * List rows: each is a HashMap with "modelname" holding a hardware version key and
   * "device_parameter" holding that version's CameraEntry.
   */
  List models;
  /**
   * Replaced by the shared "modellist" map in onCreateView when one is stored as a HashMap.
   */
  HashMap modelMap;
  MyScrollList deviceList;
  View rootView;
  
  final String pageTag = "Wizard_SelectDeviceHWVer";
  final int codeCancel = 2001;
  final int codeFirst = 1002;
  final int codeSecond = 1003;
  final int codeThird = 1004;
  
  WizardConfig dataStore;  

  String selectedHwVer = "";
  String selectedModel = "";
  
  public SelectHwVerFragment()
  {    
    models = new ArrayList();
    modelMap = new HashMap();
  }
  
  /**
   * Does nothing when no "selectmodel" entry is stored. Otherwise it expects a HashMap with
   * "modelname" and a "hwver" map from version to CameraEntry; for example {"modelname": "X",
   * "hwver": {"v1": e1, "v2": e2}} yields two rows, v1 with e1 and v2 with e2.
   */
  private void populateModels()
  {
    HashMap rawData = null;    
    Object param = getData("selectmodel");
    if (param == null)
    {
      return;
    }
    rawData = (HashMap) param;
    
    HashMap deviceData = null;
    deviceData = (HashMap) rawData.get("hwver");
    selectedModel = (String)rawData.get("modelname");
    
    // The same models list is cleared and refilled on every call, so an adapter built over it
    // earlier sees the new rows.
    models.clear();
    
    Iterator entries = deviceData.keySet().iterator();      
    while (entries.hasNext())
    {
      String key = (String)entries.next();      
      
      HashMap value = new HashMap();
      value.put("modelname", key);
      value.put("device_parameter", deviceData.get(key));
      models.add(value);
    }
    
    if (adapter == null)
    {      
      adapter = new HwVerAdapter(getActivity(), android.R.layout.simple_list_item_1, models);
    }
    else
    {
      adapter.updateModels(models);
    }
    deviceList.setAdapter(adapter);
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
    super.onBackKey();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    wifiPollCount = 6;
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    
    deviceList = (MyScrollList)rootView.findViewById(ViewIds.hwVerList);
    if (deviceList != null)
    {
      deviceList.setOnItemClickListener(new HwVerItemClickListener());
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
    
    Object data = this.getData("modellist");
    if (data != null && data instanceof HashMap)
    {
      this.modelMap = (HashMap) data;
    }
    
    populateModels();
    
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
    return LayoutIds.selectHwVer;  
  }
  
  private class HwVerItemClickListener implements AdapterView.OnItemClickListener
  {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      // The tapped position is shifted down by one before indexing models, so position 1 selects
      // the first row.
      int curPos = position - 1;
      selectedHwVer = (String) ((HashMap)models.get(curPos)).get("modelname");
      
      QrcSetupData.DeviceSelectData deviceData = new QrcSetupData.DeviceSelectData();
      deviceData.model = selectedModel;
      deviceData.version = selectedHwVer;      
      
      AppLog.logStageA(pageTag, "onItemClick", " select hardware version = " + selectedHwVer);
      
      // The CameraEntry for the chosen version comes from the row's "device_parameter" entry and
      // is stored with the selection.
      deviceData.camera = (WizardConfig.CameraEntry) ((HashMap)models.get(curPos)).get("device_parameter");
      
      setData("SelectDeviceData", deviceData);
      
      openFragment(new PowerOnFragment(), "Wizard_PowerOn");
    }
  }
  
  class HwVerAdapter extends ArrayAdapter 
  {
    private LayoutInflater inflater;
    private List items;

    public HwVerAdapter(Context context, int textViewResourceId, List m)
    {
      super(context, textViewResourceId, m);
      
      inflater = LayoutInflater.from(context);

      // ArrayAdapter.sort reorders the list handed to super, which is the same list kept in items,
      // so getItem and getView read sorted rows.
      sort(new ModelNameComparator());
      
      items = m;
    }
    
    public HashMap getItem(int position)
    {
      return (HashMap) this.items.get(position);
    }
    
    /**
     * A null list is ignored. populateModels always passes the same models list the adapter was
     * built with, so the sort applies to the list that getView reads before the view is refreshed.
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

      HwVerViewHolder viewHolder;
      if (convertView == null) { // if it's not recycled, initialize some attributes
        viewHolder = new HwVerViewHolder();
        
        view = this.inflater.inflate(LayoutIds.modelListItem, parent, false);
        
        viewHolder.titleText = (TextView) view.findViewById(ViewIds.itemTitle);
        viewHolder.icon = (ImageView) view.findViewById(ViewIds.itemIcon);

        view.setTag(viewHolder); // store the holder with the view.
      } else 
      {
        viewHolder = (HwVerViewHolder) convertView.getTag();
        view = convertView;
      }

      // The title shows the version key and the icon is always hidden, unlike the model list,
      // which shows an outfit icon.
      viewHolder.titleText.setText((String)((HashMap)this.items.get(position)).get("modelname"));     
      
      viewHolder.icon.setVisibility(View.INVISIBLE);
      
      view.setBackgroundColor(Color.WHITE);

      return view;
    }
    
    class HwVerViewHolder {
      public TextView titleText;
      public ImageView icon;
    }
    
  }
  
}
