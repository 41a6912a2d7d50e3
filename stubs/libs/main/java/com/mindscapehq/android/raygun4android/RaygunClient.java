// Stand-in for Raygun's RaygunClient (crash reporting, not served): the settings the app stores
// and a default handler that logs a crash and hands it on; nothing is sent anywhere.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;

public final class RaygunClient {
    public static String apiKey;
    public static Context context;
    public static String version;
    public static String sessionId;
    public static RaygunUserInfo user;
    public static RaygunUncaughtExceptionHandler handler;

    private RaygunClient() {
    }

    /** The api key in the manifest's meta-data, or null. */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.mindscapehq.android.raygun4android.apikey");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class RaygunUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        public RaygunUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("Raygun", "Crash in " + thread.getName() + ", version " + version + ", session " + sessionId, throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }
}
