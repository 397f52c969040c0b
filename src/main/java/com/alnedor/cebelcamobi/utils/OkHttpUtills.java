/*
 * createHttpClient returns null to every caller and builds no OkHttp client.
 */
package com.alnedor.cebelcamobi.utils;

import com.squareup.okhttp.OkHttpClient;

public class OkHttpUtills {

	public static OkHttpClient createHttpClient() {
		OkHttpClient client=null;
		
		return client;
	}

	
}
