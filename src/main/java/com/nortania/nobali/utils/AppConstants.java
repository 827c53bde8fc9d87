/*
 * Holds the WeChat app id and one shared, assignable IWXAPI handle.
 */
package com.nortania.nobali.utils;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class AppConstants {
	
	  public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	  public static IWXAPI api;
}
