/*
 * Mutable holder for display statistics kept as preformatted strings; FPS and KBPS default to
 * "0.0" and resolution to empty until set.
 */
package com.drarano.mydlink.mjpeg;

public class Info {
	private String FPS = "0.0";
	private String KBPS = "0.0";
	private String resolution = "";

	public String getFPS() {
		return FPS;
	}

	public void setFPS(String fPS) {
		FPS = fPS;
	}

	public String getKBPS() {
		return KBPS;
	}

	public void setKBPS(String kBPS) {
		KBPS = kBPS;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
}
