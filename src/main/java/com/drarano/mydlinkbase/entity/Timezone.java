/*
 * Gson-mapped value object whose @SerializedName keys "Country" and "Timezone" bind to capitalised
 * fields, so renaming the fields does not change the JSON mapping.
 */
package com.drarano.mydlinkbase.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Timezone implements Serializable {

	private static final long serialVersionUID = -1735489939439673945L;

	@SerializedName("Country")
	private List<Country> Country;

	@SerializedName("Timezone")
	private String Timezone;

	public String getTimezone() {
		return Timezone;
	}

	public void setTimezone(String timezone) {
		// The parameter differs only in case, so this plain assignment targets the field.
		Timezone = timezone;
	}

	public List<Country> getCountry() {
		return Country;
	}

	public void setCountry(List<Country> country) {
		Country = country;
	}
}
