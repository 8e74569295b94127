/*
 * Checks the humidifier help screen: its link starts a view intent for the vendor site, and
 * leaving by Back or by Up finishes it with RESULT_CANCELED and a "result" extra of "Canceled".
 */
package com.alvirex.miotconnect.SKP_FD10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alvirex.miotconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HumidifierHelpActivityTest {

    @Test
    public void linkOpensBrowserAndBackOrUpReturnsCanceled() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HumidifierHelpActivity.class);
        HumidifierHelpActivity activity = Robolectric.buildActivity(HumidifierHelpActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The link must start ACTION_VIEW with the site address as data.
        activity.findViewById(R.id.storylinkurl).performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example", view.getDataString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("Canceled", shadow.getResultIntent().getStringExtra("result"));

        // A second instance tests Up, since the first is already finishing after Back.
        HumidifierHelpActivity up = Robolectric.buildActivity(HumidifierHelpActivity.class, start).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertEquals("Canceled", shadowOf(up).getResultIntent().getStringExtra("result"));
    }
}
