/*
 * Shows a screen of fourteen tappable question rows. Tapping a row opens a dialog with that
 * question as the title and its answer as the scrollable body. onCreate sets the layout and the
 * toolbar, then wires each row to dlgFaq with the matching numbered question and answer string
 * resources. Every way of closing the screen goes through finish(), which plays the end animation
 * that pairs with the start animation set in onCreate.
 */
package com.alvirex.miotconnect.SAP_SW3;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.util.Tools;

public class FAQActivity3 extends AppCompatActivity {
    private final String TAG = "FAQ";

	Context mContext;
    private CoordinatorLayout coordinatorScheduleUI;
    Button LeftButton;
    TextView deviceName, deviceDesc, tzCurrentDate, tzCurrentTime;
    Button newTimeset;

	LinearLayout LinearQ1, LinearQ2, LinearQ3, LinearQ4, LinearQ5, LinearQ6, LinearQ7, LinearQ8, LinearQ9, LinearQ10, LinearQ11, LinearQ12, LinearQ13, LinearQ14;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
		// The start animation pair set here is matched by the end pair applied in finish(), so
		// opening and closing slide consistently.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_faq2);

        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityFAQ);
        // Must run after setContentView, because initToolbar looks up the toolbar view by id in
        // the inflated layout.
        initToolbar();


		// Each row binds Q_n to A_n by the same number. Adding a question needs a LinearQ id in
		// the layout, both string resources, and another block like this. If the layout lacks the
		// id, findViewById returns null and setOnClickListener throws.
		LinearQ1 = (LinearLayout) findViewById(R.id.LinearQ1);
		LinearQ1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The strings are resolved at click time rather than once in onCreate, so each
				// dialog reads the resources of the current configuration.
				dlgFaq(getString(R.string.Q1), getString(R.string.A1));
			}
		});

		LinearQ2 = (LinearLayout) findViewById(R.id.LinearQ2);
		LinearQ2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q2), getString(R.string.A2));
			}
		});

		LinearQ3 = (LinearLayout) findViewById(R.id.LinearQ3);
		LinearQ3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q3), getString(R.string.A3));
			}
		});

		LinearQ4 = (LinearLayout) findViewById(R.id.LinearQ4);
		LinearQ4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q4), getString(R.string.A4));
			}
		});

		LinearQ5 = (LinearLayout) findViewById(R.id.LinearQ5);
		LinearQ5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q5), getString(R.string.A5));
			}
		});

		LinearQ6 = (LinearLayout) findViewById(R.id.LinearQ6);
		LinearQ6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q6), getString(R.string.A6));
			}
		});

		LinearQ7 = (LinearLayout) findViewById(R.id.LinearQ7);
		LinearQ7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q7), getString(R.string.A7));
			}
		});

		LinearQ8 = (LinearLayout) findViewById(R.id.LinearQ8);
		LinearQ8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q8), getString(R.string.A8));
			}
		});

		LinearQ9 = (LinearLayout) findViewById(R.id.LinearQ9);
		LinearQ9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q9), getString(R.string.A9));
			}
		});

		LinearQ10 = (LinearLayout) findViewById(R.id.LinearQ10);
		LinearQ10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q10), getString(R.string.A10));
			}
		});

		LinearQ11 = (LinearLayout) findViewById(R.id.LinearQ11);
		LinearQ11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q11), getString(R.string.A11));
			}
		});

		LinearQ12 = (LinearLayout) findViewById(R.id.LinearQ12);
		LinearQ12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q12), getString(R.string.A12));
			}
		});

		LinearQ13 = (LinearLayout) findViewById(R.id.LinearQ13);
		LinearQ13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q13), getString(R.string.A13));
			}
		});

		LinearQ14 = (LinearLayout) findViewById(R.id.LinearQ14);
		LinearQ14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgFaq(getString(R.string.Q14), getString(R.string.A14));
			}
		});

    }

    /**
     * getSupportActionBar() is non-null here only because setSupportActionBar was just called with
     * the layout's toolbar. The Up arrow enabled here is delivered as android.R.id.home to
     * onOptionsItemSelected.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.action_faq));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow simply closes this screen rather than navigating to a parent. All other
        // items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The animation is applied after super.finish(), so it replaces the default exit
        // transition. The back press, which the superclass routes to finish(), gets it too.
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }


	/**
	 * Builds a fresh dialog on every call. The answer goes into a TextView inside an inflated
	 * ScrollView so long answers can scroll, while the question becomes the dialog title. The view
	 * is inflated with a null parent because the AlertDialog becomes its container.
	 */
	void dlgFaq(String mTitle,String mMassage){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.dlg_faq2, null);

		TextView tvmsg = scrollView.findViewById(R.id.textViewFAQAMsg);
		tvmsg.setText(mMassage);

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
		aDialog.setTitle(mTitle);
		aDialog.setIcon(R.drawable.ic_live_help_gray_24dp);

		aDialog.setView(scrollView);
		// The confirm button only dismisses the dialog. Nothing is returned or recorded.
		aDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		aDialog.show();
	}

}
