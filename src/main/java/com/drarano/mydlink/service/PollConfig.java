/*
 * Plain field holder for one device's polling state; it declares no methods.
 */
package com.drarano.mydlink.service;

import app.openapi.OpenApiHelper;

public class PollConfig
{
	   String deviceId;
	   String status = "";
	   long intervalSeconds = 7;
	   int retryCount = 0;
	   public OpenApiHelper controller;
	   boolean cancelled = false;
}
