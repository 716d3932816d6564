/*
 * Static helpers built on one stored Activity: a per-install user id kept in private
 * SharedPreferences, language and country codes from the default locale, the app's version name,
 * and an app restart. init must run first, because the user-id, version and restart methods use
 * the stored Activity directly. getUserId creates and saves an id on its first call and returns
 * the saved one afterwards.
 */
package com.jallerio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class HzgSDK {

    private static final String TAG = "HzgSDK";

    private static final String PREFS_NAME = "HzgSDK-UserInfo";
    private static final String KEY_USER_ID = "userId";    // unique id

    private static Activity ac;

    public static void init(Activity activity) {
        ac = activity;
    }

    public static boolean hasUserId() {
        SharedPreferences prefs = ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        // An empty string counts as no id, the same test getUserId uses, so this stays false until
        // getUserId has stored one.
        return userId != null && !"".equals(userId);
    }

    public static String getUserId() {
        SharedPreferences prefs = ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null || "".equals(userId)) {
            userId = createUserId();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_USER_ID, userId);
            // apply writes to disk in the background, but the preferences already hold the new
            // value, so the next read returns it.
            editor.apply();
        }
        Log.i(TAG, "Get UserID: " + userId);
        return userId;
    }

    private static String createUserId() {
        Log.i(TAG, "Create UserID");
        Calendar calendar = Calendar.getInstance();
        long times = calendar.getTimeInMillis();
        String uuid = UUID.randomUUID().toString();
        if (uuid.length() > 4) {
            // The id is the epoch millis followed by the last four UUID characters, e.g. times 123
            // and a UUID ending "abcd" give "123abcd". UUID strings are 36 characters, so this
            // branch is the one taken.
            return times + "" + uuid.subSequence(uuid.length() - 4, uuid.length());
        } else {
            // Zero-padded to four digits, e.g. 7 becomes "0007".
            DecimalFormat format = new DecimalFormat("0000");
            String rand = format.format(new Random().nextInt(10000));
            return times + rand;
        }
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Chinese maps to a script tag by country: CN and SG give zh-Hans, any other country, e.g.
        // TW, gives zh-Hant.
        if ("zh".equals(language)) {
            if ("CN".equals(locale.getCountry()) || "SG".equals(locale.getCountry())) {
                return "zh-Hans";
            } else {
                return "zh-Hant";
            }
        } else if ("pt".equals(language)) {
            if ("BR".equals(locale.getCountry())) {
                return "pt-BR";
            }
            return "pt";
        }
        // Only languages other than zh and pt reach this log.
        Log.i(TAG, "Get Language: " + language);
        return language;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        Log.i(TAG, "Get Locale: " + country);
        return country;
    }

    public static String getAppVersion() {
        // Kept as the result when the package lookup throws.
        String versionName = "0.0.0";
        try {
            PackageInfo info = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Get AppVersion: " + versionName);
        return versionName;
    }

    public static void restartApplication() {
        // The restart task clears the current task and opens the app's launch activity.
        Intent intent = Intent.makeRestartActivityTask(ac.getPackageManager()
                .getLaunchIntentForPackage(ac.getPackageName()).getComponent());
        startActivity(ac, intent);
        // Ending the process after queuing the launch makes the app start again in a fresh
        // process.
        Runtime.getRuntime().exit(0);
    }

    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored rather than started.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
