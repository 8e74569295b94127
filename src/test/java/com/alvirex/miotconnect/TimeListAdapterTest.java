/*
 * Checks the rows that TimeListAdapter builds for timer entries under Robolectric, so layouts,
 * strings and drawables resolve in a plain JVM test. Each test fills TimeListItem objects through
 * the item helper, sets the adapter's public deviceType field, then calls getView with null
 * convertView and parent and reads text, visibility or icon by view id. The week field carries the
 * adapter's flag constants ORed together, so one int selects both the start option and the days
 * shown.
 */
package com.alvirex.miotconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirex.miotconnect.SAP_S1.TimeListItem;
import com.alvirex.miotconnect.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TimeListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills a TimeListItem with the raw values the adapter reads; times are passed as strings
     * exactly as stored.
     */
    private static TimeListItem item(int sm, int week, String startH, String start, String closeH, String close) {
        TimeListItem r1 = new TimeListItem();
        r1.setSM(sm);
        r1.setWeek(week);
        r1.setStart_h(startH);
        r1.setStart_time(start);
        r1.setClose_h(closeH);
        r1.setClose_time(close);
        return r1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void switchRowShowsRelayTimesAndSetDays() {
        ArrayList<TimeListItem> list = new ArrayList<>();
        list.add(item(1, TimeListAdapter.UseStart | TimeListAdapter.W1 | TimeListAdapter.W5, "0", "08:30", "1439", "18:00"));
        TimeListAdapter adapter = new TimeListAdapter(context, list, 1);
        // deviceType is set after construction and before getView, and the expected texts below
        // hold for this device type.
        adapter.deviceType = Utils.DEVICE_SMARTSWITCH;
        View row = adapter.getView(0, null, null);

        assertEquals("1.", text(row, R.id.TitleQ1));
        assertEquals(context.getString(R.string.Relay2), text(row, R.id.txtTimeInfo));
        // With UseStart among the flags the start time 08:30 is expected on screen, while the
        // close time 18:00 is still expected as not set.
        assertEquals(" On 08:30", text(row, R.id.txtTimeInfo2));
        assertEquals(" Off not set", text(row, R.id.txtTimeInfo4));
        assertEquals(View.GONE, visibility(row, R.id.txtTimeOpInfo1));
        // Day buttons are listed Sunday first, so with W1 and W5 set only index 1 (btnM) and index
        // 5 (btnF) are expected visible.
        int[] days = {R.id.btnS, R.id.btnM, R.id.btnTU, R.id.btnW, R.id.btnTH, R.id.btnF, R.id.btnSA};
        for (int d = 0; d < days.length; d++)
            assertEquals(d == 1 || d == 5 ? View.VISIBLE : View.GONE, visibility(row, days[d]));
    }

    @Test
    public void humidifierRowsShowAlarmOffSprayLevelAndSwatch() {
        ArrayList<TimeListItem> list = new ArrayList<>();
        // sm 0x200 with NotUseRepeat and no UseStart is expected as a spray row at level High,
        // with an alarm-off icon and both times not set.
        list.add(item(0x200, TimeListAdapter.NotUseRepeat, "0", "07:00", "60", "08:00"));
        list.add(item(0x81, TimeListAdapter.NotUseRepeat | TimeListAdapter.UseStart, "0", "07:00", "60", "08:00"));
        TimeListAdapter adapter = new TimeListAdapter(context, list, 2);
        adapter.deviceType = Utils.DEVICE_SKP_FD10B;

        View spray = adapter.getView(0, null, null);
        ImageView icon = spray.findViewById(R.id.iconTimeOperation);
        // Robolectric's drawable shadow records the resource id the drawable was loaded from,
        // which identifies the icon the adapter chose.
        assertEquals(R.drawable.ic_alarm_off_black_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(" On not set", text(spray, R.id.txtTimeInfo2));
        assertEquals(" Off not set", text(spray, R.id.txtTimeInfo4));
        assertEquals(context.getString(R.string.btnSprayLabel), text(spray, R.id.txtTimeInfo));
        assertEquals("[High]", text(spray, R.id.txtTimeInfoSub));
        // close_h "60" is expected as 01:00, so the value is read as minutes: 60 minutes gives 1
        // hour and 0 minutes.
        assertEquals("01:00", text(spray, R.id.txtTimeOpInfo3));

        View light = adapter.getView(1, null, null);
        assertEquals(context.getString(R.string.btnLightingLabel), text(light, R.id.txtTimeInfo));
        // Only swatch 8 is expected for this lighting row, and the level sub-text is hidden.
        assertEquals(View.VISIBLE, visibility(light, R.id.LYColorSwatch8));
        assertEquals(View.GONE, visibility(light, R.id.LYColorSwatch7));
        assertEquals(View.GONE, visibility(light, R.id.txtTimeInfoSub));
    }
}
