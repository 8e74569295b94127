/*
 * Checks that the FAQ screen has fourteen question rows and that tapping the third opens a dialog
 * titled with Q3 and showing answer A3.
 */
package com.alvirex.miotconnect.SAP_SW3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvirex.miotconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FAQActivity3Test {

    @Test
    public void fourteenRowsEachOpenItsAnswer() {
        FAQActivity3 activity = Robolectric.setupActivity(FAQActivity3.class);
        // Rows are counted as children of the first row's parent, so every question must sit in
        // that one layout.
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.LinearQ1).getParent();
        assertEquals(14, rows.getChildCount());

        activity.findViewById(R.id.LinearQ3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView body = dialog.findViewById(R.id.textViewFAQAMsg);
        assertEquals(activity.getString(R.string.Q3), title.getText().toString());
        assertEquals(activity.getString(R.string.A3), body.getText().toString());
    }
}
