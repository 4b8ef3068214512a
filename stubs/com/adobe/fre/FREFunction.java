// Stand-in for the Adobe AIR runtime's FREFunction (com.adobe.fre): a function that ActionScript
// calls by the name its context's function map gives it.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
