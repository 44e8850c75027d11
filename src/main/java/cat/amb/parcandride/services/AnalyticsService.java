/*
 * Gives the app one lazily created FirebaseAnalytics instance for logging events. initialize must
 * run before the first logEvent, because the instance is built from the stored application
 * context. Only the first context passed in is kept.
 */
package cat.amb.parcandride.services;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsService {

    private static Context appContext;

    private static FirebaseAnalytics firebaseAnalyticsInstance;


    public static void initialize(Context context) {
        if (appContext == null) {
            // Keeps the application context rather than the caller's, so an Activity passed here
            // is not held.
            appContext = context.getApplicationContext();
        }
    }


    private static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        if (firebaseAnalyticsInstance == null) {
            synchronized (AnalyticsService.class) {
                if (firebaseAnalyticsInstance == null) {
                    firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(appContext);
                }
            }
        }
        return firebaseAnalyticsInstance;
    }

    public static void logEvent(String eventName, Bundle params) {
        FirebaseAnalytics firebaseAnalytics = getFirebaseAnalyticsInstance();
        firebaseAnalytics.logEvent(eventName, params);
    }
}
