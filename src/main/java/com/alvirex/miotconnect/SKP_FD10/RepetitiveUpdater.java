/*
 * Repeats a time step every 25 ms while any of the owner's four auto flags is set. The first set
 * flag chooses whether the start or the close time goes up or down, and Check_SeekBar runs after
 * each step. A fresh runner is then posted, and clearing all four flags ends the chain at its next
 * run.
 */
package com.alvirex.miotconnect.SKP_FD10;

class RepetitiveUpdater implements Runnable {
	final HumidifierTimeRepeat2 owner;

	RepetitiveUpdater(HumidifierTimeRepeat2 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.autoIncrementOpen) {
			owner.IncreaseRepeatTime(owner.TextViewStartTime);
			owner.Check_SeekBar();
			owner.repeatUpdateHandler.postDelayed(new RepetitiveUpdater(owner), 25);
		} else if (owner.autoDecrementOpen) {
			owner.DecreaseRepeatTime(owner.TextViewStartTime);
			owner.Check_SeekBar();
			owner.repeatUpdateHandler.postDelayed(new RepetitiveUpdater(owner), 25);
		} else if (owner.autoIncrementClose) {
			owner.IncreaseRepeatTime(owner.TextViewCloseTime);
			owner.Check_SeekBar();
			owner.repeatUpdateHandler.postDelayed(new RepetitiveUpdater(owner), 25);
		} else if (owner.autoDecrementClose) {
			owner.DecreaseRepeatTime(owner.TextViewCloseTime);
			owner.Check_SeekBar();
			owner.repeatUpdateHandler.postDelayed(new RepetitiveUpdater(owner), 25);
		}
	}
}
