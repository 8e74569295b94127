/*
 * Help screen for a humidifier device. It shows a static help layout with a text view that opens a
 * web page through the system. Every exit, whether the Up arrow or the back press, goes through
 * ReturnToMain. ReturnToMain sets RESULT_CANCELED with a "result" extra of "Canceled" before
 * finishing, so the caller always receives a cancel.
 */
package com.alvirex.miotconnect.SKP_FD10;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.util.Tools;

public class HumidifierHelpActivity extends AppCompatActivity {
    private final String TAG = "Help";

	static Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_help_skp_fc10v2);
        initToolbar();



		TextView strlUrl = (TextView) findViewById(R.id.storylinkurl);
		strlUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The implicit ACTION_VIEW intent lets the system choose a browser. If no app can
				// handle it, startActivity throws ActivityNotFoundException, and that is not
				// caught here.
				Uri uri = Uri.parse("http://www.vendor.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(RESULT_CANCELED, "Canceled");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.action_help));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void ReturnToMain(int resultCode, String returnStr){
        Intent in = new Intent();
        in.putExtra("result",returnStr);
        // setResult has to be called before finish(), or the result is not delivered to the
        // calling activity.
        setResult(resultCode, in);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Overridden so the back press returns the same cancel result as the Up arrow, instead of
        // the default behaviour, which sets no result extra.
        ReturnToMain(RESULT_CANCELED, "Canceled");
    }

    @Override
    public void finish() {
        super.finish();
        // The animation is applied after super.finish(), so it replaces the default exit
        // transition and pairs with the start animation set in onCreate.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

}
