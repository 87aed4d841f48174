/*
 * Mutable lullaby playback state: current track name, timer string, play mode, playing flag,
 * volume, track list, volume data and a play-button-updated flag. Fields start at fixed defaults
 * and clearLullabyInfo puts them back, so both must change together when a default changes.
 */
package com.drarano.mydlinkbase.entity;

import java.util.List;
import java.util.Map;

public class LullabyInfo {

	private String currentMusicName = "01.mp3";
	private String currentTiming = "00:15:00";
	private String currentPlaymode = "single_once";
	private boolean isPlaying = false;
	private int currentVolme = 0;
	/**
	 * The track list and volume map are null until set and after a clear, so readers must handle
	 * null.
	 */
	private List<String> musicList = null;
	private Map<String, String> volumeData = null;
	private boolean isPlayBtnUpdated = false;

	/**
	 * Resets every field to the same values as the field initializers, for example timing to
	 * "00:15:00" and volume to 0.
	 */
	public void clearLullabyInfo(){
		currentMusicName = "01.mp3";
		currentTiming = "00:15:00";
		currentPlaymode = "single_once";
		isPlaying = false;
		currentVolme = 0;
		musicList = null;
		volumeData = null;
		isPlayBtnUpdated = false;
	}

	public String getCurrentMusicName() {
		return currentMusicName;
	}

	public void setCurrentMusicName(String currentMusicName) {
		this.currentMusicName = currentMusicName;
	}

	public String getCurrentTiming() {
		return currentTiming;
	}

	public void setCurrentTiming(String currentTiming) {
		this.currentTiming = currentTiming;
	}

	public String getCurrentPlaymode() {
		return currentPlaymode;
	}

	public void setCurrentPlaymode(String currentPlaymode) {
		this.currentPlaymode = currentPlaymode;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public int getCurrentVolme() {
		return currentVolme;
	}

	public void setCurrentVolme(int currentVolme) {
		this.currentVolme = currentVolme;
	}

	public List<String> getMusicList() {
		return musicList;
	}

	public void setMusicList(List<String> musicList) {
		this.musicList = musicList;
	}

	public Map<String, String> getVolumeData() {
		return volumeData;
	}

	public void setVolumeData(Map<String, String> volumeData) {
		this.volumeData = volumeData;
	}

	public boolean isPlayBtnUpdated() {
		return isPlayBtnUpdated;
	}

	public void setPlayBtnUpdated(boolean isPlayBtnUpdated) {
		this.isPlayBtnUpdated = isPlayBtnUpdated;
	}

}
