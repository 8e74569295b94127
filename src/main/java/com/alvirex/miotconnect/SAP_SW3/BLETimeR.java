/*
 * Lets the user view, add, edit and delete repeating on/off schedule entries for a switch device,
 * and exchanges them with the device either over Bluetooth LE (GATT) or through an MQTT broker.
 * onCreate picks the transport: with an enabled adapter it scans for the device address, and on a
 * match connectToDevice binds BluetoothLeService and runs BLESmartSwitchTask, which sends a status
 * request and then reads the entry list; otherwise, or when a scan in internet mode finds nothing,
 * Mqtt_Start queues the same read request for MQTTSendSocketTask. Both transports feed replies
 * into BLE_parse_data, which fills g_sTimes, the comma-separated entry string that showList turns
 * into the list view. Edits rebuild g_sTimes and upload the whole list entry by entry. BleMsgType
 * selects the current phase, and g_loagindDialog is the shared flag that completion replies or a
 * stop button clear to end a wait loop.
 */
package com.alvirex.miotconnect.SAP_SW3;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alvirex.miotconnect.BluetoothLeService;
import com.alvirex.miotconnect.DatabaseHelper;
import com.alvirex.miotconnect.ExtendedBluetoothDevice;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.SAP_S1.TimeListItem;
import com.alvirex.miotconnect.TimeListAdapter;
import com.alvirex.miotconnect.util.Tools;
import com.alvirex.miotconnect.util.Utils;

import java.util.concurrent.TimeUnit;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.apache.commons.lang3.StringUtils;
import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * All connection and schedule state lives in fields shared by the UI callbacks, the GATT broadcast
 * receiver and the two AsyncTasks; the background loops poll flags that main-thread code sets, so
 * the order in which a method sets BleMsgType, g_loagindDialog and g_Replychk before starting a
 * task matters.
 */
public class BLETimeR extends AppCompatActivity {
    private static final String TAG = BLETimeR.class.getSimpleName();
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, the database helper,
     * the list adapter and the intent built in finish.
     */
    static Context mContext;
    private Intent g_i;
    /**
     * BleMsgType starts at 0, which equals MSG_Connect, so the first BLESmartSwitchTask run
     * performs the connect-and-status phase without any explicit assignment.
     */
    private final static int MSG_Connect = 0x0000;
    /**
     * Marks a schedule upload in BleMsgType and doubles as the progress code that refreshes the
     * percentage and log text in BLESmartSwitchTask.
     */
    private final static int MSG_SendTimeS = 500; //message type
    /**
     * Prefix of the status request sent once GATT is ready; progress code 588 also compares a
     * reply field against this number written as text, "888".
     */
    private final static int MSG_GetStatus = 888;
    /**
     * True after the status request has been sent; ProcessMSG_Connect clears it every 50
     * unanswered rounds so the request goes out again.
     */
    private boolean mGattDataReady=false;
    /**
     * Set by BLE_parse_data when a 001=, 999= or 600= reply arrives or a read completes; the
     * task's progress handlers read it to choose between success and the failure sheets.
     */
    private boolean g_Replychk=false;
    /**
     * Holds either an error text for the bottom sheet or, after a 600= reply, the raw reply string
     * that progress code 588 splits on '='.
     */
    private String g_BLEMsg="MSG";
    /**
     * True while a wait operation runs. The stop buttons and BLE_parse_data clear it, and every
     * wait loop in BLESmartSwitchTask polls it and ends once it is false, so it must be set true
     * (BLEDeviceWaitDialog does this) before a task starts.
     */
    private boolean g_loagindDialog;
    /**
     * Device MAC from the intent; scan results are matched by substring containment, and sendTask
     * strips its colons for the MQTT frame.
     */
    private String mDeviceAddress;
    /**
     * Written by mGattUpdateReceiver on the main thread and polled by BLESmartSwitchTask; false
     * during an upload or read ends the task with progress code 88.
     */
    private boolean mConnected = false;
    private boolean mGattDiscovered = false;
    public static final UUID LBS_UUID_SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    /**
     * Prefixed to every outgoing request on both transports; in MQTT mode sendTask also places it
     * in the frame header.
     */
    public String HASHCODE;
    private Integer g_ConnectCheck;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan time in milliseconds; the delayed runnable in FindBleDevice calls stopScan after this
     * unless the device was found first.
     */
    private static final long SCAN_DURATION = 5000;
    /**
     * Created in Mqtt_Start with capacity one, so a put in SendLE blocks while an earlier request
     * is still waiting to be taken by MQTTSendSocketTask.
     */
    BlockingQueue<QItem> SendQ;
    /**
     * Toast positions accepted by showToastMSG; any other value keeps the toast's default gravity.
     */
    static final int TPOS_TOP = 0, TPOS_CENTER = 1, TPOS_BOTTOM = 2;
    private BottomSheetDialog mBtSheetFloatFail;
    private BottomSheetDialog mBtSheetFloatDelete;
    private BottomSheetBehavior mBehavior;
    private Dialog progressDot;
    private AppCompatButton progressDot_AppCompat;
    private TextView progressDot_comment;
    TextView TextViewTimesBackground_comment;
    String g_device_name;
    private CoordinatorLayout coordinatorScheduleUI;
    Button newTimeset, device_back;
    ListView list ;
    private View bottom_sheet;
    /**
     * Both flags are added to every entry's week field by Add_NewTimeS and ModifyTimeS. When an
     * entry is opened for editing only the seven weekday bits are extracted, so these two are
     * dropped there and re-added on save.
     */
    public final static int UseClose = 0X00000100;
    public final static int UseStart = 0X00000080;
    LinearLayout LYClose, LYStart, LYTime,LYOperatingTimeSetting;
    SwitchCompat toggleClose,toggleStart,toggleOptime;
    //요일 1-일요일 2-월요일 4-화요일 8-수요일 16-목요일 32-금요일 64-토요일 .
    public final static int W0 = 0X00000001;
    public final static int W1 = 0X00000002;
    public final static int W2 = 0X00000004;
    public final static int W3 = 0X00000008;
    public final static int W4 = 0X00000010;
    public final static int W5 = 0X00000020;
    public final static int W6 = 0X00000040;
    AppCompatRadioButton RadioBRelay1, RadioBRelay2, RadioBRelay3;
    /**
     * g_local comes from the iLocal extra; in stopScan a value of 0 makes a failed scan fall back
     * to MQTT, and any other value reports that the device gave no reply.
     */
    int g_local, isLocal=0; //현재 인터넷 모드인지 블루투스 모드인지, 0=인터넷, 1=로컬
    /**
     * Which time field opened the picker: 0 start, 1 close, 2 operating-window start, 3
     * operating-window end; it only selects the picker's title and icon.
     */
    int iStartClose=0;
    /**
     * Selected output, 0 to 2, written as the first field of an entry; Check_SM treats any value
     * other than 0 or 1 as the third.
     */
    int iSwitchRelay=0;
    /**
     * 1 when the edited entry has its own operating window; set when an entry is loaded and
     * applied to the switch by Check_Toggle.
     */
    int iOptimeToggle=0;
    int iStartToggle=1;
    int iCloseToggle=1;
    /**
     * Per-day bits of the edited entry: each holds either its Wn value or 0, so their sum is the
     * weekday mask, 0 to 127.
     */
    int iw0=0,iw1=0,iw2=0, iw3=0, iw4=0, iw5=0, iw6=0;
    TextView TextViewTime, TextViewWeek, TextViewStart,TextViewStartTime, TextViewClose, TextViewCloseTime, TextViewOptime;
    TextView TextViewTimesOperation, textViewTI, textViewOpStartTime, textViewOpEndTime,textViewOpTimeUse;
    TextView TextViewStartTimeUse, TextViewCloseTimeUse, tvProgressMsg;
    AlertDialog dlgTimeConfig, dlgOption;
    DatabaseHelper mdbh;
    /**
     * g_sTimes is the comma-separated schedule in device format; g_sBackupTimes keeps the previous
     * copy, restored when the user stops an upload; g_sTimez names the time zone of the status
     * timestamp.
     */
    String g_sTimes, g_sno, g_sSNo, g_sBackupTimes, g_sTimez;
    AppCompatSeekBar timeRpSeekOpen, timeRpSeekClose;
    ArrayList<TimeListItem> timesList;
    /**
     * g_ListCount is the number of entries drawn by showList; the add button refuses a new entry
     * once it reaches ten.
     */
    int g_ListCount=0, g_status_sent=0, g_iME;
    int g_sw_count;
    /**
     * Entry count announced by the device during a read; g_Current is the index being read, or
     * during an MQTT upload the number of entries already acknowledged.
     */
    public Integer g_Total;
    public Integer g_Current;
    /**
     * Payloads waiting to be written over GATT; writeSendData removes the first one on each call.
     */
    private ArrayList<byte[]> mSendList = new ArrayList<>();
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private final String LIST_UUID = "UUID";
    private final Handler mHandler = new Handler();
    int setHours, setMinute; //alert dailog 에서 사용하는 변수

    //BLE 사용로직
    private int g_RunBLEMode=0; // 1=BLE, 0=Not BLE
    private int g_returnMain=0; //  메인엑티비티로 돌아갈때 사용
    /**
     * stopScan and onDestroy read FindBLEDevice: 0 leads to the MQTT fallback or the no-reply
     * sheet, 1 means connectToDevice registered the receiver and bound the service.
     */
    private int FindBLEDevice=0; // BLEScan에서 연결대상 기기를 찾았는지


    //Mqtt
    MQTT mqtt;
    /**
     * Created unconnected by Mqtt_Init; while it is null, SendLE reports failure in MQTT mode.
     */
    BlockingConnection Mqttconnection=null;
    String g_s3device_q;
    /**
     * Caption prefix for progressDot in MQTT mode; BLE_parse_data appends a percentage or "(OK)"
     * to it as replies arrive.
     */
    private String g_sReadPer;
    String g_device_q,g_device_ssid,g_device_local;

    //메시지 구분하기 위한 상수모음
    private static final int MSG_DisConnect = 999;
    private static final int MSG_ReadTimeR = 699; //signal type- message type:699
    private static final int MSG_SendTimeR = 600;
    /**
     * Values of BleMsgError: reset to ERR_NO before each BLE write, set by a 999= reply, and
     * checked by progress code 99.
     */
    private static final int ERR_NO = 0;
    private static final int ERR_Register = 1;
    private static final int ERR_Hashcode = 2;
    /**
     * The MQTT sender task; onDestroy cancels it when not in BLE mode.
     */
    MQTTSendSocketTask tt;

    AlertDialog WaitProgDailog=null;
    /**
     * Selects the phase: which loop BLESmartSwitchTask runs, how BLE_parse_data treats 699= and
     * 600= replies, and, as MSG_DisConnect, whether SendLE and the MQTT sender drop requests and
     * ignore reply timeouts.
     */
    private int BleMsgType;
    private int BleMsgError;

    /**
     * MQTT settings filled by Mqtt_Init; sDestination is the topic that sendTask publishes to, and
     * sMessage keeps the last full frame built.
     */
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    String sMessage=null;
    /**
     * Local identifier from Utils.strMAC; it prefixes the client id and, padded to 30 characters,
     * serves both as the reply topic and as the source field of each frame.
     */
    public String mac;

    private int g_iReadPer = 0;

    /**
     * Element of SendQ: Msg is the request without the hash prefix, and MQTTSendSocketTask sends
     * only items whose sType is 0.
     */
    public class QItem {
        String Msg;
        int sType;
    }

    /**
     * Appends one space per unit of padding; a padding of zero or less returns the word unchanged.
     */
    public static String Pad(String word, Integer padding)
    {
        for(int i = 0; i < padding; i++)
        {
            word += " ";
        }
        return word;
    }
    int g_iMe;
    /**
     * g_sTimes split on commas; rebuilt before each upload, read and redraw, and indexed by
     * g_Current in BLE_parse_data during an MQTT upload.
     */
    String[] arraySTime;
    private AlertDialog loagindDialog;

    private TextView BLEProgressLoadingProgMsg,BLEProgressLoadingFinish;

    private TextView ProgressLoadingComment ,ProgressLoadingLogMsg,ProgressLoadingProgMsg,ProgressLoadingFinish;
    private ProgressBar loadingProgress;

    AppCompatCheckBox btnSun,btnMon,btnTue,btnWed,btnThu,btnFri,btnSat;

    /**
     * Writes only the oldest payload in mSendList to the first characteristic whose UUID
     * characters 4 to 8 read 1525, and returns whether the write was started. With no services, an
     * empty list or no such characteristic it returns false and the payload stays queued; a failed
     * write returns false after the payload was already removed, so it is not sent again from
     * here.
     */
    private boolean writeSendData(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;
        if (mSendList.isEmpty()) return false;
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                for (BluetoothGattDescriptor descriptor : gattCharacteristic.getDescriptors()) {
                }
                // substring(4, 8) takes the second four hex digits of the UUID string; for the
                // service UUID 00001523-1212-efde-1523-785feabcd123 the slice would be 1523.
                if (gattCharacteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase("1525")) {
                    Log.v(TAG, "writeWiFiConfig - found 2AAA");
                    byte[] value = mSendList.remove(0);
                    Log.v(TAG, "Sending: " + value.toString());
                    gattCharacteristic.setValue(value);
                    if (mBluetoothLeService.writeCharacteristic(gattCharacteristic) == false) {
                        Log.v(TAG, "fail to write Characteristic:" + value.toString());
                        return false;
                    }
                    Log.v(TAG, "writeWiFiConfig - true");
                    return true;
                }
            }
        }
        Log.v(TAG, "writeWiFiConfig - false");
        return false;
    }
    /**
     * Sends one request over the active transport and returns whether it was written or queued. In
     * BLE mode it prefixes HASHCODE, encodes the text as US-ASCII (characters outside it become
     * '?') and writes it at once through writeSendData. In MQTT mode the unprefixed text is queued
     * and sendTask adds the prefix later; iTopic 1 is the only way past the MSG_DisConnect drop.
     */
    private boolean SendLE(String sMsg, int iTopic ){
        String smm = HASHCODE + sMsg;
        if(g_RunBLEMode==1) {
            String value = smm;
            Charset charset = Charset.forName("US-ASCII");
            byte[] sendBytes = value.getBytes(charset);
            BleMsgError = ERR_NO;
            mSendList.add(sendBytes);
            return writeSendData(mBluetoothLeService.getSupportedGattServices());
        }
        else {

            // put blocks the caller while SendQ already holds an item, and that caller can be the
            // main thread when BLE_parse_data runs from onProgressUpdate.
            try {
                if(Mqttconnection==null) return(false);
                QItem Qmsg=new QItem();
                //종료직전에는 메시지 처리하지 않는다.
                if(iTopic!=1)
                    if(BleMsgType==MSG_DisConnect)  return(true);
                Log.v(TAG,"######### SendLE:"+sMsg);
                Qmsg.Msg=sMsg;
                Qmsg.sType=0;
                SendQ.put(Qmsg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            return(true);
        }
    }

    /**
     * Handles only the coarse-location request code; a denial shows an explanatory dialog whose
     * dismissal does nothing further, so the activity stays open without scanning.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.BLEgrantedMsgTitle));
                    builder.setMessage(getString(R.string.BLEgrantedMsg));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) { }
                    });
                    builder.show();
                }
                return;
            }
        }
    }
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    /**
     * Starts an unfiltered low-latency scan whose results arrive in one-second batches through
     * onBatchScanResults, so update receives lists rather than single results. The delayed
     * runnable calls stopScan after SCAN_DURATION only while scanning is still on; a match stops
     * the scan first, so the timeout then does nothing.
     */
    void FindBleDevice(){

        BluetoothLeScannerCompat mScanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false).build();

        mScanner.startScan(new ArrayList<>(), settings, scanCallback);
        mIsScanning=true;
        // stop the scan after SCAN_DURATION if the device was not found
        mHandler.postDelayed(() -> { if (mIsScanning) { stopScan(); } }, SCAN_DURATION);
    }
    private boolean mIsScanning = false;
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();
    /**
     * Linear search of mListValues for a device matching the scan result; returns null when none
     * matches.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult result) {
        for (final ExtendedBluetoothDevice device : mListValues)
            if (device.matches(result))
                return device;
        return null;
    }
    public static final int REQUEST_CODE = 998;
    /**
     * For each batched result not already known, compares its address with mDeviceAddress by
     * containment and, on the first hit, switches to BLE mode and connects; the break skips the
     * rest of the batch so connectToDevice runs once.
     */
    public void update(final List<ScanResult> results) {

        for (final ScanResult result : results) {
            final ExtendedBluetoothDevice device = findDevice(result);
            if (device != null) {
                Log.v(TAG, "scan name->" + result.getScanRecord().getDeviceName());
            } else {
                Log.v(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                Log.v(TAG, "scan name->" + result.getScanRecord().getDeviceName());
                Log.v(TAG, "scan mac->" + result.getDevice().getAddress() + "<->" + mDeviceAddress);
                if (mDeviceAddress.contains(result.getDevice().getAddress())) {
                    g_RunBLEMode=1;
                    FindBLEDevice=1;
                    // mIsScanning is forced true because stopScan only acts while it is set;
                    // FindBLEDevice is already 1, so stopScan skips its not-found branch and just
                    // stops the scanner.
                    mIsScanning = true;
                    stopScan();
                    Log.v(TAG, "************************************************");
                    Log.v(TAG, "scan mac->" + result.getDevice().getAddress() + "<->" + mDeviceAddress);
                    //웨이팅창 없애고
                    StopBLEWaitDialog();
                    connectToDevice();
                    break;

                }
            }
        }
    }
    /**
     * Stops the scanner once and, if no device matched, either falls back to MQTT (internet mode,
     * and only while still in BLE mode) or shows the no-reply sheet, which closes the activity
     * when dismissed.
     */
    private void stopScan() {
        if (mIsScanning) {
                BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                mIsScanning = false;
                if(FindBLEDevice==0) {
                    //IoT서버 모드인 경우
                    if (g_local == 0) {
                        //기기를 찾지 못한경우
                        if(g_RunBLEMode==1){
                            g_RunBLEMode=0;
                            Mqtt_Start(); //re connect
                        }
                    }else{
                        //여기서 None Reply 처리해야 한다
                        StopBLEWaitDialog();
                        g_BLEMsg = getString(R.string.SAPSW1DeviceNoRply);
                        showBottomSheetErrorMsg(
                                getString(R.string.Disconnect),
                                g_BLEMsg,
                                "",
                                true
                        );
                    }
                }
        }
    }
    /**
     * Only batch results are handled because the scan uses a report delay; single results and scan
     * failures are ignored, so a failed scan ends only through the SCAN_DURATION timeout.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            update(results);
        }
        @Override
        public void onScanFailed(int errorCode) {
        }
    };
    /**
     * Updates the connection flags that BLESmartSwitchTask polls and hands notification payloads
     * to BLE_parse_data; it runs on the main thread.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] abt = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Payloads of one byte or less are dropped; the rest are decoded with the platform
                // default charset before parsing.
                if (abt.length > 1) {
                    String msg2 = new String(Arrays.copyOfRange(abt, 0, abt.length));
                    BLE_parse_data(msg2);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                GetGattServices(mBluetoothLeService.getSupportedGattServices());
                mGattDiscovered=true;

            }
        }
    };
    /**
     * Filter for the service's broadcasts; the descriptor-write and characteristic-write actions
     * are registered, but the receiver has no branch for them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE");
        return intentFilter;
    }
    /**
     * On bind, initializes the service and starts the GATT connection; if initialize fails no
     * connect is attempted, and the task keeps waiting until the user stops it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            mBluetoothLeService.connect(mDeviceAddress);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Rebuilds mGattCharacteristics as one list per service and, for each characteristic whose
     * UUID slice 4 to 8 is 1524, enables local notification and writes ENABLE_NOTIFICATION_VALUE
     * to its first descriptor, so the device's replies arrive as ACTION_DATA_AVAILABLE broadcasts.
     */
    private void GetGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        mGattCharacteristics = new ArrayList<>();
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_UUID, uuid);
                // enable notifications on the 1524 characteristic
                if (gattCharacteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase("1524")) {
                    BluetoothGattDescriptor descripter = gattCharacteristic.getDescriptors().get(0);
                    descripter.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLeService.writeDescriptor(descripter);
                }
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }
    /**
     * Clears the reply flag and starts a fresh BLESmartSwitchTask. BleMsgType must already be set,
     * as the task reads it on every loop.
     */
    void ConnectBLEMode(){
        g_BLEMsg="MSG";
        g_Replychk =false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // The thread-pool executor lets this task run in parallel with other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            new BLESmartSwitchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            new BLESmartSwitchTask().execute();
        }
    }
    /**
     * The receiver is registered before binding, so broadcasts caused by the connect call in
     * onServiceConnected are received.
     */
    private void InitSmartSwitch(){
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattIntent, mServiceConnection, BIND_AUTO_CREATE);
    }
    /**
     * Undoes InitSmartSwitch. unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered, and both callers reach this only after connectToDevice has
     * registered it.
     */
    private void disconnectSmartSwitch(){
        unregisterReceiver(mGattUpdateReceiver);
        if(mBluetoothLeService!=null) mBluetoothLeService.disconnect();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }
    /**
     * Tears down an existing link, shows the wait dialog (which sets g_loagindDialog), registers
     * and binds, then starts the task; the dialog must come first because the task ends as soon as
     * g_loagindDialog is false.
     */
    public void connectToDevice() {
        if(mConnected) disconnectSmartSwitch();
        BLEDeviceWaitDialog(getString(R.string.deviceconnecting));
        InitSmartSwitch();
        ConnectBLEMode();
    }
    /**
     * Reads the device extras, builds the progress dialog and add button, then chooses the
     * transport: without a default adapter or with Bluetooth off it goes to MQTT; otherwise it
     * needs BLE hardware and, on Android M and later, coarse location already granted, or it
     * returns to the caller.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_timer);

        Intent mIntent = getIntent();
        g_sno = mIntent.getStringExtra("sno");
        g_device_name = mIntent.getStringExtra("device_name");
        mDeviceAddress = mIntent.getStringExtra("device_blemac");
        HASHCODE =  mIntent.getStringExtra("device_ble_hashkey");

        g_local = mIntent.getIntExtra("iLocal", 0);
        g_s3device_q = mIntent.getStringExtra("S3device_q");
        // iMe arrives as a decimal string; a missing or non-numeric extra makes Integer.valueOf
        // throw NumberFormatException.
        g_iME= Integer.valueOf(mIntent.getStringExtra("iMe"));
        // Switch count, default 3; the editor hides the second relay choice below 2 and the third
        // below 3.
        g_sw_count=mIntent.getIntExtra("sw_count", 3);
        g_returnMain=mIntent.getIntExtra("returnMain",0);
        initToolbar();

        coordinatorScheduleUI = findViewById(R.id.coordinatorLayoutActivityTimer);
        TextViewTimesBackground_comment=findViewById(R.id.timesBackground_comment);

        // progressDot is a full-screen, transparent, non-cancelable dialog; its stop button only
        // clears g_loagindDialog, which the running loops notice on their next poll.
        progressDot = new Dialog(BLETimeR.this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot_stop_dark);
        progressDot.setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(progressDot.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(layoutParams);
        progressDot_comment = progressDot.findViewById(R.id.dot_progress_text);
        progressDot_AppCompat = progressDot.findViewById(R.id.dot_progress_stop);
        progressDot_AppCompat.setText(getString(R.string.stoptMsg));
        progressDot_AppCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_loagindDialog=false;
            }
        });

        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);
        list = findViewById(R.id.times_list);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_time);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At ten listed entries a snackbar is shown instead of the editor.
                if (g_ListCount >= 10) {
                    showSnackBarMSG(getString(R.string.CannotAddTime));
                } else {
                    // iNew 1 opens the editor for a new entry; the position -1 is not read in that
                    // branch.
                    showTimeConfigDLG(g_device_name,1, -1);
                }
            }
        });


        // Starts in BLE mode and drops to MQTT only when there is no adapter or it is turned off.
        g_RunBLEMode=1;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //BLE connect
        if (mBluetoothAdapter == null) {
            g_RunBLEMode = 0;
        }else if(!mBluetoothAdapter.isEnabled()) {
            g_RunBLEMode = 0;
        }
        FindBLEDevice=0;
        // In BLE mode the scanning dialog is shown before the feature and permission checks, and
        // either failing check closes the activity with RESULT_CANCELED.
        if(g_RunBLEMode==1) {
            BLEWaitDialog(getString(R.string.deviceScanning));
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_CENTER);
                ReturnToMain(RESULT_CANCELED, "No Bluetooth Features");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ReturnToMain(RESULT_CANCELED, "Location permisssion");
                    return;
                }
            }
            FindBleDevice();//it's BLE, go to scan

        }else{
            Mqtt_Start();
        }//it's Internet
    }
    /**
     * Loads this serial number's record from timeiot: its main_id and its time-zone name timez,
     * which defaults to Asia/Seoul when empty. Single quotes in the serial are doubled before it
     * goes into the query. g_sTimes is not read from the row; it becomes an empty string when it
     * is null or when no row exists, and g_sBackupTimes takes its value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mdbh = new DatabaseHelper(mContext);
        String sSno = (g_sno == null) ? null : g_sno.replace("'", "''");
        String sQuery = "SELECT * FROM timeiot where main_id ='" + sSno + "'";
        g_sTimez = "";
        Cursor cursor = mdbh.selectQuery(sQuery);
        int iColumnCount = cursor.getColumnCount();
        String sColumns = "";
        for (int i = 0; i < iColumnCount; i++) {
            sColumns = sColumns + cursor.getColumnName(iColumnCount - 1) + "\r\n";
        }
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                g_sSNo = cursor.getString(cursor.getColumnIndex("main_id"));
                g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
                if (g_sTimes == null) g_sTimes = "";
                if (g_sTimez == null) g_sTimez = "";
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("main_id", g_sno);
            g_sSNo = g_sno;
            g_sTimes = "";
        }
        cursor.close();
        // ProcessMSG_Connect formats the status timestamp in this zone.
        if (g_sTimez.isEmpty()) g_sTimez = "Asia/Seoul";
        g_sBackupTimes = g_sTimes;
    }
    @Override
    protected void onDestroy() {
        // BLE mode unbinds once the device was found and connectToDevice registered and bound.
        // MQTT mode waits 500 ms on the calling thread, then cancels the sender and disconnects.
        super.onDestroy();
        if(g_RunBLEMode==1) {
            if(FindBLEDevice==1) disconnectSmartSwitch();
        } else {
            try {
                Thread.sleep(500);
                tt.cancel(true);
                if(Mqttconnection!=null && Mqttconnection.isConnected()) Mqtt_Disconnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Only hides progressDot; the progress dialog built by BLEDeviceWaitDialog is left as it is.
     */
    void StopBLEWaitDialog(){
        progressDot.hide();
    }
    /**
     * Shows progressDot with the message, or the connecting text for an empty one, and hides its
     * stop button, so the user cannot cancel this wait.
     */
    void BLEWaitDialog(String msg){
        if(msg=="")
            progressDot_comment.setText(getString(R.string.deviceconnecting));
        else
            progressDot_comment.setText(msg);

        progressDot.show();
        progressDot_AppCompat.setVisibility(View.GONE);
    }
    /**
     * Sets g_loagindDialog, builds the progress view whose bar and text fields BLESmartSwitchTask
     * updates, and shows progressDot with its stop button visible. During an upload the caption
     * and comment switch to the update texts.
     */
    void BLEDeviceWaitDialog(String msg){
        g_loagindDialog=true;
        ScrollView sv = (ScrollView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_progressdialog3, null);
        String progCommnet=getString(R.string.DeviceConnectSmartSwitch);
        String progCaption=getString(R.string.connect);

        if(BleMsgType!=0)
            if(BleMsgType==MSG_SendTimeS){
                progCommnet=getString(R.string.BLEUpdate);
                progCaption=getString(R.string.TitleTimesConfig);
            }

        loadingProgress = (ProgressBar)sv.findViewById(R.id.progressBar2);
        ProgressLoadingProgMsg = (TextView) sv.findViewById(R.id.textViewProgressDialog2Pro);
        ProgressLoadingProgMsg.setText("");
        ProgressLoadingLogMsg = (TextView) sv.findViewById(R.id.textViewProgressDialog2Log);
        ProgressLoadingLogMsg.setText("");
        ProgressLoadingComment = (TextView) sv.findViewById(R.id.textViewProgressDialog3);
        ProgressLoadingComment.setText(progCommnet);
        ProgressLoadingFinish= (TextView) sv.findViewById(R.id.textViewProgressDialog2Finish);
        ProgressLoadingFinish.setText(R.string.ForceFinish);

        AlertDialog.Builder b = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        b.setTitle(progCaption);
        b.setView(sv);
        b.setIcon(R.drawable.ic_memory_gray_24dp);
        b.setCancelable(false);
        loagindDialog = b.create();

        ProgressLoadingFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressLoadingLogMsg.setText(getString(R.string.ForceFinishing));
                g_loagindDialog=false;
            }
        });

        if(msg=="")
            progressDot_comment.setText(getString(R.string.devicesettting));
        else
            progressDot_comment.setText(msg);


        progressDot.show();
        progressDot_AppCompat.setVisibility(View.VISIBLE);

    }
    /**
     * Dismisses the built progress dialog, if any, and hides progressDot; each terminal progress
     * code of BLESmartSwitchTask calls it.
     */
    void StopLoadingMsg(){
        if(loagindDialog!=null) {
            loagindDialog.dismiss();
            loagindDialog = null;
        }
        progressDot.hide();
    }

    /**
     * Animates the bar from its current value to progressTo over 500 ms, slowing towards the end.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }
    /**
     * Background loop of the BLE transport. doInBackground repeats its phase until a branch
     * returns, and every outcome is reported through publishProgress codes handled on the main
     * thread: 99 end of connect phase, 88 link lost, 77 user stop, 500 upload progress, 699 read
     * finished, 588 upload finished, and 1 to 4 log texts.
     */
    private class BLESmartSwitchTask extends AsyncTask<String, Integer, Integer> {
        private int iStep;
        private int iCount;
        private int iSendCount;
        int retryConnectCount =0;
        int WaitGattDiscoverCount=0;
        int WaitReplyData=0;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Connect phase over. With a reply and no error it chains straight into the read phase
            // by setting BleMsgType and starting a new task; an error reply or no reply at all
            // shows a sheet that closes the activity.
            if(values[0]==99) {
                StopLoadingMsg();
                if(g_Replychk) {
                    if(BleMsgError==ERR_Register) {
                        g_BLEMsg = getString(R.string.BLEFactoryStatus);
                        showBottomSheetErrorMsg(
                                getString(R.string.Disconnect),
                                g_BLEMsg,
                                "",
                                true
                        );
                    }else if(BleMsgError==ERR_Hashcode) {
                        g_BLEMsg = getString(R.string.BLEHashError);
                        showBottomSheetErrorMsg(
                                getString(R.string.Disconnect),
                                g_BLEMsg,
                                "",
                                true
                        );
                    }
                    else {
                        BleMsgType = MSG_ReadTimeR;
                        BLEDeviceWaitDialog(getString(R.string.devicechecking));
                        ConnectBLEMode();
                    }
                }
                else{
                    g_BLEMsg = getString(R.string.BLEConnectFail);
                    showBottomSheetErrorMsg(
                            getString(R.string.Disconnect),
                            g_BLEMsg,
                            "",
                            true
                    );
                }
            }else if(values[0]==88){
                StopLoadingMsg();
                g_BLEMsg = getString(R.string.BLEDisconnected);
                showBottomSheetErrorMsg(
                        getString(R.string.Disconnect),
                        g_BLEMsg,
                        "",
                        true
                );
            }else if(values[0]==77){
                // User stop: g_sTimes returns to the copy taken before the edit and the list is
                // redrawn from it; this sheet does not close the activity.
                g_sTimes=g_sBackupTimes;
                StopLoadingMsg();
                g_BLEMsg = getString(R.string.ErrorSettingTitle);
                showBottomSheetErrorMsg(
                        getString(R.string.ForceFinish),
                        g_BLEMsg,
                        "",
                        false
                );
                showList();
            }else if(values[0]==MSG_SendTimeS){
                // Before any entry is sent the value is iStep*10, i.e. 10 at step 1; afterwards it
                // is the share sent, e.g. 2 of 4 entries gives 50.
                int P=iStep*10;
                if(iCount!=0) P=(int)(((float)iCount/(float)iSendCount)*100);
                setProgressAnimate(loadingProgress,P);
                ProgressLoadingProgMsg.setText(String.format("%d%%",P));
                ProgressLoadingLogMsg.setText(String.format("%s(%d)",getString(R.string.BLEProcess),WaitReplyData));
            }else if(values[0]==MSG_ReadTimeR){
                StopLoadingMsg();
                showList();
            }else if(values[0]==588) {
                StopLoadingMsg();
                if(g_Replychk){
                    // Success is reported only when the stored reply, split on '=', has 888 as its
                    // second field and 99 as its third; any other reply just closes the dialog.
                    String s2[] = g_BLEMsg.split("=");
                    if( s2.length>2) if(s2[1].equals(String.format("%d",MSG_GetStatus))) if(s2[2].equals("99")) {
                        showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                        ContentValues cv = new ContentValues();
                        cv.put("rtime", g_sTimes);
                        showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                        String whereClause = "main_id = '" + g_sSNo + "'";
                        showList();
                    }
                }
            }
            else if(values[0]==1){
                int P=iStep;
                setProgressAnimate(loadingProgress,P);
                ProgressLoadingProgMsg.setText(String.format("%d%%",P));
                ProgressLoadingLogMsg.setText(String.format("Retry Connect %d",retryConnectCount));
            }else if(values[0]==2){
                int P=iStep;
                setProgressAnimate(loadingProgress,P);
                ProgressLoadingProgMsg.setText(String.format("%d%%",P));
                ProgressLoadingLogMsg.setText(String.format("Wait discover %d",WaitGattDiscoverCount));
            }else if(values[0]==3){
                ProgressLoadingLogMsg.setText(String.format("Wait Data %d",WaitReplyData));
            }else if(values[0]==4){
                ProgressLoadingLogMsg.setText(String.format("Start Connect %d",retryConnectCount));
            }
        }
        /**
         * Runs the phase chosen by BleMsgType. The upload and read phases first check the link and
         * the stop flag, so a lost connection or a user stop ends them within one polling
         * interval.
         */
        @Override
        protected Integer doInBackground(String... params) {
            iStep=1;
            iSendCount=0; iCount=0;
            Boolean Sendfinish=false;
            while(true){
                if(BleMsgType==MSG_SendTimeS){
                    if(mConnected==false){
                        publishProgress(88);
                        return(null);
                    }
                    if(g_loagindDialog==false){//user stop
                        iStep=99;
                        publishProgress(77);
                        SystemClock.sleep(Utils.BLE_DELAY);
                        return(null);
                    }
                    // Step 1 resets the counters and splits the current g_sTimes, so an upload
                    // always sends the whole list rather than only the changed entry.
                    if(iStep==1){
                        WaitReplyData=0;
                        g_Replychk =false;
                        Sendfinish=false;
                        arraySTime = g_sTimes.split(",");
                        iSendCount=arraySTime.length;
                        iCount=0;
                        publishProgress(MSG_SendTimeS);
                        iStep++;
                    }
                    if(iStep==2){
                        //All Send Data Send
                        for(int i=0;i<iSendCount;i++){
                            if(iCount<= iSendCount){
                                if(Sendfinish==false) {
                                    // Each entry goes out as 600, a two-digit index, a two-digit
                                    // length and the entry text, 300 ms apart; entry 0
                                    // "0/511/0:00:10/1439:00:50" (24 characters) becomes "6000024"
                                    // followed by the entry.
                                    String sReq = String.format("%d%02d%02d%s", MSG_SendTimeR, iCount, arraySTime[iCount].length(), arraySTime[iCount]);
                                    SendLE(sReq, 0);
                                    SystemClock.sleep(300);
                                    iCount++;
                                    WaitReplyData++;
                                    publishProgress(MSG_SendTimeS);
                                }
                            }
                        }
                        //대기 상태로 넘긴다
                        String sReq = String.format("%d%02d%02d", MSG_SendTimeR, 99, 0);

                        // The closing frame uses index 99 and length 0, giving "6009900".
                        SendLE(sReq, 0);
                        // Waits until BLE_parse_data next sets g_Replychk, which a 600= reply
                        // does, as do 001= and 999= replies; the stop button ends the wait with
                        // code 77.
                        while(g_Replychk ==false){
                            if(g_loagindDialog==false) {
                                iStep=99;
                                publishProgress(77);
                                SystemClock.sleep(Utils.BLE_DELAY);
                                return(null);
                            }
                            SystemClock.sleep(Utils.BLE_DELAY);
                        }
                        publishProgress(588);
                        return(null);
                    }
                }else if(BleMsgType==MSG_ReadTimeR){
                    if(mConnected==false){
                        publishProgress(88);
                        return(null);
                    }
                    if(g_loagindDialog==false){//user stop
                        iStep=99;
                        publishProgress(77);
                        SystemClock.sleep(Utils.BLE_DELAY);
                        return(null);
                    }
                    if(iStep==1){
                        WaitReplyData=0;
                        g_Replychk =false;
                        Sendfinish=false;
                        // The read phase splits g_sTimes only for the progress display;
                        // BLE_parse_data rebuilds g_sTimes from the replies.
                        arraySTime = g_sTimes.split(",");
                        iSendCount=arraySTime.length;
                        iCount=0;
                        publishProgress(MSG_SendTimeS);
                        iStep++;
                    }
                    if(iStep==2) {
                        //All Send Data Send
                        String sReq = String.format("%d%d%d%d", MSG_ReadTimeR, 9, 9, 0);

                        // The request is 699 followed by 9, 9 and 0, i.e. "699990"; BLE_parse_data
                        // then asks for each entry in turn as replies arrive.
                        SendLE(sReq, 0);
                        SystemClock.sleep(300);

                        //대기상태로 넘어간다.
                        while (g_loagindDialog) {
                            // Ends when BLE_parse_data has collected every entry, or the device
                            // reported none, or the user presses stop; in each case the list is
                            // redrawn from g_sTimes.
                            SystemClock.sleep(Utils.BLE_DELAY);
                        }
                        iStep = 99;
                        publishProgress(MSG_ReadTimeR);
                        SystemClock.sleep(Utils.BLE_DELAY);
                        return(null);
                    }
                }
                else if(BleMsgType==MSG_Connect){
                    if(ProcessMSG_Connect()==false) {
                        publishProgress(99);
                        return(null);
                    }

                }

            }
        }
        /**
         * One polling round of the connect phase, driven by the flags the receiver sets: it counts
         * connection and discovery waits, sends the status request once services are discovered,
         * re-sends it after every 50 unanswered rounds, and sleeps BLE_DELAY. It returns false
         * when g_loagindDialog is cleared, either by the stop button or by BLE_parse_data on a
         * 001= or 999= reply, so false is also the normal exit; progress code 99 tells the cases
         * apart by g_Replychk.
         */
        boolean ProcessMSG_Connect(){
            if(mConnected==false && mGattDiscovered==false){
                publishProgress(4);
                retryConnectCount++;
            }
            //연결시도,
            if(mConnected==true && mGattDiscovered==false){
                iStep=30;
                publishProgress(2);
                WaitGattDiscoverCount++;
            }
            //연결되면, 
            if(mConnected==true && mGattDiscovered==true && mGattDataReady ==true){
                publishProgress(3);
                WaitReplyData++;
                // The counter starts at 0, so rounds 50, 100, 150 and so on clear the flag, and
                // the next round sends the request again.
                if(WaitReplyData%50==0) mGattDataReady =false; //답신이 오지 않으면 다시 전송
            }
            //설정 데이터 전송 
            if(mConnected==true && mGattDiscovered==true && mGattDataReady ==false){
                iStep=70;
                publishProgress(1);
                // The request is 888 followed by the current time as yyyy-MM-dd HH:mm:ss in
                // g_sTimez, plus a trailing 1 when iMe is 1.
                long unixTime = System.currentTimeMillis();
                Date dateGmt = new Date(unixTime);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone cal2 = TimeZone.getTimeZone(g_sTimez);
                format.setTimeZone(cal2);
                String dateFormz = format.format(dateGmt);
                if(g_iME==1) {
                    SendLE(String.format("%d" + dateFormz + "1", MSG_GetStatus), 0);
                }
                else{
                    SendLE(String.format("%d" + dateFormz, MSG_GetStatus), 0);
                }
                mGattDataReady = true;
            }
            SystemClock.sleep(Utils.BLE_DELAY);
            if(g_loagindDialog==false) {
                iStep=80;
                publishProgress(1);
                SystemClock.sleep(Utils.BLE_DELAY);
                return(false);
            }
            return(true);
        }
    }


    /**
     * Interprets one reply, from a BLE notification or an MQTT message, after dropping its first
     * ten characters and splitting the rest on '='. Three fields with 999= report an error; five
     * or more carry a 001= acknowledgement or a 699= read reply; four or more with 600=
     * acknowledge an upload step. It runs on the main thread and changes the flags the waiting
     * loops poll.
     */
    private void BLE_parse_data(String sReciv){

        // A reply shorter than ten characters makes substring throw
        // StringIndexOutOfBoundsException.
        String s2[] = sReciv.substring(10).split("=");
        if(s2.length==3) {
            if (sReciv.contains("999=")) { //900번대 오류메시지
                g_Replychk = true;
                g_loagindDialog=false;
                // Field 1 containing 000 sets ERR_Register and 001 sets ERR_Hashcode; any other
                // value leaves BleMsgError as it was, and progress code 99 then continues to the
                // read.
                if(s2[1].contains("000")) { //미등록기기 
                    BleMsgError=ERR_Register;
                }else if(s2[1].contains("001")) {
                    BleMsgError=ERR_Hashcode;
                }
            }
        }

        if (s2.length > 4){
            if (sReciv.contains("001=")) {
                g_Replychk = true;
                g_loagindDialog = false;
            }
            if (sReciv.contains("699="))
            {
                // Field 1 of 99 is the header, and field 2 is the number of stored entries. Zero
                // ends the read at once with an empty g_sTimes; otherwise g_sTimes is cleared and
                // the first entry is requested as "69901".
                if (s2[1].contains("99")){
                    //처음 99이면 끝..
                    if(BleMsgType==MSG_ReadTimeR) {
                        //If read data before get, sending at first get
                        try {
                            g_sTimes = "";
                            g_Total = Integer.parseInt(s2[2].trim());
                            if (g_Total==0){
                                g_loagindDialog = false;
                                g_Replychk = true;
                                if(g_RunBLEMode==0){
                                    progressDot_comment.setText(g_sReadPer + "(OK)");
                                    Log.d(TAG,"###########-1:"+sReciv);
                                    StopBLEWaitDialog();
                                    showList();
                                }
                                return;

                            }else{
                                g_Current=1;
                                if(g_RunBLEMode==0) progressDot_comment.setText(g_sReadPer +"(5%)");
                                String sReq = String.format("699%02d",g_Current);
                                boolean bRet = SendLE(sReq, 0);
                                SystemClock.sleep(300);
                            }
                        } catch (NumberFormatException e) {
                            // p is not an integer!
                        }
                    }


                }else{
                    // Each entry reply carries its index in field 1 and its text in field 2, and
                    // entries are joined with commas. When the index equals the announced total
                    // the read completes; otherwise the next index is requested. With a total of
                    // 4, reply 1 appends entry 1, shows 25% in MQTT mode and sends "69902".
                    if(BleMsgType==MSG_ReadTimeR) { //내부 동작중 처리
                        try {
                            g_Current = Integer.parseInt(s2[1].trim());
                            g_sTimes = g_sTimes + s2[2].trim();
                            if(g_Current == g_Total) {

                                g_loagindDialog = false;
                                g_Replychk = true;
                                if(g_RunBLEMode==0) {
                                    progressDot_comment.setText(g_sReadPer + "(OK)");
                                    Log.d(TAG, "###########-1:" + sReciv);
                                    StopBLEWaitDialog();
                                    showList();
                                    // While MSG_DisConnect is set, SendLE reports non-topic-1
                                    // messages as sent without queuing them, and the MQTT sender
                                    // ignores reply timeouts. It is set only in MQTT mode after the
                                    // last entry.
                                    BleMsgType=MSG_DisConnect;
                                }
                            }else{
                                double P=(double)g_Current/(double)g_Total*100;
                                g_sTimes = g_sTimes + ",";
                                g_Current++;
                                String sReq = String.format("699%02d",g_Current);
                                if(g_RunBLEMode==0)    progressDot_comment.setText(g_sReadPer+String.format("(%d%%)",(int)P));
                                boolean bRet = SendLE(sReq, 0);
                                SystemClock.sleep(300);
                            }
                        } catch (NumberFormatException e) {
                            // p is not an integer!
                        }
                    }


                }
            }
        }

        if (s2.length > 3) {

            if (sReciv.contains("600=")) {

                // In MQTT mode these replies pace the upload: each acknowledgement advances
                // g_Current and sends the next entry, and after the last one the closing frame
                // "6009900". With 4 entries the first reply shows 1/4*100-5 = 20% and sends entry
                // 1; the fourth shows 95% and sends the closing frame.
                if(g_RunBLEMode==0){
                    if(BleMsgType==MSG_SendTimeS) {
                        Log.d(TAG, "Write Send ###########-2:" + sReciv + ":" + s2[2]);
                        g_Current++;
                        double P = (double)g_Current / (double)arraySTime.length * 100 - 5;
                        progressDot_comment.setText(g_sReadPer + String.format("(%d%%)", (int) P));

                        if (g_Current < arraySTime.length) {
                            String sReq = String.format("600%02d%02d%s", g_Current, arraySTime[g_Current].length(), arraySTime[g_Current]);
                            Log.d(TAG, "Write Send ###########-3:" + sReq);
                            boolean bRet = SendLE(sReq, 0);
                        }
                        if (g_Current == arraySTime.length) {
                            String sReq = String.format("600%02d%02d", 99, 0);
                            boolean bRet = SendLE(sReq, 0);
                        }

                        // Field 2 containing 99 marks the reply to the closing frame, which hides
                        // the progress dialog.
                        if (s2[2].contains("99")) {
                            StopBLEWaitDialog();
                        }


                    }
                }
                // Both transports keep the raw reply; in BLE mode the upload loop of
                // BLESmartSwitchTask waits for this flag and progress code 588 splits the stored
                // reply.
                g_BLEMsg=sReciv;
                g_Replychk =true;
            }
        }
    }

    void showRetMSG(String msg)
    {
        Utils.uShowRetMSG(mContext, msg);
    }

    /**
     * Sender for MQTT mode: it takes one queued request at a time, sends it with sendTask and, on
     * a reply, hands it to BLE_parse_data through progress code 99 on the main thread. A failed
     * send or a missing reply ends the task with code 90 or 92, each showing a sheet that closes
     * the activity.
     */
    private class MQTTSendSocketTask  extends AsyncTask<String, Integer, Integer> {
        int wait_ble=20000;
        private String returnMSG;
        private int iStatusChk;
        QItem Qmsg;
        private String ErrMSG,LMsg,sMSG;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // LMsg is ERROR until a send succeeds and OK from then on; OK makes the stored reply
            // go to BLE_parse_data, ERROR shows the ping-failure toast after a 300 ms pause.
            if(progress[0] == 99) {
                if(LMsg.indexOf("ERROR")>=0) {
                    SystemClock.sleep(300);
                    showToastMSG(getString(R.string.SetInfoSPlugPingFail), Toast.LENGTH_SHORT,TPOS_BOTTOM);
                }

                if(LMsg.indexOf("OK")>=0) { //message Recev ok
                    BLE_parse_data(returnMSG);
                }

            }else if(progress[0]==1){ //로딩다이로그 출력
                BLEWaitDialog("");
            }else if(progress[0]==2){ //로딩다이로그 종료
                StopBLEWaitDialog();
            }
            else if(progress[0]==90){ //Send Fail
                StopBLEWaitDialog();
                g_BLEMsg = getString(R.string.SocketError3);
                showBottomSheetErrorMsg(
                        getString(R.string.Disconnect),
                        g_BLEMsg,
                        "",
                        true
                );
            }else if(progress[0]==92){ //Recev Fail
                StopBLEWaitDialog();
                g_BLEMsg = getString(R.string.SAP3DeviceNoRply);
                showBottomSheetErrorMsg(
                        getString(R.string.Disconnect),
                        g_BLEMsg,
                        "",
                        true
                );
            }
        }
        /**
         * Runs until cancelled or until a send ends with -1 or with -3 outside MSG_DisConnect;
         * each successful send publishes 99 so its reply is parsed before the next request is
         * taken.
         */
        @Override
        protected Integer doInBackground(String... params) {
            //일단 에러 처리 한다.
            LMsg="ERROR";
            ErrMSG = getString(R.string.ErrorSend);
            sMSG = params[0];

            // iSendR starts at 99, which is what the task returns if it is cancelled before any
            // send.
            int iSendR=99;
            while (true) {
                try
                {
                    while (!isCancelled()) {
                        // Polls every 500 ms instead of blocking on take, so the loop re-checks
                        // isCancelled between requests.
                        if(SendQ.isEmpty()==false) {
                            Qmsg = SendQ.take();
                            if(Qmsg.sType==0) iSendR=sendTask(Qmsg.Msg);

                            //에러메시지 출력
                            if(iSendR == -2) {
                                ErrMSG = getString(R.string.Check_Internet);
                                break;
                            }
                            //could't send data to IoT Server
                            if(iSendR == -1) {
                                ErrMSG = getString(R.string.Check_Internet);
                                publishProgress(90);
                                break;
                            }
                            //noreplay
                            if(iSendR == -3) {
                                // After a complete read (BleMsgType MSG_DisConnect), a missing
                                // reply is ignored and the loop goes on.
                                if(BleMsgType!=MSG_DisConnect) { //only ordinary case return error
                                    ErrMSG = getString(R.string.Check_Internet);
                                    publishProgress(92);
                                    break;
                                }else {
                                    continue;
                                }
                            }
                            //retun with status code
                            if(iSendR == 1) {
                                LMsg="OK";
                                publishProgress(99);
                            }
                        }
                        Thread.sleep(500);
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt, such as the one from cancel(true) in onDestroy, is caught here;
                    // the outer loop resumes and the inner one stops once the task is cancelled.
                    e.printStackTrace();
                    continue;
                }
                // Reached after a break or once cancelled. It publishes 99 once more and the task
                // ends, after which nothing takes from SendQ.
                publishProgress(99);
                return iSendR;
            }
        }

        /**
         * Sends one request and waits for its reply, returning 1 with returnMSG set, -1 when
         * reconnecting fails, or -3 on an exception while sending or when no reply arrives within
         * five receive attempts of 5 s each. A request whose hash-prefixed text has 9090 in its
         * first four characters counts as answered at once, with a fixed returnMSG and no waiting.
         */
        private int sendTask(String sMSG) {
            int iStatus = -3;
            try {

                // The connection is made here on demand, on the task's thread rather than the main
                // thread.
                if (Mqttconnection.isConnected() == false) {
                    //메시지 전송하에 재 접속 시도
                    if (Mqtt_Connect() == 0) {
                        return (-1);
                    }
                }
                sDestination = sDestination.trim();
                //Destination
                String mac1 = mDeviceAddress.toLowerCase().replace(":", "");
                //Source
                String mac = StringUtils.rightPad(BLETimeR.this.mac, 30).substring(0,30) ;

                sMSG=HASHCODE+sMSG;
                int isByteLength = sMSG.length();
                // The frame is 100, HASHCODE, the device address in lower case without colons, the
                // local id padded or cut to 30 characters, the length of the hash-prefixed request
                // right-aligned in three columns, and that request; a 14-character prefixed
                // request adds " 14". The length counts characters, not bytes.
                sMessage = "100" + HASHCODE + mac1 + mac + String.format("%3d", isByteLength) + sMSG;

                boolean isSettingCmd = (sMSG.substring(0, 4).contains("9090")) ? false : true;

                //set subscriberwaiting
                Topic[] topics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};
                // The reply is expected on a topic named by the padded local id; subscribing
                // before publishing means a quick reply is not missed.
                Mqttconnection.subscribe(topics);

                // Published at most once and not retained, so the device must be listening when
                // the frame arrives.
                Mqttconnection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);

                if(isSettingCmd==false){
                    returnMSG = "12345678909090";
                    return(1);
                }

            }catch (Exception e) {
                e.printStackTrace();
                return -3;
            }

            //noreplay
            int i = 1;
            // Receive loop: i counts attempts from 1, so failures 1 to 4 retry and the fifth stops
            // with -3, about 25 s in all. Once BleMsgType is MSG_DisConnect, the first failure
            // returns -3 at once, and the caller skips it.
            byte[] payload;
            while(true) {
                try {
                    Message message = Mqttconnection.receive(5000, TimeUnit.MILLISECONDS);
                    payload = message.getPayload();
                    String sP = new String(payload);
                    //Subscribe 바로처리 한다.
                    message.ack();
                    // The reply is acknowledged and its topic dropped before the payload is handed
                    // back, so each request subscribes afresh.
                    Mqttconnection.unsubscribe(new String[]{StringUtils.rightPad(mac, 30).substring(0,30)});
                    returnMSG=sP;
                    iStatus=1;
                    break;
                }catch (Exception e) {
                    e.printStackTrace();
                    if(BleMsgType==MSG_DisConnect) return -3;
                    Log.d(TAG,"########### Send Mqtt Read Time Out");
                    if(i++ < 5) continue;
                    iStatus = -3;
                    break;
                }
            }
            return (iStatus);
        }
    }

    /**
     * Switches to MQTT: creates the one-slot queue and the unconnected client, queues the read
     * request, then starts the sender task on the thread pool. It does nothing while still in BLE
     * mode, which is why stopScan clears g_RunBLEMode before calling it.
     */
    void Mqtt_Start(){
        if(g_RunBLEMode==1) return;
        showToastMSG(getString(R.string.dlgInternetMode), Toast.LENGTH_SHORT,TPOS_BOTTOM);
        SendQ = new ArrayBlockingQueue<QItem>(1);
        Mqtt_Init();
        // Not connected here: connect() blocks for up to five attempts, so sendTask connects
        // before the first send, off the UI thread.
        // Queued before the sender task exists. The empty queue accepts it without blocking, and
        // the task picks it up on its first pass.
        Mqtt_ReadTimeR();
        tt = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        } else {
            tt.execute("1");
        }
    }
    /**
     * Starts a read over MQTT: sets BleMsgType so BLE_parse_data treats 699= replies as a read,
     * shows the non-cancelable wait dialog with the read caption and queues "699990".
     */
    public void Mqtt_ReadTimeR(){
        StopBLEWaitDialog();
        g_sReadPer=String.format("%s",getString(R.string.dlgeditDeviceTimeR)+" "+getString(R.string.BLEGetData));
        BleMsgType=MSG_ReadTimeR;
        BLEWaitDialog(g_sReadPer);
        progressDot_comment.setText(g_sReadPer +"(Connect)");
        String  sReq = String.format("%d%d%d%d",MSG_ReadTimeR,9,9,0);
        SendLE(sReq,0);

    }
    /**
     * Returns 1 when connect() completes without throwing, even if the client then reports not
     * connected, and 0 on an exception; sendTask treats 0 as a failed send.
     */
    private int Mqtt_Connect(){
        try {
            //connect the MQTT server
            Mqttconnection.connect();
            if(Mqttconnection.isConnected() ==true) {
                Log.d(TAG, "Mqtt Connect");
            }
            else {
                Log.d(TAG, "Mqtt Not Connect");
            }
            return(1);

        } catch (Exception e) {
            e.printStackTrace();
            return(0);
        }

    }
    /**
     * Fills the broker settings from Utils, uses the local id plus Utils.getTime() as client id,
     * sets user name and password only when they are non-empty, allows up to five connect attempts
     * and creates the blocking connection without connecting it.
     */
    public void Mqtt_Init(){
        mac= Utils.strMAC;
        sAddress=Utils.g_sw1mqttip;
        sUserName=Utils.g_sw1mqttuid;
        sPassword=Utils.g_sw1mqttupw;
        sDestination = g_s3device_q;
        mqtt = new MQTT();
        mqtt.setClientId(mac+Utils.getTime());
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }

        if (sUserName != null && ! sUserName.equals("")) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if (sPassword != null && ! sPassword.equals("")) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }
        // 연결 시도 횟수 지정
        mqtt.setConnectAttemptsMax(5);
        Mqttconnection = mqtt.blockingConnection();
    }

    /**
     * Disconnects only while connected and drops the client object; any exception is only logged.
     */
    private void Mqtt_Disconnect() {
        try {
            if(Mqttconnection.isConnected()==true)
                Mqttconnection.disconnect();
            mqtt=null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }
    /**
     * A cancelled Bluetooth-enable request closes the activity; any other result redraws the list
     * from g_sTimes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            ReturnToMain(RESULT_CANCELED, "No Bluetooth");
            return;
        }
        showList();
    }
    /**
     * Shows the device name in the toolbar with an up arrow, which onOptionsItemSelected handles
     * like back.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }
    /**
     * Sets the result with the message, device name and serial, then finishes; the overridden
     * finish may also start BLEMainActivity3.
     */
    private void ReturnToMain(int iCode, String sMsg){
        Intent intent = new Intent();
        intent.putExtra("result", sMsg);
        intent.putExtra("device_name",g_device_name);
        intent.putExtra("serial",g_sno);
        setResult(iCode, intent);
        finish();
    }
    /**
     * Back and the up arrow both return RESULT_OK with "Canceled".
     */
    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK, "Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(RESULT_OK, "Canceled");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Every close passes through here. When returnMain is 0 it disconnects the GATT link in BLE
     * mode and starts BLEMainActivity3 with the same device extras, so the caller's screen is
     * opened again.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        if(g_returnMain==0) {
            if(g_RunBLEMode==1 && mBluetoothLeService!=null) mBluetoothLeService.disconnect();
            g_i = new Intent(mContext, BLEMainActivity3.class); //Main activity로 넘어가는 방법.
            g_i.putExtra("sno", g_sno);
            g_i.putExtra("device_blemac", mDeviceAddress);
            g_i.putExtra("device_ble_hashkey", HASHCODE);

            g_i.putExtra("device_name", g_device_name);
            g_i.putExtra("S3device_q", g_s3device_q);
            g_i.putExtra("iMe", g_iME);
            g_i.putExtra("iLocal", g_local);
            g_i.putExtra("sw_count",g_sw_count);
            startActivity(g_i);
        }
    }


    void showSnackBarMSG(String sMsg){
        Utils.uShowSnackBarMSG(coordinatorScheduleUI, sMsg, 3000,true);
    }
    //Toast 유틸리티 함수
    private void showToastMSG(String sMsg, int iDuration, int Location){
        // The toast uses a custom card layout; top and bottom positions are offset by 60 pixels
        // from the edge.
        View layout = getLayoutInflater().inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.custom_toast_layout_id));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(Color.WHITE);
        text.setText(sMsg);

        CardView lyt_card = (CardView) layout.findViewById(R.id.lyt_card);
        lyt_card.setCardBackgroundColor(getResources().getColor(R.color.overlay_dark_50));


        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(iDuration);
        if(Location==TPOS_TOP)  toast.setGravity(Gravity.TOP, 0, 60);
        else if(Location==TPOS_CENTER)  toast.setGravity(Gravity.CENTER, 0, 0);
        else if(Location==TPOS_BOTTOM)  toast.setGravity(Gravity.BOTTOM, 0, -60);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Shows a one-off error sheet; both buttons dismiss it and, when isFinsh is true, return
     * RESULT_CANCELED with "Error" to the caller. The dismiss listener clears mBtSheetFloatFail.
     */
    public void showBottomSheetErrorMsg(String sTitle, String sMessage, String sMessage2, boolean isFinsh){
        // Collapses the page's expanded bottom sheet before the dialog appears.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        Boolean chkFinish=isFinsh;
        View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(sTitle);
        ((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
        if(sMessage!="")
            ((TextView) view.findViewById(R.id.description)).setText(sMessage);
        if(sMessage2=="")
            ((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.description2)).setText(sMessage2);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatFail.dismiss();
                if(chkFinish==true) ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatFail.dismiss();
                if(chkFinish==true) ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatFail = null;
            }
        });
    }

    /**
     * Confirmation sheet for deleting entry iPos; confirming deletes it and redraws the list at
     * once, before the device has answered. A non-empty sMessage3 replaces the text set from
     * sMessage2.
     */
    public void showBottomSheetDeleteDevice(String sMessage1, String sMessage2, String sMessage3, int iPos){

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_common, null);
        if(sMessage1!="")
            ((TextView) view.findViewById(R.id.currentDevice)).setText(sMessage1);
        if(sMessage2!="")
            ((TextView) view.findViewById(R.id.description)).setText(sMessage2);
        if(sMessage3!="")
            ((TextView) view.findViewById(R.id.description)).setText(sMessage3);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatDelete.dismiss();
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatDelete.dismiss();
                DeleteTimeS(iPos );
                showList();

            }
        });
        mBtSheetFloatDelete = new BottomSheetDialog(this);
        mBtSheetFloatDelete.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatDelete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatDelete.show();
        mBtSheetFloatDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatDelete = null;
            }
        });
    }
    /**
     * Rebuilds g_sTimes from timesList without position iPos, keeping a backup, then uploads the
     * whole list: in BLE mode through BLESmartSwitchTask, in MQTT mode by sending entry 0 and
     * letting BLE_parse_data send the rest. Deleting the only entry leaves an empty string, which
     * goes out as "6000000" followed by the closing frame.
     */
    void DeleteTimeS(int iPos) {
        TimeListItem item = new TimeListItem();
        g_sBackupTimes=g_sTimes;
        g_sTimes="";
        int iUse=0;

        for ( int i=0;i<timesList.size();i++){
            if(i!=iPos) {
                item = timesList.get(i);
                String sTime;
                // iUse counts entries already written, so the first kept entry has no leading
                // comma even when iPos is 0.
                if(iUse==0) sTime = String.format("%d/%d/%s:%s/%s:%s", item.getSM(), item.getWeek(), item.getsSart_h(), item.getsSart_time(), item.getsClose_h(), item.getsClose_time());
                else sTime =String.format(",%d/%d/%s:%s/%s:%s", item.getSM(), item.getWeek(), item.getsSart_h(), item.getsSart_time(), item.getsClose_h(), item.getsClose_time());

                g_sTimes = g_sTimes.trim() + sTime;
                iUse++;
            }
        }
        if(g_sTimes.length()>2)
            if(g_sTimes.substring(0,1)==",")
                g_sTimes=g_sTimes.substring(1);

        Log.d(TAG,"****DeleteTimeS="+String.format("%d, pos:%d",g_RunBLEMode,iPos)+"******+"+g_sTimes);
        if(g_RunBLEMode==1){
            BleMsgType = MSG_SendTimeS;
            BLEDeviceWaitDialog(getString(R.string.devicesettting));
            ConnectBLEMode();
        }else {
            BleMsgType=MSG_SendTimeS;
            arraySTime = g_sTimes.split(",");
            g_Current = 0;
            g_sReadPer = String.format("%s", getString(R.string.dlgeditDeviceTimeR) + " " + getString(R.string.setDelete));
            BLEWaitDialog(getString(R.string.devicesettting));
            String sTime = String.format("600%02d%02d%s", 0, arraySTime[0].length(), arraySTime[0]);
            SendLE(sTime, 0);
        }
    }
    private void Update_StartTime() {
        //db 업데이트
        ContentValues cv = new ContentValues();
        cv.put("rtime", g_sTimes);
        String whereClause = "main_id = " + g_sSNo;
        mdbh.db.update("timeiot",cv,whereClause,null);
    }
    /**
     * Checks each weekday box from its bit; the boxes' listeners write the same values back.
     */
    private void Check_WEEK(){
        btnSun.setChecked((iw0==0)?false:true);
        btnMon.setChecked((iw1==0)?false:true);
        btnTue.setChecked((iw2==0)?false:true);
        btnWed.setChecked((iw3==0)?false:true);
        btnThu.setChecked((iw4==0)?false:true);
        btnFri.setChecked((iw5==0)?false:true);
        btnSat.setChecked((iw6==0)?false:true);
    }
    /**
     * Sets all three radio buttons explicitly so exactly one is checked; any value other than 0 or
     * 1 selects the third.
     */
    private void Check_SM(){
        if(iSwitchRelay==0){
            RadioBRelay1.setChecked(true);
            RadioBRelay2.setChecked(false);
            RadioBRelay3.setChecked(false);
        }else if(iSwitchRelay==1){
            RadioBRelay1.setChecked(false);
            RadioBRelay2.setChecked(true);
            RadioBRelay3.setChecked(false);
        }else{
            RadioBRelay1.setChecked(false);
            RadioBRelay2.setChecked(false);
            RadioBRelay3.setChecked(true);
        }
    }
    /**
     * Syncs the operating-window switch, its label and the visibility of the window rows with
     * iOptimeToggle.
     */
    private void Check_Toggle() {
        if(iOptimeToggle==1) {
            toggleOptime.setChecked(true);
            textViewOpTimeUse.setText(getString(R.string.Use));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
            LYOperatingTimeSetting.setVisibility(View.VISIBLE);
        }else {
            toggleOptime.setChecked(false);
            textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
            LYOperatingTimeSetting.setVisibility(View.GONE);
        }
    }
    /**
     * Moves both seek bars to match the start and close texts using the inverse of the
     * bar-to-minutes mapping in showTimeConfigDLG: 00:10 is position (10/5)*3 = 6, 01:30 is
     * 36+30/5 = 42, 05:00 is 60+120/10 = 72, 10:00 is 96+60/30 = 98. Times between steps round
     * down, and when the position changes the bar's listener rewrites the text to the step value,
     * so 00:07 becomes position 3 and shows 00:05.
     */
    private void Check_SeekBar(){
        int iDev;
        String str = TextViewStartTime.getText().toString();
        String[] arrSeq = str.split(":");
        // The text must be HH:MM; anything else makes parseInt or the index throw.
        int iST=Integer.parseInt(arrSeq[0])*60+Integer.parseInt(arrSeq[1]);
        // minutes -> seekbar position
        if(iST<60) iDev=(iST/5)*3;
        else if(iST<180) iDev=36+(iST-60)/5;
        else if(iST<540) iDev=60+(iST-180)/10;
        else iDev=96 + (iST-540)/30 ;

        timeRpSeekOpen.setProgress(iDev);

        str = TextViewCloseTime.getText().toString();
        arrSeq = str.split(":");
        iST=Integer.parseInt(arrSeq[0])*60+Integer.parseInt(arrSeq[1]);
        if(iST<60) iDev=(iST/5)*3;
        else if(iST<180) iDev=36+(iST-60)/5;
        else if(iST<540) iDev=60+(iST-180)/10 ;
        else iDev=96+(iST-540)/30 ;
        timeRpSeekClose.setProgress(iDev);
    }
    /**
     * Defaults for a new entry: every weekday set (mask 127), first relay, start and close flags
     * on and no operating window.
     */
    private void IninData(){
        iw0 = W0; iw1 =W1; iw2=W2;
        iw3=W3; iw4=W4; iw5=W5; iw6=W6;
        iStartClose = 0; iSwitchRelay =0;
        iStartToggle=1; iCloseToggle=1;
        iOptimeToggle = 0;
    }
    /**
     * Opens a 24-hour picker titled by FindPos and, on OK, writes the choice into tvV as HH:MM and
     * re-syncs the seek bars. When the picked time in minutes is below minMinute, the minute part
     * is replaced by minMinute: with 1, 00:00 becomes 00:01; the window fields pass 0, so they
     * accept any time.
     */
    private void AlertDialogTimePicker(int FindPos, int setHoursF, int setMinuteF, TextView tvV, int minMinute) {
        ScrollView sv = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.dlg_timepickerdialog, null);
        setHours = setHoursF;
        setMinute = setMinuteF;

        TimePicker tpBegin = (TimePicker) sv.findViewById(R.id.timePickerDialog);
        tpBegin.setIs24HourView(true);
        tpBegin.setCurrentHour(setHoursF);
        tpBegin.setCurrentMinute(setMinuteF);
        tpBegin.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker v, int h, int m) {
                setHours = h;
                setMinute = m;
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        b.setView(sv);

        switch (FindPos) {
            case 0: {
                b.setTitle(getString(R.string.StartTimeRepeat));
                b.setIcon(R.drawable.ic_alarm_on_black_t30_24dp);
                break;
            }
            case 1: {
                b.setTitle(getString(R.string.CloseTimeRepeate));
                b.setIcon(R.drawable.ic_alarm_off_black_t30_24dp);
                break;
            }
            case 2: {
                b.setTitle(getString(R.string.StartTimeConfig2));
                b.setIcon(R.drawable.ic_alarm_start_black_t30_24dp);
                break;
            }
            case 3: {
                b.setTitle(getString(R.string.CloseTimeConfig2));
                b.setIcon(R.drawable.ic_alarm_end_black_t30_24dp);
                break;
            }
        }


        b.setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                int min = tpBegin.getCurrentHour() * 60 + tpBegin.getCurrentMinute();
                int minMinut=tpBegin.getCurrentMinute();
                if(min<minMinute) minMinut=minMinute;
                tvV.setText(String.format("%02d:%02d",tpBegin.getCurrentHour(), minMinut));
                Check_SeekBar();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        b.create().show();
    }
    /**
     * Builds the entry editor each time it opens, rebinding the shared view fields to the new
     * layout. iNew 1 starts from defaults and adds on OK; otherwise it loads timesList entry iPos,
     * offers a delete button, and replaces the entry on OK. An OK that returns -1, meaning the
     * window end is not after its start, shows a snackbar.
     */
    private void showTimeConfigDLG(String sNane, int iNew, int iPos) {

        ScrollView sv = (ScrollView) ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bledlg_timerconfig, null);
        TimePicker tpBegin = (TimePicker) sv.findViewById(R.id.timePickerConfig);
        tpBegin.setIs24HourView(true);
        TextViewStart =(TextView)sv.findViewById(R.id.TextViewStart);

        TextViewStart.setText(getString(R.string.StartTimeRepeat)); // 시작시간
        TextViewStartTime =(TextView)sv.findViewById(R.id.textViewStartTime);// 시작시간

        TextViewClose =(TextView)sv.findViewById(R.id.TextViewClose);
        TextViewClose.setText(getString(R.string.CloseTimeRepeate)); // 종료시간
        TextViewCloseTime =(TextView)sv.findViewById(R.id.TextViewCloseTime);// 종료시간

        TextViewWeek =(TextView)sv.findViewById(R.id.textViewWeek);
        TextViewWeek.setText(getString(R.string.WeekConfig)); //요일

        LYOperatingTimeSetting =(LinearLayout)sv.findViewById(R.id.LYOperatingTimeSetting);
        LYOperatingTimeSetting.setVisibility(View.GONE);
        TextViewOptime =(TextView)sv.findViewById(R.id.TextViewOptime);
        TextViewOptime.setText(getString(R.string.TitleOperatingTime));
        textViewOpTimeUse =(TextView)sv.findViewById(R.id.textViewOpTimeUse);


        timeRpSeekOpen =(AppCompatSeekBar) sv.findViewById(R.id.timeRpSeekOpen);
        timeRpSeekOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Positions 0 to 35 give (position/3)*5 minutes, so 3 to 5 all give 5 and 33 to 35
                // give 55, with 0 alone special-cased to 1 minute; 36 to 59 give 60 to 175 in
                // 5-minute steps; 60 to 95 give 180 to 530 in 10-minute steps; from 96 each
                // position adds 30 minutes to 540.
                int iStart=0;
                int iDev = progress;
                // seekbar position -> minutes
                if(iDev==0) iStart=1;
                else if(iDev<36) iStart=(iDev/3)*5;
                else if(iDev<60) iStart=60+ (iDev-36)*5;
                else if(iDev<96) iStart=180+(iDev-60)*10;
                else iStart=540+(iDev-96)*30;

                String time = String.format("%02d:%02d",  iStart/60, iStart%60);
                TextViewStartTime.setText(time);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        timeRpSeekClose =(AppCompatSeekBar) sv.findViewById(R.id.timeRpSeekClose);
        timeRpSeekClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the start bar, written to the close time.
                int iStart=0;
                int iDev = progress;
                // seekbar position -> minutes
                if(iDev==0) iStart=1;
                else if(iDev<36) iStart=(iDev/3)*5;
                else if(iDev<60) iStart=60+ (iDev-36)*5;
                else if(iDev<96) iStart=180+(iDev-60)*10;
                else iStart=540+(iDev-96)*30;

                String time = String.format("%02d:%02d",  iStart/60, iStart%60);
                TextViewCloseTime.setText(time);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextViewStartTime.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker on the current text; minMinute 1 keeps the start time off
                // 00:00.
                iStartClose =0;
                String s1 = TextViewStartTime.getText().toString();
                String[] arrSeq = s1.split(":");
                int H=Integer.parseInt(arrSeq[0]);
                int M=Integer.parseInt(arrSeq[1]);

                AlertDialogTimePicker(iStartClose, H, M, TextViewStartTime, 1);
            }
        });

        TextViewCloseTime.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose =1;
                String s1 = TextViewCloseTime.getText().toString();
                String[] arrSeq = s1.split(":");
                int H=Integer.parseInt(arrSeq[0]);
                int M=Integer.parseInt(arrSeq[1]);
                AlertDialogTimePicker(iStartClose, H, M, TextViewCloseTime, 1);
            }
        });

        textViewOpStartTime=(TextView) sv.findViewById(R.id.textViewOpStartTime);
        textViewOpStartTime.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose =2;
                String s1 = textViewOpStartTime.getText().toString();
                String[] arrSeq = s1.split(":");
                int H=Integer.parseInt(arrSeq[0]);
                int M=Integer.parseInt(arrSeq[1]);
                AlertDialogTimePicker(iStartClose, H, M, textViewOpStartTime, 0);
            }
        });
        textViewOpEndTime=(TextView) sv.findViewById(R.id.textViewOpEndTime);
        textViewOpEndTime.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose =3;
                String s1 = textViewOpEndTime.getText().toString();
                String[] arrSeq = s1.split(":");
                int H=Integer.parseInt(arrSeq[0]);
                int M=Integer.parseInt(arrSeq[1]);
                AlertDialogTimePicker(iStartClose, H, M, textViewOpEndTime,0);
            }
        });

        LYTime =(LinearLayout)sv.findViewById(R.id.LYTime);

        LYTime.setVisibility(View.GONE);
        RadioBRelay1 =(AppCompatRadioButton)sv.findViewById(R.id.radioRelay1);
        RadioBRelay1.setText(getString(R.string.Relay1));
        RadioBRelay1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iSwitchRelay =0;
                Check_SM();
            }
        });

        RadioBRelay2 =(AppCompatRadioButton)sv.findViewById(R.id.radioRelay2);
        RadioBRelay2.setText(R.string.Relay2);
        // Choices beyond the device's switch count are hidden, so iSwitchRelay can only be set to
        // an existing output from here.
        if(g_sw_count<2) RadioBRelay2.setVisibility(View.GONE);
        RadioBRelay2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iSwitchRelay =1;
                Check_SM();
            }
        });

        RadioBRelay3 =(AppCompatRadioButton)sv.findViewById(R.id.radioRelay3);
        RadioBRelay3.setText(R.string.Relay3);
        if(g_sw_count<3) RadioBRelay3.setVisibility(View.GONE);
        RadioBRelay3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iSwitchRelay =2;
                Check_SM();
            }
        });

        btnSun =(AppCompatCheckBox)sv.findViewById(R.id.buttonS);// Sunday Check Box
        // Each day box keeps its iw field equal to its Wn bit or 0, including when Check_WEEK
        // changes the box programmatically.
        btnSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw0 = (btnSun.isChecked()) ?  W0 : 0;
            }
        });
        btnMon =(AppCompatCheckBox)sv.findViewById(R.id.buttonM);// Monday Check Box
        btnMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw1 = (btnMon.isChecked()) ? W1 : 0;
            }
        });
        btnTue =(AppCompatCheckBox)sv.findViewById(R.id.buttonTU);// Tuesday Check Box
        btnTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw2 = (btnTue.isChecked()) ? W2: 0;
            }
        });
        btnWed =(AppCompatCheckBox)sv.findViewById(R.id.buttonW);// Wednesday Check Box
        btnWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw3 = (btnWed.isChecked()) ? W3: 0;
            }
        });
        btnThu =(AppCompatCheckBox)sv.findViewById(R.id.buttonTH);// Thursday Check Box
        btnThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw4 = (btnThu.isChecked()) ? W4: 0;
            }
        });
        btnFri =(AppCompatCheckBox)sv.findViewById(R.id.buttonF);// FriDay Check Box
        btnFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw5 = (btnFri.isChecked()) ? W5: 0;
            }
        });
        btnSat =(AppCompatCheckBox)sv.findViewById(R.id.buttonSA);// Saturday Check Box
        btnSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
                //체크박스가 체크 되었을 때 처리할 내용
                iw6 = (btnSat.isChecked()) ? W6: 0;
            }
        });

        toggleOptime =(SwitchCompat)sv.findViewById(R.id.toggleOptime);
        // Only changes the view; Add_NewTimeS and ModifyTimeS read the switch state directly, and
        // iOptimeToggle is not updated here.
        toggleOptime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    textViewOpTimeUse.setText(getString(R.string.Use));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                    LYOperatingTimeSetting.setVisibility(View.VISIBLE);
                } else {
                    textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    LYOperatingTimeSetting.setVisibility(View.GONE);
                }
            }
        });

        TimeListItem Titem = new TimeListItem();
        String sButtonActionTitle = " ";
        if (iNew == 1) {

            IninData(); //초기화
            sButtonActionTitle = getString(R.string.Add);
            Calendar cal = Calendar.getInstance();
            long unixTime = cal.getTimeInMillis();
            Date dateGmt = new Date(unixTime+10*60*1000); //10 분 후
            // The window defaults to the picker's initial time, the current time unless set
            // otherwise, and two hours later wrapped past midnight: 23:30 gives 1410+120 = 1530,
            // and 1530 mod 1440 = 90, so 01:30.
            int iTimes=(tpBegin.getCurrentHour())*60+tpBegin.getCurrentMinute();

            int i=iTimes+60*2;
            i%=1440;
            if(i>1439) i=1439;
            textViewOpStartTime.setText(String.format("%02d:%02d",iTimes/60, iTimes%60));
            textViewOpEndTime.setText(String.format("%02d:%02d",i/60, i%60));


            // New entries start at 00:10 and close at 00:50; Check_SeekBar then moves the bars to
            // positions 6 and 30.
            TextViewStartTime.setText(String.format("00:10"));
            TextViewCloseTime.setText(String.format("00:50"));

            Check_Toggle();
            Check_SM();
            Check_WEEK();
            Check_SeekBar();

            dlgTimeConfig = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.dlgeditDeviceTimeR)) //Time CONFIG
                    .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                    .setView(sv).setPositiveButton(sButtonActionTitle,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int iReturn=-1;
                            if(iNew==1){
                                iReturn=Add_NewTimeS();
                            }else
                                iReturn=ModifyTimeS(iPos);

                            if(iReturn==0 ) {
                                dialog.dismiss();
                                showList();
                            }else{
                                showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                            }
                        }
                    }
                    ).setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();

            }else {
                Titem = timesList.get(iPos);
                // Only the seven weekday bits are taken from the stored week value, so the
                // UseClose and UseStart bits do not affect the boxes.
                iw0 = Titem.getWeek() & W0;
                iw1 = Titem.getWeek() & W1;
                iw2 = Titem.getWeek() & W2;
                iw3 = Titem.getWeek() & W3;
                iw4 = Titem.getWeek() & W4;
                iw5 = Titem.getWeek() & W5;
                iw6 = Titem.getWeek() & W6;
                iStartClose = 0;
                iSwitchRelay = 0;
                iSwitchRelay =Titem.getSM();
                iStartToggle=1; iCloseToggle=1;

                sButtonActionTitle = getString(R.string.setok);
                TextViewStartTime.setText(String.format("%s",Titem.getsSart_time()));
                TextViewCloseTime.setText(String.format("%s",Titem.getsClose_time()));
                textViewOpStartTime.setText(String.format("%s",Titem.getsSart_Rh()));
                textViewOpEndTime.setText(String.format("%s",Titem.getsClose_Rh()));
                // The window counts as set when end minus start is below 1439: an entry without
                // one stores 0 and 1439, giving 1439 and the switch off.
                int s1=Integer.parseInt(Titem.getsClose_h())-Integer.parseInt(Titem.getsSart_h());
                if(s1<24*60-1) iOptimeToggle = 1;
                else iOptimeToggle = 0;

                Check_Toggle();
                Check_SM();
                Check_WEEK();
                Check_SeekBar();

                dlgTimeConfig = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                        .setTitle(getString(R.string.dlgeditDeviceTimeR)) //Time CONFIG
                        .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                        .setView(sv).setPositiveButton(sButtonActionTitle,  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int iReturn=-1;
                                if(iNew==1){
                                    iReturn=Add_NewTimeS();
                                    Update_StartTime();
                                }else
                                    iReturn=ModifyTimeS(iPos);

                                if(iReturn==0 ) {
                                    dialog.dismiss();
                                    showList();
                                }else{
                                    showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                                }
                            }
                        }
                ).setNeutralButton(R.string.setDelete,  new DialogInterface.OnClickListener() {
                    // Closes the editor and asks for confirmation, labelled with the 1-based
                    // position and the relay name, e.g. "2. " followed by the second relay's text.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        String sM="";
                        if(iSwitchRelay==0) sM=getString(R.string.Relay1);
                        else if(iSwitchRelay==1) sM=getString(R.string.Relay2);
                        else sM=getString(R.string.Relay3);
                        sM=String.valueOf(iPos+1)+". "+sM;
                        showBottomSheetDeleteDevice(sM,"", "", iPos );
                    }
                }
                ).setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
            // getButton returns null before the dialog is shown, so the neutral button is coloured
            // in the show listener.
            dlgTimeConfig.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
                dlgTimeConfig.show();
        }


    }

    /**
     * Validates the window, builds the replacement entry and rewrites g_sTimes with it at iPos,
     * keeping a backup, then uploads the whole list the same way as Add_NewTimeS. Returns -1
     * without changing anything when the window end is not after its start, else 0.
     */
    private int ModifyTimeS( int iPos) {
        String sTime;
        int w=0,i,iR=0;
        int iSM=iSwitchRelay;
        String sSATI,sCATI;

        // With the switch on, the window is stored in minutes since midnight, e.g. 08:30 becomes
        // 510; off, it spans the whole day, 0 to 1439.
        if(toggleOptime.isChecked()){
            String s5 = textViewOpStartTime.getText().toString().trim();
            String[] arrSeq = s5.split(":");
            int  i1 = Integer.parseInt(arrSeq[0]);
            int  i2=	Integer.parseInt(arrSeq[1]);
            sSATI=String.format("%d",i1*60+i2);

            s5 = textViewOpEndTime.getText().toString().trim();
            arrSeq = s5.split(":");
            i1 = Integer.parseInt(arrSeq[0]);
            i2=	Integer.parseInt(arrSeq[1]);
            sCATI=String.format("%d",i1*60+i2);
            if(Integer.valueOf(sCATI)<=Integer.valueOf(sSATI)) return(-1);

        }else{
            sSATI=String.format("%d",0);
            sCATI=String.format("%d",1439);
        }

        String s5 = TextViewStartTime.getText().toString().trim();
        String sST=s5;
        s5 = TextViewCloseTime.getText().toString().trim();
        String sCT=s5;
        // UseClose + UseStart (0x100 + 0x80 = 384), with the weekday bits added on top. All days
        // give 384 + 127 = 511; Monday to Friday give 384 + 62 = 446.
        int iMSG=UseClose+UseStart+iw0+iw1+iw2+iw3+iw4+iw5+iw6;
        // Entry format is relay/week/windowStart:HH:MM/windowEnd:HH:MM; relay 0, all days, no
        // window, 00:10 to 00:50 gives 0/511/0:00:10/1439:00:50.
        String sModTime=String.format("%d/%d/%s:%s/%s:%s", iSM, iMSG, sSATI, sST, sCATI, sCT);
        TimeListItem item = new TimeListItem();
        g_sBackupTimes=g_sTimes;
        g_sTimes="";

        for ( i=0;i<timesList.size();i++){
            if(i!=iPos) {
                item = timesList.get(i);
                // The comma depends on i, not on entries already written; entry 0 is written
                // whether kept or replaced, so the result never starts with a comma.
                if(i==0) sTime = String.format("%d/%d/%s:%s/%s:%s", item.getSM(), item.getWeek(), item.getsSart_h(), item.getsSart_time(), item.getsClose_h(), item.getsClose_time());
                else sTime =String.format(",%d/%d/%s:%s/%s:%s", item.getSM(), item.getWeek(), item.getsSart_h(), item.getsSart_time(), item.getsClose_h(), item.getsClose_time());
                g_sTimes = g_sTimes.trim() + sTime;
            }else{
                if(i==0){
                    g_sTimes = g_sTimes.trim() + sModTime;
                }else{
                    g_sTimes = g_sTimes.trim() + "," + sModTime;
                }
            }

        }

        Log.d(TAG,"****ModifyTimeS="+String.format("%d, pos:%d",g_RunBLEMode,iPos)+"******+"+g_sTimes);

        if(g_RunBLEMode==1){
            BleMsgType=MSG_SendTimeS;
            BLEDeviceWaitDialog(getString(R.string.devicesettting));
            ConnectBLEMode();
        }else {
            // MQTT upload: only entry 0 is sent here, and BLE_parse_data sends each next entry as
            // its acknowledgement arrives.
            BleMsgType=MSG_SendTimeS;
            arraySTime = g_sTimes.split(",");
            g_Current = 0;
            g_sReadPer = String.format("%s", getString(R.string.dlgeditDeviceTimeR) + " " + getString(R.string.Modify));
            BLEWaitDialog(g_sReadPer);
            String sSendTimes = String.format("%d%02d%02d%s", MSG_SendTimeR, 0, arraySTime[0].length(), arraySTime[0]);
            SendLE(sSendTimes, 0);
        }
        return(iR);
    }



    /**
     * Rebuilds timesList and the adapter from g_sTimes. An empty string gives no entries, because
     * split returns one empty element; otherwise there is one item per comma-separated entry. Each
     * entry splits on '/' into relay, week, start and close, and start and close split on ':' into
     * window minutes, hour and minute, so 0/511/0:00:10/1439:00:50 gives window start 0 and start
     * time 00:10. Tapping an item opens the editor for that position.
     */
    private void showList() {
        g_ListCount=0;
        arraySTime = g_sTimes.split(",");
        if(arraySTime.length==1){
            if(arraySTime[0].isEmpty()) g_ListCount=0;
            else g_ListCount=1;
        }
        else g_ListCount = arraySTime.length;

        timesList = new ArrayList<>();
        timesList.clear();
        if (g_ListCount==0) TextViewTimesBackground_comment.setText(getString(R.string.RepeatTimerNoList));
        else TextViewTimesBackground_comment.setText("");

        for(int i=0;i<g_ListCount;i++) {
            TimeListItem item = new TimeListItem();
            String sM = arraySTime[i];
            if (sM.isEmpty() == false) {
                // An entry with fewer than four '/' parts or without two ':' in its times makes
                // indexing or parseInt throw.
                String[]arrSeq=sM.split("/");
                item.setSno(i);
                item.setSM(Integer.parseInt(arrSeq[0]));
                item.setWeek(Integer.parseInt(arrSeq[1]));
                String s5=arrSeq[2]; //starttime
                String[]arrSeqTime=s5.split(":");
                item.setStart_h(String.format("%s",arrSeqTime[0]));
                item.setStart_time(String.format("%s:%s",arrSeqTime[1], arrSeqTime[2]));
                s5=arrSeq[3];
                arrSeqTime=s5.split(":");
                item.setClose_h(String.format("%s",arrSeqTime[0]));
                item.setClose_time(String.format("%s:%s",arrSeqTime[1], arrSeqTime[2]));
                timesList.add(item);
            }
        }
        TimeListAdapter adapter = new TimeListAdapter(mContext, timesList, 1);
        adapter.deviceType = Utils.DEVICE_SMARTSWITCH;
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, final View view, int pos, long l) {
                TimeListItem item = timesList.get(pos);
                showTimeConfigDLG(g_device_name, 0, pos);
            }

        });
    }
    /**
     * Validates the optional window, appends the new entry to g_sTimes with a comma unless the
     * list was empty, and uploads the whole list: in BLE mode through a new BLESmartSwitchTask, in
     * MQTT mode by sending entry 0 and letting BLE_parse_data send the rest. Returns -1 and
     * changes nothing when the window end is not after its start, else 0.
     */
    private int Add_NewTimeS() {
        String sTime;
        int w=0,i,iR=0;
        int iSM=iSwitchRelay;
        String sSATI,sCATI;
        if(toggleOptime.isChecked()){
            String s5 = textViewOpStartTime.getText().toString().trim();
            String[] arrSeq = s5.split(":");
            int  i1 = Integer.parseInt(arrSeq[0]);
            int  i2=	Integer.parseInt(arrSeq[1]);
            sSATI=String.format("%d",i1*60+i2);

            s5 = textViewOpEndTime.getText().toString().trim();
            arrSeq = s5.split(":");
            i1 = Integer.parseInt(arrSeq[0]);
            i2=	Integer.parseInt(arrSeq[1]);
            sCATI=String.format("%d",i1*60+i2);
            // A window of 08:00 to 08:00 gives 480 and 480 and is rejected, as is any end before
            // its start.
            if(Integer.valueOf(sCATI)<=Integer.valueOf(sSATI)) return(-1);

        }else{
            sSATI=String.format("%d",0);
            sCATI=String.format("%d",1439);
        }
        String s5 = TextViewStartTime.getText().toString().trim();
        String sST=s5;
        s5 = TextViewCloseTime.getText().toString().trim();
        String sCT=s5;

        // Same week value as in ModifyTimeS: 0x180 plus the selected day bits.
        int iMSG=UseClose+UseStart+iw0+iw1+iw2+iw3+iw4+iw5+iw6;

        // g_sBackupTimes is not updated for an add, so a stopped upload restores the copy from the
        // last edit, delete or onResume.
        if(g_sTimes.isEmpty()) sTime=String.format("%d/%d/%s:%s/%s:%s", iSM, iMSG, sSATI, sST, sCATI, sCT);
        else sTime =String.format(",%d/%d/%s:%s/%s:%s", iSM, iMSG, sSATI, sST, sCATI, sCT);
        g_sTimes = g_sTimes.trim() + sTime;

        if(g_RunBLEMode==1){
            BleMsgType=MSG_SendTimeS;
            BLEDeviceWaitDialog(getString(R.string.devicesettting));
            ConnectBLEMode();
        }else {
            BleMsgType=MSG_SendTimeS;
            arraySTime = g_sTimes.split(",");
            g_Current = 0;
            g_sReadPer = String.format("%s", getString(R.string.dlgeditDeviceTimeR) + " " + getString(R.string.Add));
            BLEWaitDialog(g_sReadPer);
            String sSendTimes = String.format("%d%02d%02d%s", MSG_SendTimeR, 0, arraySTime[0].length(), arraySTime[0]);
            SendLE(sSendTimes, 0);
        }
        return(iR);
    }
}
