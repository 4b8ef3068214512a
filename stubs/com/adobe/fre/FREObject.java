// Stand-in for the Adobe AIR runtime's FREObject (com.adobe.fre): an ActionScript value. Reading it
// as another type than the one it holds throws, as the runtime does.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {
	private final Object m_value;

	protected FREObject(Object value) {
		m_value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) {
		return new FREObject(value);
	}

	/** Creates an instance of an ActionScript class; only "Object" is known here. */
	public static FREObject newObject(String className, FREObject[] constructorArgs) {
		if (!"Object".equals(className)) {
			throw new IllegalArgumentException("unknown ActionScript class " + className);
		}
		return new FREObject(new HashMap<String, FREObject>());
	}

	/**
	 * A mismatch throws IllegalStateException here. AIR throws the checked
	 * FRETypeMismatchException.
	 */
	private <T> T as(Class<T> type) {
		if (!type.isInstance(m_value)) {
			throw new IllegalStateException("type mismatch: " + m_value + " is not a " + type.getSimpleName());
		}
		return type.cast(m_value);
	}

	public String getAsString() {
		return as(String.class);
	}

	public boolean getAsBool() {
		return as(Boolean.class);
	}

	public int getAsInt() {
		Number number = as(Number.class);
		if (number.intValue() != number.doubleValue()) {
			throw new IllegalStateException("type mismatch: " + number + " is not an int");
		}
		return number.intValue();
	}

	public double getAsDouble() {
		return as(Number.class).doubleValue();
	}

	@SuppressWarnings("unchecked")
	public FREObject getProperty(String name) {
		return ((Map<String, FREObject>) as(Map.class)).get(name);
	}

	@SuppressWarnings("unchecked")
	public void setProperty(String name, FREObject value) {
		((Map<String, FREObject>) as(Map.class)).put(name, value);
	}

	@Override
	public String toString() {
		return String.valueOf(m_value);
	}
}
