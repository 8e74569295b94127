/*
 * Edits two durations held only as HH:MM text in two TextViews, which are the state shared by the
 * buttons, the seek bars and the mapping helpers. A tap steps the value with IncreaseRepeatTime or
 * DecreaseRepeatTime and then Check_SeekBar moves both bars. Dragging a bar writes
 * seekToMinutes(progress) into its text. minutesToSeek and seekToMinutes convert between minutes
 * and bar positions on a scale whose step grows with the duration. The text must always parse as
 * HH:MM.
 */
package com.alvirex.miotconnect.SKP_FD10;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvirex.miotconnect.DeviceScreenActivity;
import com.alvirex.miotconnect.R;

/**
 * The humidifier's spray ("open") and pause ("close") times as HH:MM, each with -/+ buttons (a long
 * press repeats through RepetitiveUpdater) and a seek bar mapped to minutes as in BLETimeR. A step
 * moves to the next time the bar can show, within the bar's range.
 */
public class HumidifierTimeRepeat2 extends DeviceScreenActivity {

	/**
	 * The four auto flags record which button is held: a long press sets one true, and releasing
	 * or cancelling the touch sets it false.
	 */
	boolean autoIncrementOpen = false;
	boolean autoDecrementOpen = false;
	boolean autoIncrementClose = false;
	boolean autoDecrementClose = false;
	Handler repeatUpdateHandler = new Handler();
	TextView TextViewStartTime, TextViewCloseTime;
	AppCompatSeekBar timeRpSeekOpen, timeRpSeekClose;

	@Override
	protected int layoutId() {
		return R.layout.activity_humidifier_time_repeat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextViewStartTime = (TextView) findViewById(R.id.textViewStartTime);
		TextViewCloseTime = (TextView) findViewById(R.id.TextViewCloseTime);
		// Start values 10 and 50 minutes; they fall on bar positions 6 and 30, which map back to
		// exactly 10 and 50.
		TextViewStartTime.setText("00:10");
		TextViewCloseTime.setText("00:50");
		timeRpSeekOpen = (AppCompatSeekBar) findViewById(R.id.timeRpSeekOpen);
		timeRpSeekClose = (AppCompatSeekBar) findViewById(R.id.timeRpSeekClose);
		timeRpSeekOpen.setOnSeekBarChangeListener(new SeekListener(TextViewStartTime));
		timeRpSeekClose.setOnSeekBarChangeListener(new SeekListener(TextViewCloseTime));
		// Runs after the listeners are set; setProgress reports fromUser false, so SeekListener
		// leaves the text as it is.
		Check_SeekBar();
		initButton(R.id.btnOpenMinus, TextViewStartTime, false);
		initButton(R.id.btnOpenPlus, TextViewStartTime, true);
		initButton(R.id.btnCloseMinus, TextViewCloseTime, false);
		initButton(R.id.btnClosePlus, TextViewCloseTime, true);
	}

	private void initButton(int id, final TextView tvV, final boolean bIncrease) {
		View button = findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bIncrease) IncreaseRepeatTime(tvV);
				else DecreaseRepeatTime(tvV);
				Check_SeekBar();
			}
		});
		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setAuto(tvV, bIncrease, true);
				// Returning true consumes the long press, so no single click step fires when the
				// finger lifts.
				repeatUpdateHandler.post(new RepetitiveUpdater(HumidifierTimeRepeat2.this));
				return true;
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					setAuto(tvV, bIncrease, false);
				// Returns false so the click and long click handlers still receive the touch.
				return false;
			}
		});
	}

	private void setAuto(TextView tvV, boolean bIncrease, boolean bOn) {
		// Chosen by identity: any view other than the start text counts as the close time.
		if (tvV == TextViewStartTime) {
			if (bIncrease) autoIncrementOpen = bOn;
			else autoDecrementOpen = bOn;
		} else {
			if (bIncrease) autoIncrementClose = bOn;
			else autoDecrementClose = bOn;
		}
	}

	void IncreaseRepeatTime(TextView tvV) {
		int iST = getMinutes(tvV);
		int iDev = minutesToSeek(iST);
		while (iDev < timeRpSeekOpen.getMax() && seekToMinutes(iDev) <= iST) iDev++;
		setMinutes(tvV, seekToMinutes(iDev));
	}

	void DecreaseRepeatTime(TextView tvV) {
		int iST = getMinutes(tvV);
		int iDev = minutesToSeek(iST);
		while (iDev > 0 && seekToMinutes(iDev) >= iST) iDev--;
		// Positions 1 and 2 map to 0 minutes, so from 5 minutes the walk ends at 0; the max raises
		// that to position 0's value of 1 minute, the smallest the text shows.
		setMinutes(tvV, Math.max(seekToMinutes(iDev), seekToMinutes(0)));
	}

	void Check_SeekBar() {
		timeRpSeekOpen.setProgress(minutesToSeek(getMinutes(TextViewStartTime)));
		timeRpSeekClose.setProgress(minutesToSeek(getMinutes(TextViewCloseTime)));
	}

	private int getMinutes(TextView tvV) {
		String[] arrSeq = tvV.getText().toString().split(":");
		// Throws if the text is not two numbers separated by a colon; only setMinutes and the
		// start values write it.
		return Integer.parseInt(arrSeq[0]) * 60 + Integer.parseInt(arrSeq[1]);
	}

	private void setMinutes(TextView tvV, int iST) {
		tvV.setText(String.format("%02d:%02d", iST / 60, iST % 60));
	}

	private int minutesToSeek(int iST) {
		// Bands: under 60 minutes three positions per 5 minutes (50 gives 30); under 180 one per 5
		// minutes from 36 (120 gives 48); under 540 one per 10 minutes from 60; after that one per
		// 30 minutes from 96 (600 gives 98).
		if (iST < 60) return (iST / 5) * 3;
		else if (iST < 180) return 36 + (iST - 60) / 5;
		else if (iST < 540) return 60 + (iST - 180) / 10;
		else return 96 + (iST - 540) / 30;
	}

	private int seekToMinutes(int iDev) {
		// Inverse of minutesToSeek, except that position 0 is 1 minute rather than 0 and positions
		// 1 and 2 give 0; position 36 gives 60, 60 gives 180 and 96 gives 540.
		if (iDev == 0) return 1;
		else if (iDev < 36) return (iDev / 3) * 5;
		else if (iDev < 60) return 60 + (iDev - 36) * 5;
		else if (iDev < 96) return 180 + (iDev - 60) * 10;
		else return 540 + (iDev - 96) * 30;
	}

	private class SeekListener implements SeekBar.OnSeekBarChangeListener {
		final TextView tvV;

		SeekListener(TextView tvV) {
			this.tvV = tvV;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user rewrite the text; progress set from code leaves it alone.
			if (fromUser) setMinutes(tvV, seekToMinutes(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
