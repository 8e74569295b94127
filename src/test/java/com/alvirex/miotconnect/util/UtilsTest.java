/*
 * Pins down Utils helpers under Robolectric: the version comparisons that gate features,
 * PingCheck's failure value, and changeLanguage, which reads the "language" preference and applies
 * it to both the JVM default locale and the app's resource configuration.
 */
package com.alvirex.miotconnect.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void versionRules() {
        // VserionCheck gives 1 only when the second version is newer; equal or older gives 0.
        // RTimeMenuCheck gives 1 from 1.1.8 upward, and the two-digit cases cover parts such as
        // 10.
        assertEquals(1, Utils.VserionCheck("1.1.8", "1.1.9"));
        assertEquals(0, Utils.VserionCheck("1.1.8", "1.1.8"));
        assertEquals(0, Utils.VserionCheck("1.1.9", "1.1.8"));
        assertEquals(0, Utils.RTimeMenuCheck("1.1.7"));
        assertEquals(1, Utils.RTimeMenuCheck("1.1.8"));
        assertEquals(1, Utils.RTimeMenuCheck("1.2.0"));
        assertEquals(1, Utils.VserionCheck("1.1.10", "1.2.0"));
        assertEquals(0, Utils.RTimeMenuCheck("1.0.10"));
    }

    @Test
    public void pingCheckFailsWhenPingCannotStartOrIsInterrupted() {
        // The interrupt flag is set before the call so that a blocking wait inside PingCheck, if
        // reached, throws at once; either way -1 is expected.
        Thread.currentThread().interrupt();
        try {
            assertEquals(-1, Utils.PingCheck("localhost"));
        } finally {
            // Thread.interrupted clears the flag so later tests on this runner thread do not start
            // interrupted.
            Thread.interrupted();
        }
    }

    @Test
    public void changeLanguageAppliesStoredLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // changeLanguage changes the JVM-wide default locale, so it is saved here and restored in
        // finally to keep other tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            // commit writes synchronously, so the value is in place when changeLanguage reads it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "zh-TW").commit();
            Utils.changeLanguage(context);
            // zh-TW is expected to keep its region and map to Locale.TAIWAN, while ko below gives
            // a language-only locale.
            assertEquals(Locale.TAIWAN, Locale.getDefault());
            assertEquals(Locale.TAIWAN, context.getResources().getConfiguration().locale);

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "ko").commit();
            Utils.changeLanguage(context);
            assertEquals(new Locale("ko"), Locale.getDefault());
            assertEquals("ko", context.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
