/*
 * Tells the AIR side whether a named native function is available: true only for five fixed names,
 * false for any other name, too few arguments or an exception.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsSupported_Func implements FREFunction {

	@Override
	public FREObject call(FREContext aContext, FREObject[] aArgv) {

		FREObject retVal = null;
		
		// A malformed call is logged and answers false instead of reaching the lookup.
		if( aArgv.length < 1 ) {
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 機能のサポート有無チェックのパラメータ数("+Integer.toString(aArgv.length)+")が不正のため無効を返しました。");
			try {
				retVal = FREObject.newObject(false);
			} catch (Exception e) {
			}
			return retVal;
		}
		try {
			String funcName = aArgv[0].getAsString();
			boolean usable = false;
			// Matching uses equals, so names must match exactly, including case.
			if(funcName.equals("GetPath") || funcName.equals("DownAPKExpFile") || funcName.equals("IsSupported_Func")
					|| funcName.equals("MsgBoxControl") || funcName.equals("VibeControl")){
				usable = true;
			}
			try {
				retVal = FREObject.newObject(usable);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			String errMsg = e.toString();
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 機能のサポート有無チェックで例外("+errMsg+")が発生したため無効を返しました。");
			try {
				retVal = FREObject.newObject(false);
			} catch (Exception e2) {
			}
			return retVal;
		}
		return retVal;
	}
}
