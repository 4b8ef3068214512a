/*
 * Maps each ActionScript-visible name to a new function object; every getFunctions call builds a
 * fresh map with fresh instances, and dispose releases nothing.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands AIR the functions under the names that IsSupported_Func lists.
 */
public class ANELNLibContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("GetPath", new GetPath());
		// ActionScript reaches this one by the short key, not by the class name.
		functions.put("DownAPKExpFile", new DownAPKExpansionFile());
		functions.put("IsSupported_Func", new IsSupported_Func());
		functions.put("MsgBoxControl", new MsgBoxControl());
		functions.put("VibeControl", new VibeControl());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
