/*
 * Builds a lookup from the comma-separated entries of the CountryCodes string array, then answers
 * it with the upper-cased country ISO that the SIM or the current network reports, giving an empty
 * string for any unknown key.
 */
package com.solrario.android.utility;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.solrario.android.R;

import java.util.HashMap;

public class CountryCode {
	
	private Context mContext = null;
	private HashMap<String, String> mapCountryCode = null;

	public CountryCode(Context context) {
		mContext = context;
		
		mapCountryCode = new HashMap<String, String>();
		String[] countryCodes = mContext.getResources().getStringArray(R.array.CountryCodes);
		for (int i=0; i<countryCodes.length; i++) {
			// Each entry needs at least one comma: the second field becomes the key and the first
			// the value, any further fields are ignored, and a repeated key keeps the later entry.
			String[] countyCode = countryCodes[i].split(",");
			mapCountryCode.put(countyCode[1], countyCode[0]);
		}
	}
	
	public String getCountryCode(String key) {
		return mapCountryCode.containsKey(key) ? mapCountryCode.get(key) : "";
	}

	public String getCurrentSimCountryCode() {
		//--- SIM
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String key = tm.getSimCountryIso().toUpperCase();

		return getCountryCode(key);
	}
	
	public String getCurrentNetworkCountryCode() {
		//--- Network
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String key = tm.getNetworkCountryIso().toUpperCase();

		return getCountryCode(key);
	}
}
