/*
 * Activity that shows a gateway's details and a random four-digit PIN, and serves the details to a
 * nearby phone as a BLE GATT peripheral. onCreate reads the intent extras and the stored time
 * zone, makes the PIN and checks for Bluetooth. onResume opens the GATT server once, adds the
 * service and starts advertising; onDestroy stops advertising and closes the server. A peer writes
 * the PIN plus a three-digit command to LOCAL_TIME_INFO. BLE_parse_data checks the write, and
 * sendData replies by notifying CURRENT_TIME to the device saved in mDevice. Wrong PINs are
 * counted toward a lockout.
 */
package com.alvirex.miotconnect.SAP_S3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvirex.miotconnect.DatabaseHelper;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.util.Tools;
import com.alvirex.miotconnect.util.Utils;

import java.security.SecureRandom;
import java.util.Arrays;

public class BLES3Export extends AppCompatActivity   
{
    private static final String TAG = "BLES3Export";
 
    private CoordinatorLayout coordinatorMain;
	private CoordinatorLayout coordinatorScheduleUI;

	Context mContext;
	DatabaseHelper mdbh;

	String g_sno;
	String g_device_name;
	String g_deviceQ;
	int    g_devicelocal;
	String g_SSID;

	/**
	 * Four random decimal digits made in onCreate, shown on screen and compared with the first
	 * four characters of every write.
	 */
	String g_exportPW;
	// Wrong PINs written so far. From MAX_PW_FAIL on every request is refused, the right PIN
	// too, until the export is opened again with a new PIN.
	int    g_pwFailCount;
	static final int MAX_PW_FAIL = 5;

	int    g_swcount;

	String g_sTimez;

	
	private String mDeviceAddress;
	/**
	 * Sent back as-is for command 003.
	 */
	public String HASHCODE;

	

    
	TextView textOptionDlgDeviceNameEx;
	TextView textViewexport;
	TextView textLabelSub1;	
	TextView textLabelSub2;

	private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		mContext = this;
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(R.layout.ble_export);

		coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityTimeZone);


		Intent intent = getIntent();
		g_sno    = intent.getStringExtra("sno");
		g_device_name = intent.getStringExtra("device_name");
		mDeviceAddress = intent.getStringExtra("device_blemac");

		HASHCODE = intent.getStringExtra("device_ble_hashkey");

		g_deviceQ = intent.getStringExtra("device_q");

		String sDeviceLocal  = intent.getStringExtra("device_local");
		// Integer.valueOf throws NumberFormatException when "device_local" is missing or not a
		// whole number, so the caller must always supply it.
		g_devicelocal = Integer.valueOf( sDeviceLocal );

		g_SSID = intent.getStringExtra("device_ssid");

		initToolbar();


		textOptionDlgDeviceNameEx  = (TextView) findViewById(R.id.textOptionDlgDeviceNameEx);
		textOptionDlgDeviceNameEx.setText(g_device_name);

		textLabelSub1 = (TextView) findViewById(R.id.labelsub1);
		textLabelSub2 = (TextView) findViewById(R.id.labelsub2);


		ImageView imgHubIcon = (ImageView) findViewById(R.id.DeviceIcon);
		imgHubIcon.setImageResource(R.drawable.device_sap_s3_ble_gateway );

		textLabelSub2.setText( mDeviceAddress );

		// 1 shows the offline label; any other value shows the online label.
		if( g_devicelocal == 1 ) {
			textLabelSub1.setText( getString(R.string.csLabel_offlineMode ) + "  " );
		}
		else {
			textLabelSub1.setText( getString(R.string.csLabel_onlineMode ) + "  " );
		}


		mdbh = new DatabaseHelper(mContext);

		// Quotes are doubled so the serial number cannot break out of the SQL literal
		String query = "SELECT * FROM timeiot where main_id ='" + String.valueOf(g_sno).replace("'", "''") +"'";
		Cursor cursor = mdbh.selectQuery(query);
		// This default is kept when no timeiot row matches, or when its timez column is null.
		g_sTimez = "Asia/Seoul";

		if (cursor != null && cursor.getCount() != 0) {
			if(cursor.moveToFirst()) {
				g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
				if( g_sTimez == null )
				{
					g_sTimez = "Asia/Seoul";
				}
			}
		}

		cursor.close();
		mdbh.close();

		TextView textViewPW  = (TextView) findViewById(R.id.textViewPW);

		// Each getRandom(10,0) call gives 0 to 9, so the PIN is always four digits and may start
		// with zero, e.g. "0471".
		g_exportPW = String.valueOf(getRandom(10,0)).trim() + String.valueOf(getRandom(10,0)).trim() + String.valueOf(getRandom(10,0)).trim() + String.valueOf(getRandom(10,0)).trim();
		textViewPW.setText(g_exportPW);

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = mBluetoothManager.getAdapter();
		// finish() followed by return ends onCreate early, so mBluetoothAdapter stays unset on
		// devices without Bluetooth or without LE.
		if (!checkBluetoothSupport(adapter)) {
			finish();
			return;
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// This field is the adapter that onResume checks and uses.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (!adapter.isEnabled()) {
			Log.d(TAG, "Bluetooth is currently disabled...enabling");
			// enable() returns before the radio is on, so the check in onResume can still find it
			// off and ask the user instead.
			adapter.enable();
		}



    }

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(g_device_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Tools.setSystemBarColor(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	/**
	 * Returns false when there is no adapter or no BLE feature; otherwise true.
	 */
	private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) 
    {

		if (bluetoothAdapter == null) {
			Log.w(TAG, "Bluetooth is not supported");
			return false;
		}

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "Bluetooth LE is not supported");
			return false;
		}

		return true;
	}

	/**
	 * Returns a value from offset to offset+range-1 from a new SecureRandom. range must be
	 * positive, or nextInt throws IllegalArgumentException.
	 */
	public int getRandom(int range, int offset) {  					
		SecureRandom r = new SecureRandom();
		return ( r.nextInt(range)+offset );  					
	}
	
	@Override
	protected void onResume() 
    {
		super.onResume();

		// The checks run in order, and the first one that fails closes the screen before any
		// server is opened.
		if( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ) 
		{
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			finish();
	        
			return;
		}

		
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
			Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
			finish();
            
			return;
		}
		
		if( !mBluetoothAdapter.isMultipleAdvertisementSupported() )
		{
			Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
			finish();	           
            
			return;
		}

		
		// Serving and advertising since an earlier resume; they end in onDestroy.
		if (mGattServer != null) return;

		// The service is added before advertising starts, so a peer that connects on the
		// advertisement finds it. sendData also depends on it being there.
		mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
		mGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);

		initServer();

		startAdvertising();
	}

	
	/**
	 * Closes the client link back to the peer first, then the server. The server is null when
	 * onResume never got past its checks.
	 */
	private void shutdownServer() 
	{
		if (mGatt != null) mGatt.close();
		if( mGattServer == null )
			return;
			
    	mGattServer.close();
    }
		
	private BluetoothGattServer mGattServer;
	private BluetoothManager    mBluetoothManager;
	private BluetoothAdapter    mBluetoothAdapter;
	private BluetoothLeAdvertiser  mBluetoothLeAdvertiser;

    private void initServer()
    {

		// The service must be present, or the getService lookup in sendData returns null.
		mGattServer.addService(BleS3ExportProfile.createTimeService());
    }


	private void startAdvertising() 
    {
		if (mBluetoothLeAdvertiser == null) 
        {
			return;
		}

		// A timeout of 0 keeps the screen advertising until stopAdvertising runs in onDestroy.
		// Connectable is required so the peer can write commands.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
				.setConnectable(true)
				.setTimeout(0)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
				.build();


		// Renames the local adapter; setIncludeDeviceName then puts this name into the
		// advertisement, so scanners see "SAP-S3-EXPORT".
		mBluetoothAdapter.setName("SAP-S3-EXPORT");


		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
				.setIncludeDeviceName(true);

		dataBuilder.addServiceUuid(new ParcelUuid(BleS3ExportProfile.SERVICE_UUID));


		AdvertiseData data = dataBuilder.build();


		mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

	}
	
	/**
	 * A write is four PIN characters, then a three-character command; anything past seven
	 * characters is ignored. With PIN "0471", the write "0471001" asks for the device name. For a
	 * name "Gate" the reply is "001004Gate": the command, a three-digit length, then the value.
	 * The length is counted in chars, while sendData sends the bytes of the default charset.
	 */
	private void BLE_parse_data(String  Data)
	{
		// Padded so that a write shorter than PIN + command reads as a wrong PIN or an unknown
		// command.
		Data = String.format("%-7s", Data);
		String sExportPW = Data.substring(0,4);
		String sCmd = Data.substring(4,7);

		// The lockout is tested before the PIN, so after MAX_PW_FAIL misses even the right PIN is
		// answered with an error.
		if( g_pwFailCount < MAX_PW_FAIL && sExportPW.equals(g_exportPW) )
		{
			if( sCmd.equals("001" ) )
			{
				String R = String.format("001%03d%s",g_device_name.length(), g_device_name );
                sendData(R);
			}
			else if( sCmd.equals("002" ) )
			{
				String R = String.format("002%03d%s",mDeviceAddress.length(),mDeviceAddress);
				sendData(R);
			}
			else if( sCmd.equals("003" ) )
			{
				String R = String.format("003%03d%s",HASHCODE.length(),HASHCODE);
				sendData(R);
			}
			else if( sCmd.equals("004" ) )
			{
				// A missing Q value is sent as empty, i.e. "004000".
				if( g_deviceQ == null )
				{
					g_deviceQ = "";
				}

				String R = String.format("004%03d%s",g_deviceQ.length(),g_deviceQ);
				sendData(R);
			}
			else if( sCmd.equals("005" ) )
			{
				// For example, local flag 1 gives "0050011".
				String R = String.valueOf( g_devicelocal );
				R = String.format("005%03d%s",R.length(),R);
				sendData(R);
			}
			else if( sCmd.equals("006" ) )
			{
				// String.valueOf turns a null SSID into the text "null", so the reply is
				// "006004null".
				String R = String.valueOf( g_SSID );
				R = String.format("006%03d%s",R.length(),R);
				sendData(R);
			}
			else
			{
				// An unknown command with the right PIN gets "000005ERROR".
				String R = String.format("000%03d%s",5,"ERROR");
				sendData(R);
			}
		}
		else
		{
			// The pre-increment makes the lock message appear once, on the fifth miss; later
			// misses keep counting with no message. runOnUiThread moves the snackbar off the GATT
			// callback thread.
			if (++g_pwFailCount == MAX_PW_FAIL) {
				runOnUiThread(() -> showRetMSGSB(getString(R.string.ExportPWLocked)));
			}
			sendData("9995ERROR" );
		}
	}
	
	/**
	 * Puts the reply into CURRENT_TIME and notifies mDevice with confirm false, which sends a
	 * notification rather than an indication. The reply therefore only reaches a device connected
	 * through mGattServerCallback.
	 */
	private void sendData(String stringDataToSend)
	{		
		BluetoothGattCharacteristic writeCharacteristic = mGattServer
					    		.getService(
					    				BleS3ExportProfile.SERVICE_UUID).getCharacteristic(
					    						BleS3ExportProfile.CURRENT_TIME);
		
		
		writeCharacteristic.setValue( stringDataToSend.getBytes() );
	    
	    Log.d(BLES3Export.TAG, "Sending Notifications, length:" + stringDataToSend.length());
	    
	    boolean isNotified = mGattServer.notifyCharacteristicChanged(mDevice, writeCharacteristic, false );
		
	    Log.d(BLES3Export.TAG, "Notifications =" + isNotified);
	}
	
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() 
    {
    	
    	@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Log.i(TAG, "Peripheral Advertise Started.");
		}

		@Override
		public void onStartFailure(int errorCode) {
			Log.w(TAG, "Peripheral Advertise Failed: "+errorCode);
		}
		
	};
	

    
	/**
	 * Client-side callback for the link back to the peer. On connect it asks for an ATT MTU of 50;
	 * each packet's payload is the MTU minus 3, so a larger MTU lets longer replies fit.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
	{		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				gatt.requestMtu(50);
			}

			super.onConnectionStateChange(gatt, status, newState);
		}

		
	};
	
	

	
	/**
	 * Set on connect and cleared on disconnect. Only one device is tracked, so a second connection
	 * replaces the first.
	 */
	BluetoothDevice mDevice;
	// This screen's client connection back to the peer; closed when the peer disconnects.
	BluetoothGatt mGatt;
	private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

		
		
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) 
		{
			super.onConnectionStateChange(device, status, newState);
				
			// On connect, the device is kept as the notification target and a client link back to
			// it is opened, with autoConnect false.
			if( newState == BluetoothProfile.STATE_CONNECTED) 
			{
				mDevice = device;
						
				if (newState == BluetoothProfile.STATE_CONNECTED) 
				{
					mGatt = device.connectGatt(mContext, false, mGattCallback);
				}				
			}
			else if( newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				// Dropping the client link here means a reconnecting peer gets a new one from
				// connectGatt.
				mDevice = null;
				if (mGatt != null) mGatt.close();
				mGatt = null;
			}
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) 
		{
			Log.d("Start", "Our gatt server service was added.");
			super.onServiceAdded(status, service);
		}
		
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

			Log.d(TAG, "READ called onCharacteristicReadRequest " + characteristic.getUuid().toString());

			// Reads of LOCAL_TIME_INFO succeed with no value. Reads of other characteristics get
			// no response from this code.
			if (BleS3ExportProfile.LOCAL_TIME_INFO.equals(characteristic.getUuid())) 
			{
				mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
		
			}
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, 
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) 
		
		{

			super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
			Log.i(TAG, "onCharacteristicWriteRequest " + characteristic.getUuid().toString());
			
			if (BleS3ExportProfile.LOCAL_TIME_INFO.equals(characteristic.getUuid())) 
			{
				// Only writes that ask for a response are parsed; writes without a response are
				// ignored.
				if( responseNeeded )
				{

					// The bytes are decoded with the platform's default charset.
					String BLE_Receive_Data = new String( Arrays.copyOfRange(value, 0, value.length) );
					// The write is acknowledged, echoing its value, before parsing, so the peer
					// gets the ack before the reply notification.
					mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
	
					BLE_parse_data( BLE_Receive_Data );
					
					Log.d(BLES3Export.TAG, "Received  data on " + characteristic.getUuid().toString());
					Log.d(BLES3Export.TAG, "Received data, length:" + BLE_Receive_Data.length());
				}
				
			}
			
		
		}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) 
		{
			Log.d("GattServer", "onNotificationSent");
			super.onNotificationSent(device, status);

		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattDescriptor descriptor) {
			Log.d("HELLO", "Our gatt server descriptor was read.");
			super.onDescriptorReadRequest(device, requestId, offset, descriptor);
			Log.d("DONE", "Our gatt server descriptor was read.");
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, 
				BluetoothGattDescriptor descriptor,	boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
		{
		
			Log.d("HELLO", "Our gatt server descriptor was written.");
			super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
			Log.d("DONE", "Our gatt server descriptor was written.");
			// Descriptor writes, such as a subscription to notifications, are answered with
			// success. The value is not stored.
			if (responseNeeded)
			{
				mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
			}
			
		}
	};
	

	
	private void stopAdvertising() 
    {
		if (mBluetoothLeAdvertiser == null) 
        {
			return;
		}

		mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
	}



	/**
	 * Advertising stops before the server closes, so no new peer connects to a closing server.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAdvertising();
		shutdownServer();
	}	
	
	/**
	 * Shows the message for 3000 ms in the layout found by id in onCreate, and also logs it.
	 */
	void showRetMSGSB(String msg) {
		Utils.uShowSnackBarMSG(this.coordinatorScheduleUI, msg, 3000, true);

		Log.v(TAG, msg);
	}
	
	
	
}
