/*
 * Shows the dates that have recorded video on a camera's SD card, and opens a per-day time list
 * when a date is picked from the list or from a calendar dialog. Device calls go through a
 * CameraCommands instance looked up in ComponentRegistry. Their callbacks post MessageType values
 * to messageHandler, or day-search results to searchHandler, and those handlers update the UI; the
 * callbacks do not update views themselves. Loading starts with fetchSdStatus, whose ready result
 * leads through SDCARDOK to refreshSdCard and then to fetchPlaybackList, which walks every page
 * and collects dates into dateItems. The one pageNumber counter is shared by the date listing and
 * the day search, and each of them resets it to 1 after its last page.
 */
package app.playback;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.camera.CameraCommands;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.net.Callback;
import app.net.Response;
import app.tunnel.TunnelManager;
import camera.connection.ComponentRegistry;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.dialog.CustomDialog;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.MessageType;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleRes;
import res.ViewIds;

public class PlaybackFragment extends LiveviewDialogFragment {
   /**
    * Log tag passed to every AppLog call in this class.
    */
   private String tag = "PlaybackMainpage";
   /**
    * Next page to request. It starts at 1, is advanced while the device reports a total_page
    * greater than it, and is put back to 1 after the last page and on resume.
    */
   protected int pageNumber;
   public final int modeFirst = 0;
   public final int modeSecond = 1;
   public final int modeThird = 2;
   /**
    * Set in onPause and cleared in onResume. While it is true, messageHandler drops every message
    * instead of keeping it for later.
    */
   protected boolean paused = false;
   /**
    * Each of these dialogs is built on first use and then kept and shown again, so its listener is
    * created only once.
    */
   protected Dialog sdInitDialog;
   protected Dialog formatDialog;
   protected Dialog infoDialog;
   protected CameraData cameraData;
   protected CameraInfo cameraModel;
   protected TunnelManager cameraConfig;
   protected CameraCommands api;
   protected LinearLayout emptyLayout;
   protected LinearLayout settingLayout;
   protected LinearLayout actionLayout;
   protected ImageView imageView;
   protected ListView dateListView;
   protected TextView statusText;
   protected LinearLayout calendarLayout;
   protected ImageButton refreshButton;
   /**
    * SD card details taken from device replies (progress, fullStatus, loaded and the space sizes)
    * and handed to other screens with setData under "playbacksettingstatus".
    */
   protected PlaybackSettingFragment.PlaybackSettingStatus sdStatus;
   /**
    * Raw list of VersionEntry objects, one per date, whose major, minor and build fields hold the
    * year, month and day strings. The adapter shows this same list object.
    */
   protected List dateItems;
   /**
    * True only while the date list is flinging. The scroll listener sets it, and it is used to
    * stop the fling before the list is rebuilt or refreshed.
    */
   boolean userScrolling;
   /**
    * Collects time entries across the pages of one day search. It is created on the first extra
    * page and set back to null once the result is opened.
    */
   PlaybackTimeFragment timeListFragment;
   private Handler messageHandler;
   private Handler searchHandler;

   public PlaybackFragment() {
      // Paging starts at page 1. Both handlers are built here, so they exist before initViews
      // sends any request.
      this.pageNumber = 1;
      this.sdStatus = new PlaybackSettingFragment.PlaybackSettingStatus();
      this.dateItems = new ArrayList();
      this.userScrolling = false;
      // Handles the results of a single day's search: 0 = done, 2 = fetch the next page, anything else = nothing found.
      this.searchHandler = new Handler() {
         // msg.obj is the device reply map with year, month and day added by the sender. For a
         // three-page day, page 1 arrives as what 2, which parses it and asks for page 2. Page 2
         // also comes back as what 2 and asks for page 3. Page 3 comes as what 0 and opens the
         // list.
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case 0:
                  Map ret = (Map)msg.obj;
                  // Reuses the fragment that already holds earlier pages, so page 3 is added on
                  // top of pages 1 and 2. A single-page day gets a new fragment.
                  PlaybackTimeFragment fragment = PlaybackFragment.this.timeListFragment;
                  if (fragment == null) {
                     fragment = new PlaybackTimeFragment();
                  }

                  Bundle bundle = new Bundle();
                  // The arguments carry the date as yyyyMMdd and the title as yyyy-MM-dd, both
                  // built from the three parts the sender added.
                  bundle.putString("date", (String)ret.get("year") + (String)ret.get("month") + (String)ret.get("day"));
                  bundle.putString("title", (String)ret.get("year") + "-" + (String)ret.get("month") + "-" + (String)ret.get("day"));
                  fragment.setArguments(bundle);
                  // The last page is parsed into the fragment before the fragment is opened.
                  fragment.parseTimeListResponse(ret);
                  WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                  PlaybackFragment.this.openFragment(fragment, "PlaybackTimeList");
                  // Cleared so that the next search starts with an empty fragment instead of
                  // adding to this one.
                  PlaybackFragment.this.timeListFragment = null;
                  break;
               // Any other code, including the 1 sent for an invalid card, empty items, a null
               // reply map or a 400 response, closes the wait dialog and shows the error dialog.
               default:
                  WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                  PlaybackFragment.this.showErrorDialog();
                  break;
               case 2:
                  // Intermediate page: its entries are parsed into timeListFragment and the next
                  // page is requested. The sender has already advanced pageNumber.
                  Map ret2 = (Map)msg.obj;
                  if (PlaybackFragment.this.timeListFragment == null) {
                     PlaybackFragment.this.timeListFragment = new PlaybackTimeFragment();
                  }

                  PlaybackFragment.this.timeListFragment.parseTimeListResponse(ret2);
                  // The reply's path field loses its first character before it is reused, because
                  // requestPlaybackList puts a '/' in front of the date again.
                  String date = ((String)ret2.get("path")).substring(1);
                  // Captured as finals so the nested callback can put them back onto the next
                  // page's reply, where case 0 and case 2 read them.
                  final String year = (String)ret2.get("year");
                  final String month = (String)ret2.get("month");
                  final String day = (String)ret2.get("day");
                  PlaybackFragment.this.requestDayPlayback(date, PlaybackFragment.this.pageNumber, new app.net.Callback() {
                     @Override
                     public void onResult(Response response) {
                        if (response != null) {
                           if (response.sequence == 200) {
                              Map ret = (Map)response.payload;
                              if (ret != null) {
                                 AppLog.logStageC(PlaybackFragment.this.tag, "onSDCardListener", "Trace: SEARCH_RESULT_MORE ret = " + ret);
                                 ret.put("year", year);
                                 ret.put("month", month);
                                 ret.put("day", day);
                                 // Same paging rule as the first request. If more pages remain,
                                 // pageNumber is advanced and the loop goes on through what 2; the
                                 // last page resets pageNumber to 1 and finishes through what 0.
                                 int totalPage = Integer.valueOf((String)ret.get("total_page"));
                                 if (totalPage > PlaybackFragment.this.pageNumber) {
                                    PlaybackFragment.this.pageNumber++;
                                    PlaybackFragment.this.searchHandler.sendMessage(PlaybackFragment.this.searchHandler.obtainMessage(2, ret));
                                 } else {
                                    PlaybackFragment.this.pageNumber = 1;
                                    PlaybackFragment.this.searchHandler.sendMessage(PlaybackFragment.this.searchHandler.obtainMessage(0, ret));
                                 }

                                 return;
                              }

                              AppLog.logStageC(PlaybackFragment.this.tag, "onSDCardListener", "Trace: SEARCH_RESULT_MORE ret = null");
                              // A null reply map ends the search through the error path.
                              PlaybackFragment.this.searchHandler.sendMessage(PlaybackFragment.this.searchHandler.obtainMessage(1, (Object)null));
                           } else {
                              AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                              // A non-200 reply goes to messageHandler as CONNECT_FAIL rather than
                              // to the search error dialog, and that handler closes the wait
                              // dialog.
                              PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                           }
                        } else {
                           // A null response is only logged; no message is posted.
                           AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                        }

                     }
                  });
            }

         }
      };
      // Handles SD card state changes posted from the camera callbacks; ignored while paused.
      this.messageHandler = new Handler() {
         // msg.obj is always a MessageType. For some types msg.what carries a number, such as the
         // used-space percentage or the full-action value.
         @Override
         public void handleMessage(Message msg) {
            if (!PlaybackFragment.this.paused) {
               switch ((MessageType)msg.obj) {
                  case CONNECT_FAIL:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
                     // Visibility 0 is VISIBLE. The empty layout appears with the unavailable
                     // text, the wait dialog closes and showDialog is called.
                     PlaybackFragment.this.emptyLayout.setVisibility(0);
                     PlaybackFragment.this.statusText.setText(PlaybackFragment.this.getString(StringIds.sdCardUnavailable));
                     WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                     PlaybackFragment.this.showDialog();
                     break;
                  case CONNECT_SUCCESS:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
                     break;
                  default:
                     break;
                  case SDCARDFREESIZE:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFREESIZE, progress = " + msg.what);
                     // msg.what holds the used percentage computed in fetchSdStatus.
                     PlaybackFragment.this.sdStatus.progress = msg.what;
                     break;
                  case SDCARD_DELETE:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
                     break;
                  case SDCARDFULLSTATUS:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS fullAction = " + msg.what);
                     // msg.what holds the recycle value from the alarm-state reply, or 9 when the
                     // reply had none. Subclasses react through onSdFullStatusChanged.
                     PlaybackFragment.this.sdStatus.fullStatus = msg.what;
                     PlaybackFragment.this.onSdFullStatusChanged();
                     break;
                  case SDCARDFORMATSTATUS:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
                     break;
                  case SDCARDISRECORDING:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
                     break;
                  case SDCARDOK:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDOK");
                     // A ready card, or a successful format, reloads the full-action state and the
                     // date list without the refresh flag.
                     PlaybackFragment.this.refreshSdCard(false, false);
                     break;
                  case SDCARDINVALID:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
                     PlaybackFragment.this.emptyLayout.setVisibility(0);
                     PlaybackFragment.this.statusText.setText(PlaybackFragment.this.getString(StringIds.sdCardUnavailable));
                     WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                     // Invalid card: the dialog's confirm button retries the list through
                     // fetchPlaybackList.
                     PlaybackFragment.this.showSdInitDialog();
                     break;
                  case SDCARDNEED_REINIT:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
                     PlaybackFragment.this.emptyLayout.setVisibility(0);
                     PlaybackFragment.this.statusText.setText(PlaybackFragment.this.getString(StringIds.sdCardNeedsFormat));
                     WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                     // Card needing format: the dialog's confirm button sends the format request.
                     PlaybackFragment.this.showSdFormatDialog();
                     break;
                  // SDREFRESHDATA and SDSHOWDATA are handled the same way: the list is rebuilt
                  // from dateItems and the wait dialog is closed.
                  case SDREFRESHDATA:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
                     PlaybackFragment.this.statusText.setText(PlaybackFragment.this.getString(StringIds.dateListTitle));
                     PlaybackFragment.this.updateDateList();
                     WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                     break;
                  case SDSHOWDATA:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
                     PlaybackFragment.this.statusText.setText(PlaybackFragment.this.getString(StringIds.dateListTitle));
                     PlaybackFragment.this.updateDateList();
                     WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), false, "");
                     break;
                  case SDSHOWMORE:
                     AppLog.logStageA(PlaybackFragment.this.tag, "handleMessage", "Trace: ### Receive SDSHOWMORE");
                     // More pages remain, so the next page is fetched into the existing items;
                     // isShowMore keeps dateItems from being cleared. The refresh flag is not
                     // carried over, so the last page is reported as SDSHOWDATA.
                     PlaybackFragment.this.fetchPlaybackList(false, true);
               }

            }
         }
      };
   }

   /**
    * Asks the device for its alarm state and turns the reply into an SDCARDFULLSTATUS message. An
    * enable value of "0" marks the status as loaded, and the recycle field, parsed as an int,
    * becomes msg.what (9 when absent). refreshSdCard does the same work after starting the list
    * fetch.
    */
   protected void fetchSdFullAction() {
      this.api.queryAlarmState(new Callback() {
         @Override
         public void onResult(Response response) {
            if (response != null) {
               if (response.sequence == 200) {
                  Map ret = (Map)response.payload;
                  if (ret != null) {
                     AppLog.logStageC(PlaybackFragment.this.tag, "getSDFullAction", "Trace: onSDFull ret = " + ret);
                     String status = (String)ret.get("enable");
                     if ("0".equals(status)) {
                        PlaybackFragment.this.sdStatus.loaded = true;
                     }

                     if (ret.get("recycle") == null) {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(9, MessageType.SDCARDFULLSTATUS));
                     } else {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(Integer.parseInt((String)ret.get("recycle")), MessageType.SDCARDFULLSTATUS));
                     }
                  }

               } else {
                  AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                  PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
               }
            } else {
               AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDFullAction)");
            }
         }
      });
   }

   /**
    * Fetches one page of the playback list without a date path and adds the first field of each
    * entry to dateItems. When total_page exceeds pageNumber, it advances the page and posts
    * SDSHOWMORE, which calls back here with isShowMore true, so pages chain until the last one.
    * Example: total_page 3 gives calls for pages 1, 2 and 3. Only the first call clears dateItems,
    * and the third resets pageNumber to 1.
    */
   protected void fetchPlaybackList(final boolean refresh, final boolean isShowMore) {
      this.requestPlaybackPage(this.pageNumber, new Callback() {
         @Override
         public void onResult(Response response) {
            if (response != null) {
               if (response.sequence == 200) {
                  Map ret = (Map)response.payload;
                  if (ret != null) {
                     AppLog.logStageC(PlaybackFragment.this.tag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                     // The card state may arrive as sd_status or as status; sd_status is tried
                     // first.
                     String cond = (String)ret.get("sd_status");
                     if (cond == null) {
                        cond = (String)ret.get("status");
                     }

                     // An invalid card stops here, and dateItems and pageNumber are left as they
                     // were.
                     if (cond.equals("invalid")) {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                        return;
                     }

                     // A fresh load replaces the list. A follow-up page adds to it, and
                     // addListItem skips dates that are already present.
                     if (!isShowMore) {
                        PlaybackFragment.this.dateItems.clear();
                     }

                     int totalPage = 0;

                     // A missing or non-numeric total_page is caught and left at 0, which adds
                     // nothing and ends the paging.
                     try {
                        totalPage = Integer.valueOf((String)ret.get("total_page"));
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     if (totalPage != 0) {
                        String items = (String)ret.get("items");
                        if (items != null) {
                           // Entries are separated by ':' and each entry's fields by '|'.
                           if (items.contains(":")) {
                              String[] itemsList = items.split(":");

                              for (String item : itemsList) {
                                 String[] temp = item.split("\\|");
                                 // Only the first '|' field of each entry, the date, is kept.
                                 this.addItems(temp);
                              }
                           } else {
                              String[] temp = items.split("\\|");
                              this.addItems(temp);
                           }
                        }
                     }

                     // While pages remain, the refresh or show message is not sent; SDSHOWMORE
                     // continues the chain instead.
                     if (totalPage > PlaybackFragment.this.pageNumber) {
                        PlaybackFragment.this.pageNumber++;
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDSHOWMORE));
                        return;
                     }

                     PlaybackFragment.this.pageNumber = 1;
                  }

                  // Also reached when the reply map is null, in which case the list shows whatever
                  // dateItems already holds.
                  if (refresh) {
                     PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
                  } else {
                     PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDSHOWDATA));
                  }
               } else {
                  AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                  // A 400 code is treated as an invalid card, and any other non-200 code as a lost
                  // connection.
                  if (response.sequence != 400) {
                     PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                     return;
                  }

                  PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.SDCARDINVALID));
               }

            } else {
               AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDCardDateList)");
            }
         }

         // An entry whose date text is empty gives an empty first field, which addListItem
         // ignores.
         private void addItems(String[] temp) {
            PlaybackFragment.this.addListItem(temp[0]);
         }
      });
   }

   /**
    * Binds views and listeners, resolves the device interface, then starts loading. If dateItems
    * already has entries when the view is created again on the same fragment instance, they are
    * shown at once instead of being fetched again.
    */
   protected void initViews(View mainView) {
      // cameraData is read from shared data under id_camera_data. The header colouring and,
      // further down, the device lookup both depend on it.
      this.cameraData = (CameraData)this.getData("id_camera_data");
      this.emptyLayout = (LinearLayout)mainView.findViewById(ViewIds.emptyLayout);
      this.settingLayout = (LinearLayout)mainView.findViewById(ViewIds.settingLayout);
      this.actionLayout = (LinearLayout)mainView.findViewById(ViewIds.actionLayout);
      this.imageView = (ImageView)mainView.findViewById(ViewIds.actionImage);
      this.dateListView = (ListView)mainView.findViewById(ViewIds.dateList);
      this.statusText = (TextView)mainView.findViewById(ViewIds.statusText);
      this.calendarLayout = (LinearLayout)mainView.findViewById(ViewIds.calendarLayout);
      this.refreshButton = (ImageButton)mainView.findViewById(ViewIds.refreshButton);
      if (this.cameraData != null) {
         RelativeLayout header = (RelativeLayout)mainView.findViewById(ViewIds.headerLayout);
         // With a custom toolbar, createBarConfig supplies the title bar, so the header in the
         // layout is hidden (visibility 8 is GONE). Otherwise the header takes the camera's
         // background colour.
         if (this.cameraData.hasCustomToolbar()) {
            header.setVisibility(8);
         } else {
            header.setBackgroundColor(this.cameraData.getBackgroundColor());
         }
      }

      // The action area starts disabled; setActionsEnabled toggles it together with its image.
      this.setActionsEnabled(false);
      this.calendarLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            PlaybackFragment.this.showCalendarWindow();
         }
      });
      this.refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Manual refresh: any fling is stopped first, so the list is not moving while its
            // adapter is replaced, and then the list reloads with the refresh flag.
            WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), true, PlaybackFragment.this.getString(StringIds.loading));
            if (PlaybackFragment.this.userScrolling) {
               DeviceUtils.stopFling(PlaybackFragment.this.dateListView);
            }

            PlaybackFragment.this.refreshSdCard(true, false);
         }
      });
      this.dateListView.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Scroll state 0 is idle and 2 is fling. State 1, touch scrolling, leaves the flag
            // unchanged.
            if (scrollState == 0) {
               PlaybackFragment.this.userScrolling = false;
            } else if (scrollState == 2) {
               PlaybackFragment.this.userScrolling = true;
            }

         }

         @Override
         public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         }
      });
      // position indexes dateItems directly, which lines up because the adapter wraps the same
      // list, sorted in place. The time-list fragment receives only the date and the title; the
      // calendar search path also hands it parsed entries. Any exception is printed and the click
      // is ignored.
      this.dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            try {
               VersionEntry item = (VersionEntry)PlaybackFragment.this.dateItems.get(position);
               Fragment fragment = new PlaybackTimeFragment();
               Bundle bundle = new Bundle();
               bundle.putString("date", item.major + item.minor + item.build);
               bundle.putString("title", item.major + "-" + item.minor + "-" + item.build);
               fragment.setArguments(bundle);
               PlaybackFragment.this.openFragment(fragment, "PlaybackTimeList");
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      });
      this.settingLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            PlaybackFragment.this.openFragment(new PlaybackSettingFragment(), "PlaybackSetting");
         }
      });
      this.actionLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
         }
      });
      // Camera details come from cameraData, and the device key selects the CameraCommands
      // instance in ComponentRegistry.
      this.cameraModel = this.cameraData.getCameraInfo();
      this.cameraConfig = this.cameraData.getTunnelManager();

      try {
         // If the lookup or the network-state query throws, the error is logged, showDialog is
         // called and no SD card request is made.
         this.api = ComponentRegistry.getInstance().get(this.cameraModel.getDeviceKey());
         this.api.queryNetworkState();
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logStageB(this.tag, "init", e.getMessage());
         this.showDialog();
         return;
      }

      // An empty list starts the status request under a wait dialog; the rest of the load follows
      // from its reply.
      if (this.dateItems == null || this.dateItems.size() == 0) {
         WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.loading));
         this.fetchSdStatus();
      } else {
         this.updateDateList();
      }

   }

   // Recolors the selection divider of every NumberPicker in the date picker through reflection.
   protected void setDatePickerDividerColor(DatePicker datePicker) {
      try {
         // The DatePicker's first child is expected to hold a layout whose children are all
         // NumberPickers. A different structure throws, and the catch logs the exception.
         LinearLayout mSpinners = (LinearLayout)datePicker.getChildAt(0);
         LinearLayout mSpinners_ = (LinearLayout)mSpinners.getChildAt(0);

         for(int i = 0; i < mSpinners_.getChildCount(); ++i) {
            NumberPicker picker = (NumberPicker)mSpinners_.getChildAt(i);
            // The private mSelectionDivider field is found by name among NumberPicker's declared
            // fields and replaced with a solid colour drawable. If no field has that name, the
            // picker keeps its own divider.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();

            for (Field pf : pickerFields) {
               if (pf.getName().equals("mSelectionDivider")) {
                  pf.setAccessible(true);
                  ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(ColorIds.pickerDividerColor));
                  pf.set(picker, colorDrawable);
                  break;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logStageB(this.tag, "setDatePickerDividerColor", e.getMessage());
      }

   }

   /**
    * Finds the platform view named titleDivider in the dialog's content and recolours it.
    * getIdentifier returns 0 when no such id exists; the resulting failure is caught and logged,
    * and the dialog still shows.
    */
   protected void setTitleDividerColor(DatePickerDialog dialog) {
      try {
         ViewGroup vg = (ViewGroup)dialog.getWindow().findViewById(android.R.id.content);
         int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
         vg.findViewById(dividerId).setBackgroundColor(this.getResources().getColor(ColorIds.titleDividerColor));
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logStageB(this.tag, "setTitleDividerColor", e.getMessage());
      }

   }

   /**
    * Opens a date picker limited to fifty years on either side of the current year and searches
    * the chosen day. The reply goes to searchHandler as what 2 when more pages remain and as 0 for
    * a single or last page. It goes as 1 for an invalid card, empty items, a null map or a 400
    * reply.
    */
   protected void showCalendarWindow() {
      // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH, so the picker
      // opens on today.
      int year = Calendar.getInstance().get(1);
      int monthOfYear = Calendar.getInstance().get(2);
      int dayOfMonth = Calendar.getInstance().get(5);
      Calendar avg = Calendar.getInstance();
      Calendar maxDate = Calendar.getInstance();
      // Only the year is moved, so both bounds keep today's month and day: for a current year Y,
      // the range runs from Y-50 to Y+50.
      avg.set(1, year - 50);
      maxDate.set(1, year + 50);
      final DatePickerDialog mDatePickerDialog = new DatePickerDialog(this.getActivity(), StyleRes.datePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            final String sYear = String.valueOf(year);
            // DatePicker months are zero-based, so month index 2 becomes "03" and day 7 becomes
            // "07". The date string joins year, month and day as yyyyMMdd.
            final String sMonth = String.format("%02d", monthOfYear + 1);
            final String sDay = String.format("%02d", dayOfMonth);
            final String date = sYear + sMonth + sDay;
            AppLog.logStageC(PlaybackFragment.this.tag, "showCalendarWindow", "Trace: onDateSet date = " + date);
            WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), true, PlaybackFragment.this.getString(StringIds.loading));
            // Uses the shared pageNumber, which is normally 1 because each finished run resets it.
            PlaybackFragment.this.requestDayPlayback(date, PlaybackFragment.this.pageNumber, new Callback() {
               @Override
               public void onResult(Response response) {
                  if (response != null) {
                     if (response.sequence == 200) {
                        Map ret = (Map)response.payload;
                        if (ret != null) {
                           AppLog.logStageC(PlaybackFragment.this.tag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                           String cond = (String)ret.get("sd_status");
                           if (cond == null) {
                              cond = (String)ret.get("status");
                           }

                           // The search goes on only for a card that is not invalid and an items
                           // field that is not empty. Year, month and day are added to the reply
                           // so that searchHandler can build the date and the title.
                           if (!cond.equals("invalid") && ret.get("items") != null && !((String)ret.get("items")).equals("")) {
                              ret.put("year", sYear);
                              ret.put("month", sMonth);
                              ret.put("day", sDay);
                              // Example: total_page 2 with pageNumber 1 advances pageNumber to 2
                              // and sends what 2. The follow-up request for page 2 then finishes
                              // with what 0 and resets pageNumber to 1.
                              int totalPage = Integer.valueOf((String)ret.get("total_page"));
                              Message message = Message.obtain();
                              if (totalPage > PlaybackFragment.this.pageNumber) {
                                 PlaybackFragment.this.pageNumber++;
                                 message.what = 2;
                              } else {
                                 PlaybackFragment.this.pageNumber = 1;
                                 message.what = 0;
                              }

                              message.obj = ret;
                              PlaybackFragment.this.searchHandler.sendMessage(message);
                              return;
                           }

                           Message message = Message.obtain();
                           message.what = 1;
                           PlaybackFragment.this.searchHandler.sendMessage(message);
                        } else {
                           AppLog.logStageC(PlaybackFragment.this.tag, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
                           Message message = Message.obtain();
                           message.what = 1;
                           PlaybackFragment.this.searchHandler.sendMessage(message);
                        }
                     } else {
                        AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                        // A 400 code ends the search with the error dialog; other codes go to
                        // messageHandler as CONNECT_FAIL.
                        if (response.sequence == 400) {
                           PlaybackFragment.this.searchHandler.sendMessage(PlaybackFragment.this.searchHandler.obtainMessage(1, (Object)null));
                        } else {
                           PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                        }
                     }
                  } else {
                     AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                  }

               }
            });
         }
      }, year, monthOfYear, dayOfMonth);
      // Colour 0 makes the window background transparent.
      mDatePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      mDatePickerDialog.getDatePicker().setCalendarViewShown(false);
      // 393216 is FOCUS_BLOCK_DESCENDANTS, so the text fields inside the spinners cannot take
      // focus.
      mDatePickerDialog.getDatePicker().setDescendantFocusability(393216);
      mDatePickerDialog.getDatePicker().setMinDate(avg.getTimeInMillis());
      mDatePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
      // The dividers are styled before show. The title divider and the buttons are styled after
      // show, because the dialog creates its content and buttons when it is first shown.
      this.setDatePickerDividerColor(mDatePickerDialog.getDatePicker());
      mDatePickerDialog.show();
      this.setTitleDividerColor(mDatePickerDialog);
      // -1 and -2 are the positive and negative dialog buttons.
      Button btn = mDatePickerDialog.getButton(-1);
      btn.setTextColor(this.getResources().getColor(ColorIds.dialogButtonTextColor));
      Button btn2 = mDatePickerDialog.getButton(-2);
      btn2.setTextColor(this.getResources().getColor(ColorIds.dialogButtonTextColor));
      // Above API 21 the theme-aware getDrawable overload is used; otherwise the single-argument
      // form is used.
      if (Build.VERSION.SDK_INT > 21) {
         btn.setBackground(this.getResources().getDrawable(DrawableIds.dialogButtonBackground, this.getActivity().getTheme()));
         btn2.setBackground(this.getResources().getDrawable(DrawableIds.dialogButtonBackground, this.getActivity().getTheme()));
      } else {
         btn.setBackground(this.getResources().getDrawable(DrawableIds.dialogButtonBackground));
         btn2.setBackground(this.getResources().getDrawable(DrawableIds.dialogButtonBackground));
      }

   }

   /**
    * Builds the format dialog once and shows it again on later calls. Cancel closes the dialog and
    * leaves this screen. Confirm sends queryDeviceStatus under a formatting wait dialog.
    */
   protected void showSdFormatDialog() {
      if (this.formatDialog == null) {
         this.formatDialog = ((HostActivity)this.getActivity()).showTwoButtonDialog(this.getString(StringIds.sdCardDialogTitle), this.getString(StringIds.formatDialogMessage), this.getString(StringIds.formatDialogButton), this.getString(StringIds.sdCardNeedsFormat), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
               if ((Integer)v.getTag() == CustomDialog.TAG_CANCEL) {
                  PlaybackFragment.this.formatDialog.dismiss();
                  PlaybackFragment.this.navigateBack();
               } else if ((Integer)v.getTag() == CustomDialog.TAG_CONFIRM) {
                  PlaybackFragment.this.formatDialog.dismiss();
                  WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), true, PlaybackFragment.this.getString(StringIds.formatting));
                  PlaybackFragment.this.api.queryDeviceStatus(new Callback() {
                     @Override
                     public void onResult(Response response) {
                        if (response != null) {
                           if (response.sequence == 200) {
                              // The payload is read as an Integer result code. A code of 200
                              // reloads through SDCARDOK; any other code posts SDCARDNEED_REINIT,
                              // which shows this dialog again.
                              int code = (Integer)response.payload;
                              AppLog.logStageC(PlaybackFragment.this.tag, "onAlertBtnClick", "Trace: onFormat code = " + code);
                              if (code == 200) {
                                 PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDOK));
                              } else {
                                 PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
                              }

                           } else {
                              AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                              PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                           }
                        } else {
                           AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (setSDFormat)");
                        }
                     }
                  });
               }

            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int postion, long id) {
            }
         }, false);
      }

      // Touches outside the dialog do not dismiss it, so the user has to pick a button.
      this.formatDialog.setCanceledOnTouchOutside(false);
      this.formatDialog.show();
   }

   /**
    * One-button error dialog used when a day search finds nothing or fails with 400; its button
    * only dismisses it.
    */
   protected void showErrorDialog() {
      if (this.infoDialog == null) {
         this.infoDialog = ((HostActivity)this.getActivity()).showOneButtonDialog(this.getString(StringIds.errorDialogTitle), this.getString(StringIds.errorDialogMessage), this.getString(StringIds.errorDialogButton), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
               if (PlaybackFragment.this.infoDialog != null) {
                  PlaybackFragment.this.infoDialog.dismiss();
               }

            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int postion, long id) {
            }
         }, false);
      }

      this.infoDialog.setCanceledOnTouchOutside(false);
      this.infoDialog.show();
   }

   /**
    * Shown for an invalid card. Cancel closes the dialog and leaves this screen. Confirm retries
    * the whole date list with the refresh flag set and isShowMore false, so a valid reply replaces
    * dateItems.
    */
   protected void showSdInitDialog() {
      if (this.sdInitDialog == null) {
         this.sdInitDialog = ((HostActivity)this.getActivity()).showTwoButtonDialog(this.getString(StringIds.sdCardDialogTitle), this.getString(StringIds.sdInitDialogMessage), this.getString(StringIds.sdInitDialogButton), this.getString(StringIds.sdCardUnavailable), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
               if ((Integer)v.getTag() == CustomDialog.TAG_CANCEL) {
                  PlaybackFragment.this.sdInitDialog.dismiss();
                  PlaybackFragment.this.navigateBack();
               } else if ((Integer)v.getTag() == CustomDialog.TAG_CONFIRM) {
                  PlaybackFragment.this.sdInitDialog.dismiss();
                  WaitDialogHelper.showWait(PlaybackFragment.this.getActivity(), true, PlaybackFragment.this.getString(StringIds.loading));
                  PlaybackFragment.this.fetchPlaybackList(true, false);
               }

            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int postion, long id) {
            }
         }, false);
      }

      this.sdInitDialog.setCanceledOnTouchOutside(false);
      this.sdInitDialog.show();
   }

   /**
    * Hook called after each list rebuild that has entries; it is empty here so that subclasses can
    * override it.
    */
   protected void onDateListUpdated() {
   }

   /**
    * Hook called right after sdStatus.fullStatus is set; it is empty here.
    */
   protected void onSdFullStatusChanged() {
   }

   /**
    * Returns a toolbar with the camera's colours, the playback title and a right icon only when
    * the camera asks for a custom toolbar. Otherwise it returns null, and initViews keeps its own
    * header in that case.
    */
   @Override
   protected FragmentBase.ToolbarConfig createBarConfig() {
      this.cameraData = (CameraData)this.getData("id_camera_data");
      if (this.cameraData != null && this.cameraData.hasCustomToolbar()) {
         FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
         config.backgroundColor = this.cameraData.getBackgroundColor();
         config.titleColor = this.cameraData.getTitleColor();
         config.title = this.getString(StringIds.playbackTitle);
         config.rightIconRes = DrawableIds.toolbarRightIcon;
         return config;
      } else {
         return null;
      }
   }

   @Override
   protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
      return null;
   }

   @Override
   protected boolean isTopBarVisible() {
      return false;
   }

   @Override
   protected int getLayoutId() {
      // API 35 and above use a separate layout resource.
      return Build.VERSION.SDK_INT >= 35 ? LayoutIds.playbackMainApi35 : LayoutIds.playbackMain;
   }

   @Override
   protected void onLeftButtonClick() {
   }

   /**
    * The toolbar's right icon reloads the same way as the refresh button, but without stopping a
    * fling.
    */
   @Override
   protected void onRightButtonClick() {
      WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.loading));
      this.refreshSdCard(true, false);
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
    * Shows the list when dateItems has entries and the empty layout when it has none. A new
    * adapter is set on every rebuild, and exceptions are logged rather than thrown.
    */
   protected void updateDateList() {
      try {
         if (this.dateItems.size() > 0) {
            this.emptyLayout.setVisibility(8);
            this.dateListView.setVisibility(0);
            if (this.userScrolling) {
               DeviceUtils.stopFling(this.dateListView);
            }

            // Sorting relies on VersionEntry's natural order. It sorts dateItems in place, so list
            // positions and click positions stay aligned.
            Collections.sort(this.dateItems);
            // The adapter wraps dateItems itself, not a copy.
            PlaybackFragment.DateListAdapter adapter = new PlaybackFragment.DateListAdapter(this.dateItems);
            this.dateListView.setAdapter(adapter);
            this.onDateListUpdated();
            AppLog.logStageA(this.tag, "updateDateList", "Trace: Get date list");
         } else {
            this.emptyLayout.setVisibility(0);
            this.dateListView.setVisibility(8);
            AppLog.logStageA(this.tag, "updateDateList", "Trace: Date list empty");
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logStageB(this.tag, "updateDateList", e.getMessage());
      }

   }

   // Adds a "yyyyMMdd" date to the list unless it is already present.
   protected void addListItem(String mDate) {
      try {
         // Null or empty input is ignored.
         if (mDate == null || mDate.length() == 0) {
            return;
         }

         // Duplicates are found by joining year, month and day back into one string and comparing
         // it without case, so a date reported on two pages appears only once.
         for(int i = 0; i < this.dateItems.size(); ++i) {
            VersionEntry dateItem = (VersionEntry)this.dateItems.get(i);
            if ((dateItem.major + dateItem.minor + dateItem.build).equalsIgnoreCase(mDate)) {
               return;
            }
         }

         // Only strings of at most eight characters are split, into yyyy, MM and dd at offsets 4
         // and 6; longer strings are skipped. A string shorter than eight characters makes
         // substring throw, and the catch drops it.
         if (mDate.length() < 9) {
            String year = mDate.substring(0, 4);
            String month = mDate.substring(4, 6);
            String day = mDate.substring(6, 8);
            this.dateItems.add(new VersionEntry(year, month, day));
            AppLog.logStageC(this.tag, "setListItem", "Trace: Add DateItem = " + year + "-" + month + "-" + day);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The parent class builds the view first; initViews then binds to it and starts loading.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View mainView = super.onCreateView(inflater, container, savedInstanceState);
      this.initViews(mainView);
      return mainView;
   }

   @Override
   public void onDestroy() {
      // Pending messages and delayed posts, such as the 50 ms SDCARDOK, are removed so none of
      // them run after the fragment is destroyed. The shared SD status is cleared as well.
      this.messageHandler.removeCallbacksAndMessages(null);
      this.searchHandler.removeCallbacksAndMessages(null);
      this.setData("playbacksettingstatus", null);
      super.onDestroy();
   }

   @Override
   public void onPause() {
      // Pausing closes the wait dialog, and from here until onResume messageHandler drops
      // messages.
      this.paused = true;
      WaitDialogHelper.showWait(this.getActivity(), false, "");
      super.onPause();
   }

   @Override
   public void onResume() {
      this.paused = false;
      // Paging is reset so that the next request starts at page 1.
      if (this.pageNumber > 1) {
         this.pageNumber = 1;
      }

      // format_ok_refresh is read from shared data. When it is true, the status and the list are
      // reloaded and the flag is set back to FALSE, so this runs once per setting. Otherwise any
      // kept dates are redrawn.
      Boolean format = (Boolean)this.getData("format_ok_refresh");
      if (Objects.nonNull(format) && format) {
         WaitDialogHelper.showWait(this.getActivity(), true, this.getString(StringIds.loading));
         this.fetchSdStatus();
         this.refreshSdCard(true, false);
         this.setData("format_ok_refresh", Boolean.FALSE);
      } else if (this.dateItems != null && this.dateItems.size() > 0) {
         this.updateDateList();
      }

      super.onResume();
   }

   /**
    * Enables or disables the action area and its image together.
    */
   protected void setActionsEnabled(boolean enable) {
      this.actionLayout.setEnabled(enable);
      this.imageView.setEnabled(enable);
   }

   /**
    * Whole-card listing: the same request as requestPlaybackList, without a date path.
    */
   protected void requestPlaybackPage(int page, Callback callback) {
      this.requestPlaybackList((String)null, page, callback);
   }

   /**
    * Builds the list request from type video, pagesize 100 and the page number, plus a path of "/"
    * + date for a single day. Example: date D and page 2 give {type=video, pagesize=100, page=2,
    * path=/D}. With a null date the path key is left out.
    */
   protected void requestPlaybackList(String date, int page, Callback callback) {
      Map params = new HashMap();
      params.put("type", "video");
      params.put("pagesize", 100);
      params.put("page", page);
      if (date != null) {
         params.put("path", "/" + date);
      }

      this.api.sendPtzPreset(params, callback);
   }

   /**
    * Queries the card's storage state. It first posts the used percentage, then one state message
    * chosen by status. An invalid card gives SDCARDINVALID. need_reinitialize or formatting marks
    * the status loaded, publishes it and gives SDCARDNEED_REINIT. ready, recording or full clears
    * loaded, stores total and free, publishes the status and posts SDCARDOK. Any other status
    * gives SDCARDINVALID, and a null, empty or non-200 reply gives CONNECT_FAIL.
    */
   protected void fetchSdStatus() {
      this.api.queryStorage(new Callback() {
         @Override
         public void onResult(Response response) {
            if (response != null) {
               if (response.sequence == 200) {
                  Map ret = (Map)response.payload;
                  if (ret != null && ret.size() > 0) {
                     // Percentage of the card that is in use.
                     int freeSize = 0;

                     try {
                        String total = (String)ret.get("total");
                        String used = (String)ret.get("used");
                        float totalF = Float.parseFloat(total);
                        float usedF = Float.parseFloat(used);
                        // Example: a total of 32000 and a used value of 8000 give 8000 * 100 /
                        // 32000 = 25. A missing or non-numeric field leaves 0. A total of 0 makes
                        // the float result infinite or NaN, which the int cast turns into
                        // Integer.MAX_VALUE or 0.
                        freeSize = (int)(usedF * 100.0F / totalF);
                     } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", e.getMessage());
                     }

                     PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(freeSize, MessageType.SDCARDFREESIZE));
                     AppLog.logStageC(PlaybackFragment.this.tag, "onSDStatus", "Trace: onSDStatus ret = " + ret);
                     if (((String)ret.get("status")).equals("invalid")) {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                     } else if (!((String)ret.get("status")).equals("need_reinitialize") && !((String)ret.get("status")).equals("formatting")) {
                        if (((String)ret.get("status")).equals("ready") || ((String)ret.get("status")).equals("recording") || ((String)ret.get("status")).equals("full")) {
                           PlaybackFragment.this.sdStatus.loaded = false;
                           PlaybackFragment.this.sdStatus.totalSpace = (String)ret.get("total");
                           PlaybackFragment.this.sdStatus.freeSpace = (String)ret.get("free");
                           PlaybackFragment.this.setData("playbacksettingstatus", PlaybackFragment.this.sdStatus);
                           // Posted 50 ms later, behind the percentage message that is already
                           // queued.
                           PlaybackFragment.this.messageHandler.sendMessageDelayed(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDOK), 50L);
                        } else {
                           PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                        }
                     } else {
                        PlaybackFragment.this.sdStatus.loaded = true;
                        PlaybackFragment.this.setData("playbacksettingstatus", PlaybackFragment.this.sdStatus);
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
                     }
                  } else {
                     PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                  }
               } else {
                  PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
               }
            } else {
               AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDCardStatus)");
            }
         }
      });
   }

   /**
    * Single-day listing. The date is yyyyMMdd, and requestPlaybackList adds a leading '/' to it.
    */
   protected void requestDayPlayback(String date, int page, Callback callback) {
      this.requestPlaybackList(date, page, callback);
   }

   /**
    * Requests the alarm state and, once any response arrives, starts the date-list fetch with the
    * given flags. The alarm reply is then handled the same way as in fetchSdFullAction. The list
    * fetch starts even when the alarm reply is null or an error.
    */
   protected void refreshSdCard(boolean isRefresh, boolean isShowMore) {
      final boolean refresh = isRefresh;
      final boolean isShowMore1 = isShowMore;
      this.api.queryAlarmState(new Callback() {
         @Override
         public void onResult(Response response) {
            PlaybackFragment.this.fetchPlaybackList(refresh, isShowMore1);
            if (response != null) {
               if (response.sequence == 200) {
                  Map ret = (Map)response.payload;
                  if (ret != null) {
                     AppLog.logStageC(PlaybackFragment.this.tag, "getSDFullAction", "Trace: onSDFull ret = " + ret);
                     String status = (String)ret.get("enable");
                     if ("0".equals(status)) {
                        PlaybackFragment.this.sdStatus.loaded = true;
                     }

                     if (ret.get("recycle") == null) {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(9, MessageType.SDCARDFULLSTATUS));
                     } else {
                        PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(Integer.parseInt((String)ret.get("recycle")), MessageType.SDCARDFULLSTATUS));
                     }
                  }

               } else {
                  AppLog.logStageA(PlaybackFragment.this.tag, "onCmdRcv", "Trace: response = " + response.sequence);
                  PlaybackFragment.this.messageHandler.sendMessage(PlaybackFragment.this.messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
               }
            } else {
               AppLog.logStageB(PlaybackFragment.this.tag, "onCmdRcv", "Error empty result (getSDFullAction)");
            }
         }
      });
   }

   /**
    * Adapter over a list of VersionEntry dates; each row shows the date as yyyy-MM-dd.
    */
   public class DateListAdapter extends BaseAdapter {
      /**
       * When built in updateDateList, this is the same list object as the fragment's dateItems.
       */
      List dateItems;

      public DateListAdapter(List datelists) {
         this.dateItems = datelists;
      }

      @Override
      public int getCount() {
         return this.dateItems.size();
      }

      @Override
      public Object getItem(int position) {
         return this.dateItems.get(position);
      }

      @Override
      public long getItemId(int position) {
         // The id is the position itself, so rows have no stable id.
         return (long)position;
      }

      /**
       * Returns null for a position past the end of the list. New rows are inflated and get a
       * FileRowHolder stored as the view tag; recycled rows reuse that holder and only get new
       * text. The check box is hidden when a row is first inflated, and recycled rows keep that
       * state.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (this.dateItems.size() <= position) {
            return null;
         } else {
            VersionEntry dataItem = (VersionEntry)this.dateItems.get(position);
            TextView titleView;
            CheckBox checkBox;
            View view;
            FileRowHolder holder;
            if (convertView == null) {
               view = LayoutInflater.from(PlaybackFragment.this.getActivity()).inflate(LayoutIds.dateListItem, (ViewGroup)null);
               titleView = (TextView)view.findViewById(ViewIds.dateItemTitle);
               checkBox = (CheckBox)view.findViewById(ViewIds.dateItemCheckBox);
               titleView.setText(dataItem.major + "-" + dataItem.minor + "-" + dataItem.build);
               checkBox.setVisibility(8);
               holder = new FileRowHolder();
               holder.titleView = titleView;
               holder.checkBox = checkBox;
               view.setTag(holder);
               return view;
            } else {
               holder = (FileRowHolder)convertView.getTag();
               titleView = holder.titleView;
               titleView.setText(dataItem.major + "-" + dataItem.minor + "-" + dataItem.build);
               view = convertView;
               return view;
            }
         }
      }
   }
}
