// Stand-in for the Adobe AIR runtime's FREArray (com.adobe.fre): an ActionScript Array.
package com.adobe.fre;

public class FREArray extends FREObject {
	private final FREObject[] m_items;

	private FREArray(int length) {
		super(null);
		m_items = new FREObject[length];
	}

	public static FREArray newArray(int numElements) {
		return new FREArray(numElements);
	}

	public long getLength() {
		return m_items.length;
	}

	public FREObject getObjectAt(long index) {
		return m_items[(int) index];
	}

	public void setObjectAt(long index, FREObject value) {
		m_items[(int) index] = value;
	}
}
