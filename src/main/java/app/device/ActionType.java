package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public enum ActionType {
    MIC_STATUS, VIEWMODE, NIGHTMODE, PTZ_ACTION, BABY_STATUS, DGTALKIE, WHITELIGHT, START_SETTING, START_MULTIVIEW, WIFI_SCAN, WIFI_SCAN_SUCCESS, WIFI_SCAN_FAILED, WaitView_Timeout, SAVE_SUCCESS, SAVE_FAIL, RECORDSUCCESS, RECORDFAIL, SOUNDMODE, MOTIONMODE, TEMPMODE, LULLABY_LED, GET_PRIVACYMODE, GET_STARTUP_CHIME, GET_BACKGROUND_AUDIO, EXTENDERMODE, WIFI_INFO, TIMEZONE, LULLABY_SET_LED, SET_PRIVACYMODE, SET_STARTUP_CHIME, C_RENAMEFAIL, RENAMESUCCESS, SNAPSHOT_FAIL, SNAPSHOT_SUCCESS, RESETIMAGE, A_RENAMEFAIL, VERIFY_FAIL, HIDE_PRIVACYMODE, SHOW_PRIVACYMODE, Tunnel_Establish_Time_Out, Tunnel_Unexpected_Content, Tunnel_Establish_Fail, Tunnel_Maximum_Connections, Tunnel_Invalid_Information_1, Tunnel_Device_Not_Ready, Tunnel_Server_Full, Tunnel_Msg_Not_Sent, PRIVACYMODE_STATUS, STOP_LIVEVIEW, DISAPPEARPOPUP, AIRPLANE_MODE, NO_INTERNET, Relay_Limit_Timeout, Stream_Video_Error, Stream_Video_Init_Fail, Stream_Video_Time_Out, Stream_Video_Unexpected_Content, Stream_Video_Unexpected_Header;
}
