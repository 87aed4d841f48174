/*
 * Describes one video stream profile by codec name, URL and a resolution string like "1280x720",
 * and orders profiles by the number after the "x", then by codec. The alias accessors read and
 * write the same three fields, so both namings can be mixed.
 */
package com.drarano.mydlinkbase.entity;

import com.drarano.mydlinkbase.util.Loger;

public class ProfileInfo implements Comparable<ProfileInfo> {
	public static final String MJPEG = "MJPEG";
	public static final String H264 = "H264";
	private String profileType;
	private String profileUrl;
	private String profileRes;

	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getProfileRes() {
		return profileRes;
	}

	public void setProfileRes(String profileRes) {
		this.profileRes = profileRes;
	}

	// The names the newer player code uses for the same three values and the same order.
	public String getCodec() { return profileType; }
	public void setCodec(String codec) { profileType = codec; }
	public String getUrl() { return profileUrl; }
	public void setUrl(String url) { profileUrl = url; }
	public String getResolution() { return profileRes; }
	public void setResolution(String res) { profileRes = res; }
	public int compareProfile(ProfileInfo other) { return compareTo(other); }

	@Override
	public String toString() {
		return "ProfileInfo [profileType=" + profileType + ", profileUrl=" + profileUrl + ", profileRes=" + profileRes + "]";
	}

	/**
	 * "1280x720" against "640x480" gives 720 > 480, so 1; any other unequal resolution gives -1,
	 * even when the numbers after "x" tie. Equal resolution strings give 0 for the same codec,
	 * else 1 when this one is H264 and -1 otherwise. Both resolutions must contain "x" followed by
	 * an integer.
	 */
	@Override
	public int compareTo(ProfileInfo other) {
		int value = -1;
		Loger.d("ProfileInfo", "this profileInfo is " + toString() + "\n another profile info is " + other.toString());
		if (profileRes.equals(other.profileRes)) {
			if (profileType.equals(other.profileType)) {
				value = 0;
			} else {
				Integer.valueOf(profileRes.split("x")[1]);
				if (profileType.equals(H264)) {
					value = 1;
				}
			}
		} else {
			int thisRes = Integer.valueOf(profileRes.split("x")[1]);
			int otherRes = Integer.valueOf(other.profileRes.split("x")[1]);
			if (thisRes > otherRes) {
				value = 1;
			}
		}
		Loger.d("ProfileInfo", "the compare result is " + value);
		return value;
	}
}
