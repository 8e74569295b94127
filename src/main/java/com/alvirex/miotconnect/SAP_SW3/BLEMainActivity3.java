/*
 * Adds an options menu to the base device screen. The repeat timer item hands all of this screen's
 * extras to BLETimeR and closes this screen; the FAQ item opens on top of it.
 */
package com.alvirex.miotconnect.SAP_SW3;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.alvirex.miotconnect.DeviceScreenActivity;
import com.alvirex.miotconnect.R;

/**
 * The smart switch's screen; its relay control is not part of this project. The menu opens the
 * repeat timer and the FAQ.
 */
public class BLEMainActivity3 extends DeviceScreenActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_switch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_device_timerepeat) {
            Intent in = getIntent();
            Intent i = new Intent(this, BLETimeR.class);
            i.putExtras(in);
            // SMainActivity sends iMe to this screen as an int; this replaces the copied int with
            // its decimal string, using 0 when the extra is absent.
            i.putExtra("iMe", String.valueOf(in.getIntExtra("iMe", 0)));
            i.putExtra("returnMain", 0);
            startActivity(i);
            // Goes through DeviceScreenActivity.finish, so the closing animation plays.
            super.finish();
            return true;
        } else if (item.getItemId() == R.id.action_faq) {
            startActivity(new Intent(this, FAQActivity3.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
