// Stand-in for the analytics tracker library, which this build can't have: it records nothing
// and sends nothing, so the app's tracking calls run.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public void dispatch() {
	}

}
