/*
 * Maps the active connection to a short readable label. activeNetwork fetches the system's current
 * NetworkInfo, describeNetwork turns a type and subtype into text, and getNetworkDescription
 * combines the two, falling back to "unknown".
 */
package ru.rp5.rp5weather.appinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
	public static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, so callers must
		// check it.
		return connManager.getActiveNetworkInfo();
	}

	/**
	 * Wi-Fi ignores the subtype, and mobile picks by the raw subtype numbers noted beside each
	 * case. Any other type, or an unlisted mobile subtype such as 0, stays "unknown".
	 */
	public static String describeNetwork(int type, int subtype) {
		String desc = "unknown";
		//wifi
		if (type == ConnectivityManager.TYPE_WIFI) {
			desc = "wi -fi";
		}
		//cellular
		else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subtype) {
			case 7: //NETWORK_TYPE_1xRTT
				desc = "1xRTT:~50-100 kbps";
				break;
			case 4: //NETWORK_TYPE_CDMA
				desc = "CDMA:~14-64 kbps";
				break;     
			case 2: //NETWORK_TYPE_EDGE
				desc = "EDGE:~50-100 kbps";
				break;    
			case 14: //NETWORK_TYPE_EHRPD            
				desc = "EHRPD:~1-2 Mbps";
				break;    
			case 5: //NETWORK_TYPE_EVDO_0            
				desc = "EVDO_0:~400-1000 kbps";
				break;     
			case 6: //NETWORK_TYPE_EVDO_A            
				desc = "EVDO_A:~600-1400 kbps";
				break;     
			case 12: //NETWORK_TYPE_EVDO_B 
				desc = "EVDO_B:~5 Mbps";
				break;  
			case 1: //NETWORK_TYPE_GPRS                 
				desc = "GPRS:~100 kbps";
				break;  
			case 8: //NETWORK_TYPE_HSDPA 
				desc = "HSDPA:~2-14 Mbps";
				break;    
			case 10: //NETWORK_TYPE_HSPA                    
				desc = "HSPA:~700-1700 kbps";
				break;      
			case 15: //NETWORK_TYPE_HSPAP                  
				desc = "HSPAP:~10-20 Mbps";
				break;   
			case 9: //NETWORK_TYPE_HSUPA     
				desc = "HSUPA:~1-23 Mbps";
				break;    
			case 11: //NETWORK_TYPE_IDEN      
				desc = "IDEN:~25 kbps";
				break; 
			case 13: //NETWORK_TYPE_LTE 
				desc = "LTE:~10+ Mbps";
				break; 
			case 3: //NETWORK_TYPE_UMTS 
				desc = "UMTS:~400-7000 kbps";
				break; 
			}
		}
		return desc;
}

	public static String getNetworkDescription(Context context) {
		NetworkInfo info = NetUtils.activeNetwork(context);
		String desc = "unknown";
		// No network, or one that exists but is not connected, reports "unknown".
		if ((info != null) && info.isConnected()) {
			desc = NetUtils.describeNetwork(info.getType(), info.getSubtype());
		}
		return desc;

	}

}
