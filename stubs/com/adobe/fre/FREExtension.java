// Stand-in for the Adobe AIR runtime's FREExtension (com.adobe.fre): the class that the extension
// descriptor names as initializer; the runtime creates it and asks it for contexts.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
