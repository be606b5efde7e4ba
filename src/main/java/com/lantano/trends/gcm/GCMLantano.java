/*
 * Registers the device for cloud messaging, reports the registration to a remote service and
 * caches the result in the default shared preferences. init validates its arguments, loads the
 * cached id, version, expiry and user id, cancels a notification and then starts RegisterGCMUser
 * in the background. That task registers again when the cache is missing, from another app version
 * or past expiry; for a new id it makes a random nine-digit user id, calls the service with a GET
 * query and saves the data only when the reply is "1". Errors inside the task are swallowed.
 */
package com.lantano.trends.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GCMLantano {

    /**
     * init throws when this sender id is blank.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String GCM_ID = "gcm_id";
    private static final String GCM_APP_VERSION = "gcm_app_version";
    private static final String GCM_EXPIRATION_TIME = "gcm_expiration_time";
    private static final String GCM_USER_ID = "gcm_user_id";

    /**
     * A missing stored version reads as MIN_VALUE, which will not match a normal version code, so
     * registration is redone.
     */
    private static final int GCM_APP_VERSION_DEFAULT = Integer.MIN_VALUE;
    /**
     * A missing expiry reads as MIN_VALUE, which is always in the past, so it counts as expired.
     */
    private static final long GCM_EXPIRATION_TIME_DEFAULT = Long.MIN_VALUE;
    private static final String LANTANO_SERVICE_RESPONSE_OK = "1";
    private static final int GCM_USER_ID_LENGTH = 9;

    /**
     * Seven days: 1000*60*60*24*7 = 604800000 ms, which still fits in int arithmetic.
     */
    public static final long EXPIRATION_TIME_MS = 1000 * 60 * 60 * 24 * 7;
    private final Context context;
    private SharedPreferences preferences;
    private GoogleCloudMessaging googleCloudMessaging;
    private String gcmId, lantanoServiceURL, appName;
    private long gcmExpirationTime;
    private int gcmAppVersion;
    private String gcmUserId;

    /**
     * With this constructor, preferences and the service settings stay unset until init is called.
     */
    public GCMLantano(Context context) {
        this.context = context;
    }

    public GCMLantano(Context context, String appName, String lantanoServiceURL) {
        this.context = context;
        init(appName, lantanoServiceURL);
    }

    /**
     * @return Application's version code from the {@code PackageManager}
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package; a lookup failure is rethrown as a RuntimeException.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("App version cannot be found " + e);
        }
    }

    /**
     * All checks run before any field is set, so a rejected call leaves the object unchanged; each
     * successful call starts a new registration task.
     */
    public void init(String appName, String lantanoServiceURL) {

        /**
         * Check the appName and the lantanoServiceURL is correct
         */
        if (appName == null || appName.trim().equals("")) {
            throw new RuntimeException("You must specify an appName");
        }

        if (lantanoServiceURL == null || lantanoServiceURL.trim().equals("")) {
            throw new RuntimeException("You must specify a lantanoServiceURL");
        } else if (!Patterns.WEB_URL.matcher(lantanoServiceURL).matches()) {
            throw new RuntimeException("The specified lantanoServiceURL is not valid");
        }

        boolean senderIdIsNullOrBlank = GCM_SENDER_ID == null | GCM_SENDER_ID.trim().equals("");
        if (senderIdIsNullOrBlank)
            throw new RuntimeException("You must specify a GCM_SENDER_ID");

        /**
         * Set required attributes
         */
        this.appName = appName;
        this.lantanoServiceURL = lantanoServiceURL;

        // Must be set before getGcmUserData, which reads from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        /**
         * Cancel the previously shown notification
         */
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted under this fixed id.
        notificationManager.cancel(220119820);

        // The cached fields have to be loaded before the task starts, because the task reads them.
        getGcmUserData(context);

        RegisterGCMUser registerGCMUser = new RegisterGCMUser();
        registerGCMUser.execute();
    }

    private void getGcmUserData(Context context) {

        // Missing keys fall back to the defaults above.
        gcmId = preferences.getString(GCM_ID, "");
        gcmAppVersion = preferences.getInt(GCM_APP_VERSION, GCM_APP_VERSION_DEFAULT);
        gcmExpirationTime = preferences.getLong(GCM_EXPIRATION_TIME, GCM_EXPIRATION_TIME_DEFAULT);
        gcmUserId = preferences.getString(GCM_USER_ID, "");

        // For example, a cache saved under version 3 while the app is now version 4 empties gcmId
        // and forces registration.
        if (gcmId.trim().equals("") || gcmAppVersion != getAppVersion(context)
                || System.currentTimeMillis() > gcmExpirationTime) {
            gcmId = "";
        }
    }

    private void setRegistrationId(Context context, String gcmUserId, String gcmId) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GCM_USER_ID, gcmUserId);
        editor.putString(GCM_ID, gcmId);
        editor.putInt(GCM_APP_VERSION, getAppVersion(context));
        // Saved at time t, the registration counts as valid until t + 604800000 ms.
        editor.putLong(GCM_EXPIRATION_TIME, System.currentTimeMillis() + EXPIRATION_TIME_MS);
        editor.apply();
    }

    /**
     * register() and the service call block on the network, so they run here off the main thread.
     */
    private class RegisterGCMUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Created lazily once per GCMLantano and reused by later tasks.
                if (googleCloudMessaging == null) {
                    googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
                }

                /**
                 * Register again when the stored registration is missing, outdated or expired
                 */
                if (gcmId.trim().equals("") || getAppVersion(context) != gcmAppVersion || System.currentTimeMillis() > gcmExpirationTime ||
                        gcmUserId.trim().equals("")) {

                    String googleCloudMessagingGeneratedId = googleCloudMessaging.register(GCM_SENDER_ID);

                    // An id equal to the cached one skips the service call and leaves the stored
                    // preferences unchanged.
                    if (!gcmId.equals(googleCloudMessagingGeneratedId)) {
                        // A new user id every time, for example "048213975"; leading zeros are
                        // kept because it is a string.
                        gcmUserId = getRandomNumberString(GCM_USER_ID_LENGTH);
                        URL url = new URL(lantanoServiceURL + "?reg=" + googleCloudMessagingGeneratedId + "&app=" + appName + "&" + "user=" + gcmUserId + "&so=Android");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        StringBuilder total = new StringBuilder();
                        try {
                            // Lines are joined without separators, so a reply of "1" followed by a
                            // newline still compares equal to "1".
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                total.append(line);
                            }
                            bufferedReader.close();
                        } finally {
                            // Releases the connection whether the read succeeded or failed.
                            urlConnection.disconnect();
                        }
                        // Any other reply stores nothing, so the next init tries again.
                        if (total.toString().equals(LANTANO_SERVICE_RESPONSE_OK)) {
                            setRegistrationId(context, gcmUserId, googleCloudMessagingGeneratedId);
                        }
                    }
                }
                return null;
            } catch (Exception ignored) {
            }
            // Any exception ends the task quietly, with no retry and no change to preferences.
            return null;
        }
    }

    /**
     * Builds a string of the given length from decimal digits, using a fresh Random on each call.
     */
    private String getRandomNumberString(final int length) {
        final String NUMBER = "0123456789";

        // create random string builder
        final StringBuilder sb = new StringBuilder(length);

        // create an object of Random class
        final Random random = new Random();

        for (int i = 0; i < length; i++) {

            // generate a random number between
            // 0 to NUMBER string variable length
            final int index = random.nextInt(NUMBER.length());

            // add Character one by one in end of sb
            sb.append(NUMBER.charAt(index));

        }

        return sb.toString();
    }
}
