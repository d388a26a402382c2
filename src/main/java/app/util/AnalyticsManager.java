package app.util;

import android.content.Context;

import com.milenex.hurom.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * App-wide holder of one Google Analytics tracker, built lazily from the global_tracker
 * configuration.
 */
public class AnalyticsManager {

	private Tracker tracker;

	Context context;

	public static String historyScreen = "History Screen";
	public static String historyDetailScreen = "HistoryDetail Screen";

	private static AnalyticsManager instance;

	/**
	 * Keeps the application context, so the singleton does not hold on to an activity.
	 */
	public static AnalyticsManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				instance = new AnalyticsManager(context.getApplicationContext());
			}
		}

		return instance;
	}

	public AnalyticsManager(Context context) {
		this.context = context;
	}

	// Returns the Tracker object to report information to Google Analytics.
	// On the first call, creates a tracker object for the app.
	// Subsequent calls return the previously created tracker object.
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

			analytics.setLocalDispatchPeriod(30); // Set the dispatch interval to 30 seconds.

			// Sends hits already queued on the device right away, not waiting for the first
			// 30-second period.
			analytics.dispatchLocalHits();

			// Creates a tracker object for the app from the global_tracker configuration.
			tracker = analytics.newTracker(R.xml.global_tracker);

			// Set once, when the tracker is created; later calls reuse it unchanged.
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}
}
