/*
 * Checks HzgSDK's user and device info and its restart on a Robolectric device. Before each test,
 * setUp builds a Unity activity and passes it to init. tearDown puts back the default Locale,
 * which the language and locale tests change. The user id is kept in the "HzgSDK-UserInfo"
 * preferences under "userId", which one test writes directly.
 */
package com.jallerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HzgSDKTest {

    /**
     * Read when JUnit creates the instance for a test, so it holds the locale from before that
     * test changes it.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        HzgSDK.init(activity);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void userIdIsGeneratedOnceAndKept() {
        // Robolectric gives each test fresh preferences, so no id is stored yet.
        assertFalse(HzgSDK.hasUserId());

        var userId = HzgSDK.getUserId();

        // The id must be at least 13 digits followed by 4 lowercase hex characters; the id itself
        // is the failure message.
        assertTrue(userId, userId.matches("\\d{13,}[0-9a-f]{4}"));
        assertTrue(HzgSDK.hasUserId());
        // A second init with a new activity must keep the stored id rather than make a new one.
        HzgSDK.init(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        assertEquals(userId, HzgSDK.getUserId());
    }

    @Test
    public void emptyStoredUserIdCountsAsNone() {
        // commit() writes at once, so the empty id is in place before hasUserId reads it.
        activity.getSharedPreferences("HzgSDK-UserInfo", Context.MODE_PRIVATE).edit().putString("userId", "").commit();

        assertFalse(HzgSDK.hasUserId());
        assertFalse(HzgSDK.getUserId().isEmpty());
        assertTrue(HzgSDK.hasUserId());
    }

    @Test
    public void languageMapsChineseAndPortugueseRegions() {
        // Each row is language, country and expected result. zh in CN or SG gives zh-Hans, zh in
        // TW or with no country gives zh-Hant, pt in BR keeps pt-BR, and pt in PT and en in US
        // give just the language.
        String[][] cases = {
                {"zh", "CN", "zh-Hans"}, {"zh", "SG", "zh-Hans"}, {"zh", "TW", "zh-Hant"}, {"zh", "", "zh-Hant"},
                {"pt", "BR", "pt-BR"}, {"pt", "PT", "pt"}, {"en", "US", "en"},
        };
        for (var c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[0] + "_" + c[1], c[2], HzgSDK.getLanguage());
        }
    }

    @Test
    public void localeIsTheDeviceCountry() {
        // This is fr_CA, so the expected result is the country, not the language.
        Locale.setDefault(Locale.CANADA_FRENCH);

        assertEquals("CA", HzgSDK.getLocale());
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        assertEquals("1.0.0", HzgSDK.getAppVersion());
    }

    @Test
    @SuppressWarnings("removal")
    public void restartStartsTheLauncherInANewTaskThenExits() {
        // An array so the anonymous manager can write to it; -1 means exit was never called.
        var exitStatus = new int[] {-1};
        // Allows every other check, so the finally block can remove it again, and turns
        // System.exit into a SecurityException after recording the status. SecurityManager is
        // deprecated for removal, and recent JDKs refuse to install one unless the JVM is started
        // to allow it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit stopped by the test");
            }
        });
        try {
            HzgSDK.restartApplication();
            // Reached only if restartApplication returned without calling System.exit.
            fail("the process did not end");
        } catch (SecurityException expected) {
            // the exit, stopped
        } finally {
            System.setSecurityManager(null);
        }

        assertEquals(0, exitStatus[0]);
        // Robolectric records started activities instead of launching them, so the restart intent
        // can be read back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, UnityPlayerActivity.class), started.getComponent());
        int restartFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked so other flags may be set too, but both of these must be.
        assertEquals(restartFlags, started.getFlags() & restartFlags);
    }
}
