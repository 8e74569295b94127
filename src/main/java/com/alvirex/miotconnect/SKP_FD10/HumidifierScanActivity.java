/*
 * Scans for Bluetooth LE devices for up to eight seconds and lists only those whose advertised
 * name begins with "Smart Humidifier". Picking one opens HumidifierControlActivity with that
 * device's name and address. onCreate builds the progress dialog and checks location permission.
 * onResume rebuilds the list adapter and, once Bluetooth is on and permission is granted, starts a
 * scan through scanLeDevice. The scan callback hands each found device to the UI thread, where the
 * adapter filters it into the shared mLeDevices list that getView and the click listener read by
 * position; onPause stops scanning and empties that list.
 */
package com.alvirex.miotconnect.SKP_FD10;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.util.Tools;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HumidifierScanActivity extends AppCompatActivity {

	private final static String TAG = HumidifierScanActivity.class.getSimpleName();
	/**
	 * Request code sent with the enable-Bluetooth intent and matched in onActivityResult, where a
	 * cancel closes this activity.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Request code for the coarse location request made when the explanation sheet closes, matched
	 * in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2; //要拿權限的
	/**
	 * Position codes that showToastMSG accepts as its tPOS argument.
	 */
	static final int TPOS_TOP = 0;
	static final int TPOS_CENTER = 1;
	static final int TPOS_BOTTOM = 2;
	private String g_DeviceName;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True between startLeScan and the matching stop. scanLeDevice reads it to choose between
	 * showing the progress dialog and the rescan button, and the row click listener reads it to
	 * stop a scan that is still running.
	 */
	private boolean mScanning;
	/**
	 * Created on the UI thread in onCreate, so the delayed scan stop also runs on the UI thread
	 * and may touch views.
	 */
	private Handler mHandler;
	/**
	 * Replaced with a new instance in each onResume, and its constructor also replaces mLeDevices.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	/**
	 * Delay in milliseconds before the posted Runnable stops a scan.
	 */
	private static final long SCAN_PERIOD = 8000; //8 seconds
	/**
	 * Progress dialog shown while scanning; its stop button calls scanLeDevice(false).
	 */
	private Dialog progressDot;
	private BottomSheetBehavior mBehavior;
	private View bottom_sheet;
	/**
	 * Holds whichever floating sheet was built last, by Check_LocationPermissionB or
	 * showBottomFailMSG; each sheet's dismiss listener sets it back to null.
	 */
	private BottomSheetDialog mBtSheetFloatFail;
	private BottomSheetDialog mBtSheetFloatDelete;
	private List<ScanFilter> filters;
	/**
	 * Shared by the adapter, the scan callback and the click listener. The adapter constructor
	 * creates it, so it is null until the first onResume.
	 */
	private ArrayList<BluetoothDevice> mLeDevices; //蒐集到的裝置
	/**
	 * Set in onCreate from the permission check and overwritten in onRequestPermissionsResult;
	 * scanning starts only while it is true.
	 */
	private boolean gLocationPermissionResult = false;
	private CoordinatorLayout coordinatorMain;
	private AppCompatButton Rescan_AppCompat; //重新搜尋藍芽裝置
	private TextView DeviceBackground_comment; //沒有APP支援的藍芽裝置
	private TextView DeviceAdd_comment; //搜尋到的所有藍芽裝置
	ListView BLElistView; //藍芽裝置的清單
	Context mContext;
	private TextView progressDot_comment; //等待藍芽連線訊息
	private AppCompatButton progressDot_AppCompat; //停止藍芽連線訊息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		mContext = this;
		mHandler = new Handler();
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_blescan);
		initToolbar();
		getIntent();
		g_DeviceName = "Smart Humidifier";
		coordinatorMain = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityMain);
		DeviceBackground_comment = (TextView) findViewById(R.id.deviceBackground_comment);
		DeviceBackground_comment.setText(getString(R.string.DeviceNoBLEList));
		DeviceAdd_comment = (TextView) findViewById(R.id.description2);
		Rescan_AppCompat = (AppCompatButton) findViewById(R.id.btn_rescan); //重新搜尋儀器訊息
		// Clearing first drops the rows from the previous scan before the new scan fills the list
		// again.
		Rescan_AppCompat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLeDeviceListAdapter.clear();
				scanLeDevice(true);
			}
		});
		bottom_sheet = findViewById(R.id.bottom_sheet);
		mBehavior = BottomSheetBehavior.from(bottom_sheet);
		progressDot = new Dialog(HumidifierScanActivity.this); //等待回應資訊
		progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDot.setContentView(R.layout.dlg_progress_dot_stop);
		// Back presses and outside touches do not close it, so a scan ends only through the stop
		// button, the timed stop or onPause.
		progressDot.setCancelable(false);
		// Sizes the dialog to its content over a transparent window background.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(progressDot.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDot.getWindow().setAttributes(lp);
		progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);
		progressDot_AppCompat = (AppCompatButton) progressDot.findViewById(R.id.dot_progress_stop);
		progressDot_AppCompat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanLeDevice(false);
			}
		});


		// finish() only schedules the close, so onCreate returns here before it reads the
		// Bluetooth adapter.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_CENTER);
			ReturnToMain(RESULT_CANCELED, "No Bluetooth Features");
			return;
		}
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		//ANDROID 6.0 還是需要允許位置訊息
		gLocationPermissionResult = Check_LocationPermissionDevice();
		// Scanning starts here only if location is already granted and Bluetooth is on. Otherwise
		// the explanation sheet is shown, and the flag is set later in onRequestPermissionsResult.
		if (gLocationPermissionResult && mBluetoothAdapter.isEnabled()) scanLeDevice(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The toolbar's home button leaves the same way as the back key.
			case android.R.id.home:
				ReturnToMain(RESULT_CANCELED, "Canceled");
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Stops any scan and empties the list; the next onResume builds a fresh adapter and scans
	 * again if allowed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
		mLeDeviceListAdapter.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// hide() keeps the progress dialog's window; dismiss() releases it.
		progressDot.dismiss();
	}

	/**
	 * The close animation is set after super.finish(), so every path that closes this activity
	 * plays it, ReturnToMain included.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter also means a new mLeDevices, so the list starts empty after every resume.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		BLElistView = (ListView) findViewById(R.id.BLElistView); //配對裝置的ListView
		BLElistView.setAdapter(mLeDeviceListAdapter);
		if (!mBluetoothAdapter.isEnabled()) {
			if (!mBluetoothAdapter.isEnabled()) {
				// The system dialog's answer comes back in onActivityResult.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		// Also reached after the permission dialog, once onRequestPermissionsResult has set the
		// flag, and after the enable request, once Bluetooth is on.
		if (gLocationPermissionResult && mBluetoothAdapter.isEnabled()) scanLeDevice(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}

	@Override
	public void onBackPressed() {
		ReturnToMain(RESULT_CANCELED, "Canceled");
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.activity_ble_scan));
		Tools.setSystemBarColor(this, R.color.colorPrimaryDark);
	}

	/**
	 * Every exit of this screen goes through here; it closes the activity through the overridden
	 * finish().
	 */
	private void ReturnToMain(int gResultkey, String content) {
		finish();
	}

	/**
	 * Starts or stops the LE scan and switches the UI to match: the progress dialog while
	 * scanning, the rescan button otherwise. With enable true, a stop is posted SCAN_PERIOD later.
	 * For example, a scan begun by the rescan button ends after 8000 ms unless the stop button or
	 * onPause ends it first.
	 */
	private void scanLeDevice(final boolean enable) {
		// A stop still pending from an earlier scan would end this one early.
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// The timed stop does the same work as the else branch: it clears the flag, stops the
			// scan, hides the dialog and shows the rescan button.
			mHandler.postDelayed(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					progressDot.hide();
					Rescan_AppCompat.setVisibility(View.VISIBLE);
				}

			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		// hide() rather than dismiss() keeps the dialog so the next scan can show it again.
		if(mScanning){
			progressDot_comment.setText(getString(R.string.deviceScanning));
			Rescan_AppCompat.setVisibility(View.GONE);
			progressDot.show();
		}else{
			progressDot.hide();
			Rescan_AppCompat.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			ReturnToMain(RESULT_CANCELED, "No Bluetooth");
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * List adapter over mLeDevices: addDevice filters incoming devices, getView binds rows, and
	 * one click listener opens the control screen for the tapped row.
	 */
	private class LeDeviceListAdapter extends BaseAdapter { //這個是藍芽裝置的清單

		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<>(); //抓取藍芽裝置
			mInflator = getLayoutInflater(); //宣告layout
		}

		/**
		 * Skips a device already in the list, compared with equals, so repeated advertisements
		 * from one device add a single row. Of the rest, only names starting with "Smart
		 * Humidifier" are kept, and a null name is dropped.
		 */
		public void addDevice(BluetoothDevice device) {
			if (!mLeDevices.contains(device)) {
				String DeviceName = device.getName();
				if (DeviceName != null && DeviceName.length() > 3 &&
						DeviceName.indexOf("Smart Humidifier") == 0) //只抓取要控制的裝置
					mLeDevices.add(device);
			}
		}

		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		/**
		 * Notifies the view at once so the ListView stops showing rows for removed entries.
		 */
		public void clear() {
			mLeDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the id, so rows have no stable identity across list changes.
			return i;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// The ListView may pass back a recycled row, so every text, image and tag below is set
			// on each call and overwrites the old row's values.
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_bledevice2, null);
			}

			final TextView deviceModelName = (TextView) view.findViewById(R.id.device_address);
			final TextView deviceNameText = (TextView) view.findViewById(R.id.device_name);
			final ImageView deviceImage = (ImageView) view.findViewById(R.id.DeviceIcon);
			final LinearLayout selectItemLayout = (LinearLayout) view.findViewById(R.id.selectItemLayout);
			final ImageButton imgExMenu = (ImageButton) view.findViewById(R.id.imgExMenu);
			BluetoothDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();
			// A name starting with "Smart Humidifier" gets the model label and icon, and its
			// second line reads "SKP-FD10V2 | " followed by the MAC address. Other names and
			// unnamed devices get a generic icon.
			if (deviceName != null && deviceName.length() > 0) {
				if (deviceName.indexOf("Smart Humidifier") == 0) {
					deviceNameText.setText(getString(R.string.AddingDeviceSelect_deviceName5));
					deviceModelName.setText("SKP-FD10V2 | " + device.getAddress());
					deviceImage.setImageResource(R.drawable.device_skp_fd10);
				}
				else {
					deviceNameText.setText(deviceName);
					deviceModelName.setText(device.getAddress());
					deviceImage.setImageResource(R.drawable.device_bluetooth_bg);
				}
			}else{
				deviceNameText.setText("Unknown Device");
				deviceModelName.setText(getString(R.string.BLEDeviceAddress) + device.getAddress());
				deviceImage.setImageResource(R.drawable.device_bluetooth_bg);
			}
			// Each clickable view carries its row position as a tag, which the shared listener
			// reads back to find the device. Because rows are recycled, the tag is reset on every
			// bind.
			selectItemLayout.setTag(i);
			selectItemLayout.setOnClickListener(bledeviceViewClickListener); //點選選項
			deviceImage.setTag(i);
			deviceImage.setOnClickListener(bledeviceViewClickListener); //點選藍芽裝置的設定圖
			imgExMenu.setTag(i);
			imgExMenu.setOnClickListener(bledeviceViewClickListener);

			return view;
		}

		/**
		 * One listener serves all three clickable views in every row.
		 */
		private View.OnClickListener bledeviceViewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is the Integer boxed from the position set in getView.
				int index = (int) view.getTag();
				BluetoothDevice realDevice = mLeDevices.get(index);
				if (realDevice == null) return;
				Intent setting = new Intent(mContext, HumidifierControlActivity.class);
				setting.putExtra("device_name", realDevice.getName());
				setting.putExtra("device_blemac", realDevice.getAddress());
				// Stops an active scan before leaving. The pending timed stop and the dialog are
				// then handled by scanLeDevice(false) in onPause, which runs as the new activity
				// starts.
				if (mScanning) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mScanning = false;
				}
				startActivity(setting);
			}
		};
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// onLeScan may be called off the UI thread, so the list change and view updates are
			// posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() { //顯示搜尋到的藍芽裝置有哪些
					mLeDeviceListAdapter.addDevice(device);
					mLeDeviceListAdapter.notifyDataSetChanged();
					// Swaps the empty-list message for the found-devices heading once at least one
					// humidifier is listed. Devices rejected by addDevice leave the count at zero.
					if (mLeDeviceListAdapter.getCount() > 0) {
						DeviceBackground_comment.setVisibility(View.GONE);
						DeviceAdd_comment.setVisibility(View.VISIBLE);
					} else {
						DeviceBackground_comment.setVisibility(View.VISIBLE);
						DeviceAdd_comment.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/**
	 * Shows a toast with a custom dark card layout. ShowTime goes straight to setDuration, so it
	 * takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	private void showToastMSG(String showContent, int ShowTime, int tPOS) { //顯示內容,顯示長度,顯示位置
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setTextColor(Color.WHITE);
		text.setText(showContent);
		CardView lyt_card = (CardView) layout.findViewById(R.id.lyt_card);
		lyt_card.setCardBackgroundColor(getResources().getColor(R.color.overlay_dark_50));
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(ShowTime);
		// Values other than the TPOS codes leave the default toast gravity. The top offset pushes
		// the toast 60 px down from the edge.
		if (tPOS == TPOS_TOP) toast.setGravity(Gravity.TOP, 0, 60);
		else if (tPOS == TPOS_CENTER) toast.setGravity(Gravity.CENTER, 0, 0);
		else if (tPOS == TPOS_BOTTOM) toast.setGravity(Gravity.BOTTOM, 0, -60);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Returns true when coarse location is already granted or the platform is older than Android
	 * 6.0. Otherwise it shows the explanation sheet and returns false.
	 */
	private boolean Check_LocationPermissionDevice() { //要求存取位置權限,僅限定裝置是否要使用
		return Check_LocationPermissionB(
				getString(R.string.LocationgrantedMsgTitle),
				getString(R.string.LocationgrantedMsg));
	}

	/**
	 * Same check with the Bluetooth title and message.
	 */
	private boolean Check_LocationPermissionBLE() { //要求存取位置權限,僅限定連接藍芽是否要使用
		return Check_LocationPermissionB(
				getString(R.string.BLEgrantedMsgTitle),
				getString(R.string.BLEgrantedMsg));
	}

	/**
	 * Same check with the Bluetooth title and the Wi-Fi message.
	 */
	private boolean Check_LocationPermissionWifi() {
		return Check_LocationPermissionB(
				getString(R.string.BLEgrantedMsgTitle),
				getString(R.string.WifigrantedMsg));
	}

	/**
	 * The sheet is built and mBtSheetFloatFail replaced on every call, but the sheet is shown only
	 * when permission is missing. The permission request is made from the dismiss listener, so the
	 * system dialog appears only after the user closes the sheet, and its result arrives later in
	 * onRequestPermissionsResult.
	 */
	private boolean Check_LocationPermissionB(final String LocationgrantedMsgTitle, final String LocationgrantedMsg) {
		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) { //展開的訊息
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
		boolean tResult = true;

		final View view = this.getLayoutInflater().inflate(R.layout.sheet_floating_location, null);
		((TextView) view.findViewById(R.id.sheetTitle)).setText(LocationgrantedMsgTitle);
		((TextView) view.findViewById(R.id.description)).setText(LocationgrantedMsg);
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mBtSheetFloatFail.dismiss();
			}
		});
		mBtSheetFloatFail = new BottomSheetDialog(HumidifierScanActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				tResult = false;
				mBtSheetFloatFail.setContentView(view);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
				// The parent exists only after setContentView has placed the view in the dialog's
				// sheet container; clearing its background leaves only the layout's own drawing.
				View parent = (View) view.getParent();
				parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				mBtSheetFloatFail.show();
				mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Cleared before the request so a later sheet can take its place.
						mBtSheetFloatFail = null;
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
								PERMISSION_REQUEST_COARSE_LOCATION);
					}
				});
			}
		}
		return tResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				boolean gResultok = false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
					gResultok = true;
				} else {
					// Passing true hides the animated image, and the empty third text hides the
					// second description line.
					showBottomFailMSG(getString(R.string.LocationNotgrantedMsgTitle), getString(R.string.LocationNotgrantedMsg), "", true);
				}
				gLocationPermissionResult = gResultok;
			}
			break;
		}
	}

	/**
	 * Builds and shows a floating error sheet with a title and up to two texts. Both buttons only
	 * dismiss it. ifStopActivity only decides whether the animated image runs or is hidden; the
	 * activity stays open.
	 */
	private void showBottomFailMSG(String ErrorTitle, String ErrorContent, String ErrorContent2, final boolean ifStopActivity) {
		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) { //展開的訊息
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		final View view = this.getLayoutInflater().inflate(R.layout.sheet_floating_fail_message, null);
		((TextView) view.findViewById(R.id.sheetTitle)).setText(ErrorTitle);
		((TextView) view.findViewById(R.id.description)).setText(ErrorContent);
		TextView ErrorC2 = ((TextView) view.findViewById(R.id.description2));
		if (ErrorContent2 == "") {
			ErrorC2.setVisibility(View.GONE);
		} else {
			ErrorC2.setText(ErrorContent2);
		}
		ImageView ErrorImage = (ImageView) view.findViewById(R.id.img_s1_fail);
		// The cast requires the image in this layout to hold an AnimationDrawable.
		AnimationDrawable frameAnimation = (AnimationDrawable) ErrorImage.getDrawable();
		if (!ifStopActivity) {
			frameAnimation.start();
		} else {
			ErrorImage.setVisibility(View.GONE);
		}
		view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mBtSheetFloatFail.dismiss();
			}
		});
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mBtSheetFloatFail.dismiss();
			}
		});
		mBtSheetFloatFail = new BottomSheetDialog(HumidifierScanActivity.this);

		mBtSheetFloatFail.setContentView(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		View parent = (View) view.getParent();
		parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mBtSheetFloatFail.show();
		mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mBtSheetFloatFail = null;
			}
		});
	}

}
