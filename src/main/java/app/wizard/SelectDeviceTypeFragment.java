/*
 * Lets the user pick one of two device types; each choice records a connection step and opens the
 * setup-step page with a matching mode. findViews must run before createDialogs, because the click
 * listeners are attached to the views it looks up.
 */
package app.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.host.FragmentBase.ToolbarConfig;

public class SelectDeviceTypeFragment extends BaseWizardFragment
{
  private View rootView;
  private LinearLayout typeOneButton;
  private LinearLayout typeTwoButton;
  
  final String pageTag = "Wizard_SelectDeviceType";
  
  /**
   * Attaches the two button handlers: the first sets step 10 and opens mode 1, the second sets
   * step 11 and opens mode 2.
   */
  private void createDialogs()
  {
    typeOneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        SelectDeviceTypeFragment.this.connectionManager.setStep(10);
        SelectDeviceTypeFragment.this.openSetup(1);
      }
    });
    
    typeTwoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        SelectDeviceTypeFragment.this.connectionManager.setStep(11);
        SelectDeviceTypeFragment.this.openSetup(2);
      }
    });
  }

  private void findViews()
  {
    typeOneButton = (LinearLayout) rootView.findViewById(ViewIds.typeOneButton);
    typeTwoButton = (LinearLayout) rootView.findViewById(ViewIds.typeTwoButton);
  }
  
  /**
   * The mode reaches SetupStepFragment through its fragment arguments under QrcSetupData.modeKey,
   * not through shared data.
   */
  void openSetup(int mode)
  {
    Bundle args = new Bundle();
    args.putInt(QrcSetupData.modeKey, mode);

    Fragment next = new SetupStepFragment();
    next.setArguments(args);
    this.openFragment(next, "Wizard_SetupStep");
  }    
  
  @Override
  protected ToolbarConfig createBarConfig()
  {
    getTitleBarConfig().title = getResources().getString(ResIds.selectDeviceTitle);

    return getTitleBarConfig();
  }
  
  @Override
  public void onBackKey()
  {
    this.navigateBack();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    
    findViews();
    
    createDialogs();
    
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
    return LayoutIds.selectDeviceType;
  }
}
