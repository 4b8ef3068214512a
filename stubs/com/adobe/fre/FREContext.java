// Stand-in for the Adobe AIR runtime's FREContext (com.adobe.fre). The host hands the Activity in
// with setActivity(); status events are kept in order for the host to read with getStatusEvents().
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	private Activity m_activity;
	private final List<String> m_statusEvents = new ArrayList<String>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return m_activity;
	}

	/**
	 * AIR's FREContext has no such setter; its runtime supplies the Activity.
	 */
	public void setActivity(Activity activity) {
		m_activity = activity;
	}

	/** Records the event as code + " " + level and prints it; safe to call from any thread. */
	public void dispatchStatusEventAsync(String code, String level) {
		String event = code + " " + level;
		synchronized (m_statusEvents) {
			m_statusEvents.add(event);
		}
		System.out.println(event);
	}

	/** The status events dispatched so far, in order. */
	public List<String> getStatusEvents() {
		synchronized (m_statusEvents) {
			return new ArrayList<String>(m_statusEvents);
		}
	}
}
