/*
 * Holds the state of one device as the app sees it, extending Device with capability flags,
 * firmware and stream details, and runtime status. Capability flags live in the features object
 * and are set by initFeatures from a comma-separated list of numeric codes. Live capability
 * readings sit in the public mCapStatus object, which clearCapStatus puts back to its starting
 * values. The constructor creates the PTZ info, so clearCapStatus can reset pan, tilt and presets
 * without a null check. Most other members are plain getters and setters with no checks or side
 * effects.
 */
package com.drarano.mydlinkbase.entity;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.util.ArrayList;
import java.util.List;

public class AdvancedDevice extends Device{

	/**
	 * Every flag starts false. In this class only initFeatures writes to these flags, and it only
	 * sets them to true, never back to false. Being an inner class, each instance is tied to an
	 * enclosing AdvancedDevice.
	 */
	public class Features
	{
		public boolean ptz = false;
		public boolean supportWifi = false;
		public boolean fullDuplex = false;
		public boolean nightMode = false;
		public boolean viewMode = false;
		public boolean speaker = false;
		public boolean whiteLight = false;
		public boolean supportPush = false;
		public boolean motionDetection = false;
		public boolean soundDetection = false;
		public boolean sdPlayback = false;
		public boolean pir = false;
		public boolean extendMode = false;
		public boolean lullaby = false;
		public boolean tempetatureDetection = false;
		public boolean basic = false;
		public boolean wifi2_4g = false;
		public boolean wifi5g = false;
		public boolean internet = false;
		public boolean shareport = false;
	}


	private boolean openedPush;
    private boolean selectedOpenPush;

	private boolean _fw_upgrading;
	private boolean _first_tap;

	/**Firmware upgrade**/
	private String _hw_ver;
	private boolean _fw_uptodate;
	private String _fw_ver;

	private String _agent_ver;

	private boolean _sd_recording;

    private boolean _support_email;

	private boolean _MDSchedule;

	private CameraType _camera_type;

	private boolean _stream_parse_942;

	private boolean _stream_parse_940l;

	private boolean _stream_parse_11x;
	
	/**
	 * Stays null until setAudioState is called.
	 */
	private AudioState mAudioState;
	/**Define the controller resolution type**/
	private ResolutionType m_resolutionType;
	/**
	 * Null until setHdSwitchList is called. The getter returns this same list object, so a caller
	 * that edits it changes the device's list.
	 */
	private ArrayList<ResolutionType> hdSwitchList;
	/**Support HD switch**/
	private boolean m_canHDSwitch = false;
	
	public enum AudioState{
		STATE_SHUTDOWN,
		STATE_TIMEOUT,
		STATE_NORMAL
	}
	
	private int bit;
	private int channel;
	private int _videoParserType;
	/**
	 * FPS and bitrate are kept as text and start at "0.0", so a reader gets a number-like string
	 * before any setter has run.
	 */
	private String FPS = "0.0";
	private String KBPS = "0.0";
	private int rate;
	private int resolutionHeight;
	private String resolutionInfo = "";
	private int resolutionWidth;
	/**
	 * Starts at 1.0; setZoom stores any value without a range check.
	 */
	private double zoom = 1.0;
	/**
	 * Null until setDeviceType is called. CameraControllerProvider builds a controller only when
	 * this equals CAMERA_DEVICE, so a device whose type was never set gets no controller.
	 */
	private DeviceType deviceType;
	private boolean audioTypeIsG711;
	private String tempAccount;
	private String tempPassword;
	private boolean _hd;
	private boolean is_full_duplex_on;
	private CameraSettingInfo mOldInfo;
	private CameraSettingInfo mNewInfo ;
	private List<ProfileInfo> profileInfos;
    private PtzInfo ptzInfo;

	/**
	 * Public so callers read and write the readings directly; clearCapStatus restores the starting
	 * values given in CameraCapStatus.
	 */
	public CameraCapStatus mCapStatus = new CameraCapStatus();

	/**
	 * The int modes start at -1, and mountMode starts at 2. clearCapStatus writes the same numbers
	 * back, so if you change a starting value here, change it there too.
	 */
	public class CameraCapStatus
	{
		public boolean hasSDcard = false;
		public boolean ptzPresetSuccess = false;
        public int viewMode = -1;
        public int mountMode = 2;
		public int twoWayAudio = -1;
		public int nightMode = -1;
        public int whiteLightMode = -1;
        public LullabyInfo lullabyInfo = null;
		public boolean motionDetection = false;
		public boolean soundDetection = false;
		public int tempDetection;
		public String tempC = "0";
		public String tempF = "0";
		/** The camera's time zone (region, GMT offset, index in its table), as the time zone page last saw it. */
		public String timeRegion, timeGmt;
		public int timeIndex = -1;
	}

	
	public enum DeviceType
	{
		CAMERA_DEVICE,
		NAS_DEVICE,
		NVR_DEVICE,
		ROUTER_DEVICE,
		OTHER_DEVICE,
		UNKNOWN_DEVICE
	}
	
	/**
	 * False unless setLocalDevice(true) is called.
	 */
	private boolean localDevice = false;
	
	public enum ResolutionType
	{
		P240,    //320*240
		P480,	 //640*480
		P720,	 //1280*720
		HD;
		
		/**
		 * Steps through the constants in a cycle. For example, next(P720) gives HD and next(HD)
		 * wraps to P240. A null argument throws NullPointerException at the switch. Any constant
		 * without a case keeps the initial P240.
		 */
		public static ResolutionType next(ResolutionType curType)
		{
			ResolutionType nextType = P240;
			switch (curType)
			{
				case P240:
					nextType = P480;
					break;
				case P480:
					nextType = P720;
					break;
				case P720:
					nextType = HD;
					break;
				case HD:
					nextType = P240;
					break;
				default:
					break;
			}
			
			return nextType;
		}
	}
	
	public DeviceType getDeviceType(){
		return deviceType;
	}
	
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
	
	public boolean isAudioTypeIsG711()
	{
		return audioTypeIsG711;
	}
	
	public void setAudioTypeIsG711(boolean audioTypeIsG711)
	{
		this.audioTypeIsG711 = audioTypeIsG711;
	}
	/**
	 * The old and new setting objects are held separately; nothing in this class copies one into
	 * the other.
	 */
	public CameraSettingInfo getmNewInfo() {
		return mNewInfo;
	}
	
	public void setmNewInfo(CameraSettingInfo mNewInfo) {
		this.mNewInfo = mNewInfo;
	}
	
	public CameraSettingInfo getmOldInfo() {
		return mOldInfo;
	}
	
	public void setmOldInfo(CameraSettingInfo mOldInfo) {
		this.mOldInfo = mOldInfo;
	}
	
	public ArrayList<ResolutionType> getHdSwitchList() {
		return hdSwitchList;
	}
	
	public void setHdSwitchList(ArrayList<ResolutionType> hdSwitchList) {
		this.hdSwitchList = hdSwitchList;
	}
	
	public boolean getFullDuplexStatus() {
		return is_full_duplex_on;
	}
	
	public void setFullDuplexStatus(boolean status) {
		is_full_duplex_on = status;
	}
	
	public boolean get_hd() {
		return _hd;
	}
	
	public void set_hd(boolean _hd) {
		this._hd = _hd;
	}

	public void setCanHDSwitch(boolean HDswitch) {
		m_canHDSwitch = HDswitch;
	}
	
	public boolean canHDSwitch() {
		return m_canHDSwitch;
	}
	
	public ResolutionType getResolutionType() {
		return m_resolutionType;
	}
	
	public void setResolutionType(ResolutionType type) {
		m_resolutionType = type;
	}
	
	public int getBit() {
		return bit;
	}

	public int getChannel() {
		return channel;
	}

	public int get_videoParserType() {
		return _videoParserType;
	}
	
	public String getFPS() {
		return FPS;
	}

	public String getKBPS() {
		return KBPS;
	}

	public int getRate() {
		return rate;
	}

	public int getResolutionHeight() {
		return resolutionHeight;
	}

	public String getResolutionInfo() {
		return resolutionInfo;
	}

	public int getResolutionWidth() {
		return resolutionWidth;
	}

	@Override
	public String getTempAccount() {
		return tempAccount;
	}

	@Override
	public String getTempPassword() {
		return tempPassword;
	}

	public double getZoom() {
		return zoom;
	}

	public void set_videoParserType(int videoParserType) {
		_videoParserType = videoParserType;
	}

	public void setBit(int bit) {
		this.bit = bit;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
	public void setFPS(String fPS) {
		FPS = fPS;
	}
	public void setKBPS(String kBPS) {
		KBPS = kBPS;
	}
	
	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setResolutionHeight(int resolutionHeight) {
		this.resolutionHeight = resolutionHeight;
	}

	public void setResolutionInfo(String resolutionInfo) {
		this.resolutionInfo = resolutionInfo;
	}

	public void setResolutionWidth(int resolutionWidth) {
		this.resolutionWidth = resolutionWidth;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public AudioState getAudioState() {
		return mAudioState;
	}

	public void setAudioState(AudioState audioState) {
		this.mAudioState = audioState;
	}

	public boolean isOpenedPush() {
		return openedPush;
	}

	public void setOpenedPush(boolean openedPush) {
		this.openedPush = openedPush;
	}

	public boolean isSelectedOpenPush() {
		return selectedOpenPush;
	}

	public void setSelectedOpenPush(boolean selectedOpenPush) {
		this.selectedOpenPush = selectedOpenPush;
	}

	public boolean is_fw_upgrading() {
		return _fw_upgrading;
	}

	public void set_fw_upgrading(boolean _fw_upgrading) {
		this._fw_upgrading = _fw_upgrading;
	}

	public boolean is_first_tap() {
		return _first_tap;
	}

	public void set_first_tap(boolean _first_tap) {
		this._first_tap = _first_tap;
	}
	
	public String get_hw_ver() {
		return _hw_ver;
	}

	public void set_hw_ver(String _hw_ver) {
		this._hw_ver = _hw_ver;
	}

	public boolean is_fw_uptodate() {
		return _fw_uptodate;
	}

	public void set_fw_uptodate(boolean _fw_uptodate) {
		this._fw_uptodate = _fw_uptodate;
	}

	public String get_fw_ver() {
		return _fw_ver;
	}

	public void set_fw_ver(String _fw_ver) {
		this._fw_ver = _fw_ver;
	}

	public String get_agent_ver() {
		return _agent_ver;
	}

	public void set_agent_ver(String _agent_ver) {
		this._agent_ver = _agent_ver;
	}

	public boolean is_sd_recording() {
		return _sd_recording;
	}

	public void set_sd_recording(boolean _sd_recording) {
		this._sd_recording = _sd_recording;
	}

    public boolean is_support_email() {
        return _support_email;
    }

    public void set_support_email(boolean _support_email) {
        this._support_email = _support_email;
    }

	public boolean is_MDSchedule() {
		return _MDSchedule;
	}

	public void set_MDSchedule(boolean _MDSchedule) {
		this._MDSchedule = _MDSchedule;
	}

	public CameraType get_camera_type() {
		return _camera_type;
	}

	public void set_camera_type(CameraType _camera_type) {
		this._camera_type = _camera_type;
	}

	public boolean is_stream_parse_942()
	{
		return _stream_parse_942;
	}

	public void set_stream_parse_942(boolean _stream_parse_942)
	{
		this._stream_parse_942 = _stream_parse_942;
	}

	public boolean is_stream_parse_940l()
	{
		return _stream_parse_940l;
	}

	public void set_stream_parse_940l(boolean _stream_parse_940l)
	{
		this._stream_parse_940l = _stream_parse_940l;
	}

	public boolean is_stream_parse_11x()
	{
		return _stream_parse_11x;
	}

	public void set_stream_parse_11x(boolean _stream_parse_11x)
	{
		this._stream_parse_11x = _stream_parse_11x;
	}

	/**
	 * Restores the mCapStatus fields and the PTZ position to their starting values. It leaves
	 * tempC, tempF, timeRegion, timeGmt and timeIndex as they are, so those keep their last
	 * readings.
	 */
	public void clearCapStatus()
	{

		mCapStatus.hasSDcard = false;
		mCapStatus.ptzPresetSuccess = false;

        mCapStatus.viewMode = -1;
        mCapStatus.mountMode = 2;

		mCapStatus.twoWayAudio = -1;
		mCapStatus.nightMode = -1;
        mCapStatus.whiteLightMode = -1;
        // Depends on ptzInfo being non-null, which the constructor ensures.
        ptzInfo.setPan(-1);
        ptzInfo.setTilt(-1);
        ptzInfo.clearPresets();
        // lullabyInfo starts null. When one exists, it is cleared in place rather than replaced,
        // so anyone holding a reference sees the cleared state.
        if(mCapStatus.lullabyInfo != null)
        {
            mCapStatus.lullabyInfo.clearLullabyInfo();
        }
		mCapStatus.motionDetection = false;
		mCapStatus.soundDetection = false;
		// 0 is also the Java default this field starts with.
		mCapStatus.tempDetection = 0;
	}
	
	public List<ProfileInfo> getProfileInfos() {
		return profileInfos;
	}
	
	public void setProfileInfos(List<ProfileInfo> profileInfos) {
		this.profileInfos = profileInfos;
	}
	
	public boolean isLocalDevice()
	{
		return localDevice;
	}
	
	public void setLocalDevice(boolean localDevice)
	{
		this.localDevice = localDevice;
	}

    /**
     * Splits the string on commas, trims each token, parses it as an int and turns on the matching
     * flag in features. For example, "1, 12,20" sets basic, ptz and fullDuplex. Flags set by an
     * earlier call are never turned off, so repeated calls add up. A null argument throws
     * NullPointerException at split.
     */
    public void initFeatures(String mStrfeatures){
        String[] strfeatures = mStrfeatures.split(",");

        for(int i=0;i<strfeatures.length;i++){
            String strfeature = strfeatures[i].trim();

            // Skips empty tokens, such as those produced by "1,,2".
            if(strfeature == null || strfeature.length() ==0) continue;
            // A token that is not a number throws NumberFormatException and stops the loop, but
            // flags set by earlier tokens stay on.
            int intFeature = Integer.parseInt(strfeature);

            switch(intFeature){
                case 1:
                    features.basic = true;
                    break;
                case 2:
                    features.wifi2_4g = true;
                    break;
                case 3:
                    features.wifi5g = true;
                    break;
                case 4:
                    features.internet = true;
                    break;
                case 5:
                    features.supportPush = true;
                    break;
                case 7:
                    features.motionDetection = true;
                    break;
                case 8:
                    features.nightMode = true;
                    break;
                case 9:
                    features.sdPlayback = true;
                    break;
                case 10:
                    features.speaker = true;
                    break;
                case 11:
                    features.soundDetection = true;
                    break;
                case 12:
                    features.ptz = true;
                    break;
                case 13:
                    features.extendMode = true;
                    break;
                case 14:
                    features.viewMode = true;
                    break;
                case 15:
                    features.pir = true;
                    break;
                case 18:
                    features.tempetatureDetection = true;
                    break;
                case 19:
                    features.lullaby =  true;
                    break;
                case 20:
                    features.fullDuplex = true;
                    break;
                case 21:
                    features.whiteLight = true;
                    break;

                // Codes without a case leave every flag unchanged.
                default:
                    break;
            }
        }

    }

    public Features features = new Features();
    public Features jsonFeatures = new Features();/*preserve the feature json from server*/

    /**
     * Returns the live PtzInfo object, not a copy.
     */
    public PtzInfo getPtzInfo() {
        return ptzInfo;
    }

    /**
     * Creating ptzInfo here means getPtzInfo and clearCapStatus always find one.
     */
    public AdvancedDevice() {
        ptzInfo = new PtzInfo();
    }
}
