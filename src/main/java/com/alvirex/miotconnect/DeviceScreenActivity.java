/*
 * Base screen for the device activities: onCreate inflates layoutId(), which subclasses override,
 * sets a toolbar titled from the device_name extra and plays the opening animation. Up and finish
 * play the closing one.
 */
package com.alvirex.miotconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alvirex.miotconnect.util.Tools;

/**
 * A device's screen: titled with the device_name extra, Up finishes.
 */
public class DeviceScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        // The layout must contain R.id.toolbar; without it setSupportActionBar gets null and the
        // title call below fails.
        setContentView(layoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("device_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    protected int layoutId() {
        return R.layout.activity_device_screen;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this closing animation replaces the default; subclasses
        // that call super.finish get it too.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
}
