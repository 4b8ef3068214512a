package jp.zenvaria.LemoNovel.ANELNLib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, named in extension.xml; AIR creates it and asks it for the context.
 */
public class ANELNLibExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	/**
	 * The context type is ignored; every call gives a new context.
	 */
	@Override
	public FREContext createContext(String aContextType) {
		return new ANELNLibContext();
	}

	@Override
	public void dispose() {
	}
}
