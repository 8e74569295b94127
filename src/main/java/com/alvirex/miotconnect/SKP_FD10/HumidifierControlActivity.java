/*
 * Humidifier screen on top of the base device screen: it shows the device's address and adds a
 * menu that opens the repeat time screen or the help screen.
 */
package com.alvirex.miotconnect.SKP_FD10;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.alvirex.miotconnect.DeviceScreenActivity;
import com.alvirex.miotconnect.R;

/**
 * The humidifier's screen; its control protocol is not part of this project. The menu opens the
 * repeat times and the help.
 */
public class HumidifierControlActivity extends DeviceScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has inflated the layout by this point, so the address view exists; it
        // shows the device_blemac extra set by SMainActivity.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.device_address)).setText(getIntent().getStringExtra("device_blemac"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_humidifier, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_device_timerepeat) {
            // Passes every extra on, so the repeat screen's title is the same device_name.
            startActivity(new Intent(this, HumidifierTimeRepeat2.class).putExtras(getIntent()));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            startActivityForResult(new Intent(this, HumidifierHelpActivity.class), 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
