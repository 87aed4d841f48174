package com.drarano.mydlinkbase.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A country entry of a time zone in timezone.json. */
public class Country implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("Index")
	private String Index;
	@SerializedName("Name")
	private String Name;

	public String getIndex() { return Index; }
	public String getName() { return Name; }
	/** fastjson (TimezoneParseUtils) fills the entry through these. */
	public void setIndex(String index) { Index = index; }
	public void setName(String name) { Name = name; }
}
