/*
 * Gson target for a JSON object whose ALPHA, APPRO and NIPCA keys each hold a list of Timezone
 * entries, one list per camera type. A key missing from the JSON leaves its list null.
 */
package com.drarano.mydlinkbase.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ModelTimeZone implements Serializable {

	private static final long serialVersionUID = 3291502644054773074L;

	@SerializedName("ALPHA")
	private List<Timezone> ALPHA;

	@SerializedName("APPRO")
	private List<Timezone> APPRO;

	@SerializedName("NIPCA")
	private List<Timezone> NIPCA;

	public List<Timezone> getALPHA() {
		return ALPHA;
	}

	public void setALPHA(List<Timezone> aLPHA) {
		ALPHA = aLPHA;
	}

	public List<Timezone> getAPPRO() {
		return APPRO;
	}

	public void setAPPRO(List<Timezone> aPPRO) {
		APPRO = aPPRO;
	}

	public List<Timezone> getNIPCA() {
		return NIPCA;
	}

	public void setNIPCA(List<Timezone> nIPCA) {
		NIPCA = nIPCA;
	}

}
