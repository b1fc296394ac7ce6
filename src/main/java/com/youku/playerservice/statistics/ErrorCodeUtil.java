/*
 * Classifies player error codes as network errors, and turns an error code into its message, using
 * "未知:" plus the code when the mapping table gives nothing.
 */
package com.youku.playerservice.statistics;

import android.text.TextUtils;

import com.youku.playerservice.util.MappingTable;

public class ErrorCodeUtil {

	public static boolean isNetworkError(int type,int extra) {
		// True only for one of these five types with an extra in 30000–39999, in 11010–11017, or
		// equal to 14000.
		if((type==1006||type==1010||type==2004||
				type==1023||type==1111)
		   &&(extra>=30000&&extra<40000||extra>=11010&&extra<=11017||extra==14000)){
			return true;
		}else {
			return false;
		}
	}

	public static String getErrorMsg(int error_code) {
		String errorMsg = MappingTable
				.getErrorDetailMsg(error_code);
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "未知:" + error_code;
		}
		return errorMsg;
	}
}
