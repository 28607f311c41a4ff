/*
 * Builds once, at class load, a static lookup from integer result codes to localized strings
 * resolved by resource name through FtnnRes; resultStrings.get(code) returns null for any code not
 * put here.
 */
package cn.m4399.operate.core;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ResultStrings {
	
	public static SparseArray<String> resultStrings = new SparseArray<String>();
	
	static {
		//non_network
		resultStrings.put(-2, FtnnRes.RStringStr("m4399_ope_no_network"));
		//Update code 
		resultStrings.put(49, FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
		resultStrings.put(50, FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
		resultStrings.put(51, FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
		resultStrings.put(52, FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
		resultStrings.put(53, FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
		resultStrings.put(54, FtnnRes.RStringStr("m4399_ope_update_result_download_error"));
        // Insertion order does not matter here, because SparseArray keeps its keys sorted itself.
        resultStrings.put(48, FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
		//Payment code
		resultStrings.put(66, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
		resultStrings.put(68, FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
	}
}
