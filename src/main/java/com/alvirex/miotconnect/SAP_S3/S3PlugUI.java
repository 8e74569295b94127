/*
 * Drives the control screen for one plug, reaching the device over Bluetooth LE or through an MQTT
 * broker. MQTT is used when Bluetooth is off, or when a five-second scan finds no matching device
 * and the iLocal extra is 0. Both paths share the single-slot SendQ: taps and periodic status
 * polls put QItem commands in, and one background loop (BLES3Task for BLE, MQTTSendSocketTask for
 * MQTT) takes each one, sends it and waits for the reply. BLE replies arrive as BluetoothLeService
 * broadcasts for BLE_parse_data, MQTT replies on a reply topic for MQTT_parse_data, and both
 * repaint the power and mood controls. The static runCheckThread flag keeps the loops alive;
 * onResume sets it and starts a path, while onStop, onDestroy and every screen switch clear it.
 */
package com.alvirex.miotconnect.SAP_S3;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvirex.miotconnect.BluetoothLeService;
import com.alvirex.miotconnect.DatabaseHelper;
import com.alvirex.miotconnect.ExtendedBluetoothDevice;
import com.alvirex.miotconnect.OptionSelectDialog;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.util.Tools;
import com.alvirex.miotconnect.util.Utils;

import java.util.concurrent.TimeUnit;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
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
 * Started with the extras sno, device_name, device_q, device_blemac, device_ble_hashkey, iMe and
 * iLocal. onCreate reads them and picks BLE or MQTT mode from the adapter state. onResume runs
 * again after every return to this screen and does the actual connecting, so the whole connect
 * sequence repeats each time the screen comes back to the front.
 */
public class S3PlugUI extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code used for the repeat-timer screen, the firmware update screen and the screen
     * that CallMQTTUITaskPUI starts.
     */
    public static final int REQUEST_CODE = 998;

    private CoordinatorLayout coordinatorPlugUI;
    // Toast type
    static final int TPOS_TOP = 0;
    static final int TPOS_CENTER = 1;
    static final int TPOS_BOTTOM = 2;

    private final String FWVersion = Utils.SPLUG_VERSION;

    /**
     * Preference whitecontrolback. True selects the plug_ui3 layout and the darker icon variants
     * used throughout; false selects plug_ui2 and the lighter icons.
     */
    private Boolean IsWhiteControlBack;
    /**
     * Static, assigned in onCreate before any dialog, intent or background task uses it as their
     * context.
     */
    static Context mContext;
    static final private String TAG =S3PlugUI.class.getSimpleName();

    /**
     * Shared run flag for BLES3Task, MQTTSendSocketTask, TimeTask and ThreadCheckQ: 1 keeps each
     * loop going, 0 makes it leave at its next check. Because it is static, every instance of this
     * screen sees the same value.
     */
    static int runCheckThread = 1;
    ThreadCheckQ T1;
    TimeTask T2;
    TimeTask timetask;
    private Intent g_iPui;


    private final String LIST_UUID = "UUID";
    ConnectTask connecttask;

    int check_progressDialog = 0;
    /**
     * Control that the centre button acts on: 0 power, 1 mood. A tap on btnPlug or btnMood always
     * sets it at the end. So when immediate control is off, the first tap on a control only
     * selects it, and a second tap sends.
     */
    int BtnSelected=0;
    /**
     * Broker settings. onResume fills them from the Utils.g_mqtt* values used by initMQTT;
     * Mqtt_Init then overwrites them with the Utils.g_sw1mqtt* values used by the send loop.
     */
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    String sMessage = null;
    String sPlugVersion = null;

    /**
     * Gate for TimeTask. At 0 it may queue the next STATUS request, and it sets 1 when it does.
     * MQTTsend resets it to 0 on network or connect failure, and every MQTTSendSocketTask progress
     * update does the same.
     */
    int g_checktime =0;
    Button deleteDevice;
    Button device_back;
    Button device_edit;
    Button device_time;
    /**
     * Raw device_q extra. onResume derives the MQTT destination from it, and it is forwarded to
     * every sub-screen.
     */
    String g_device_q;
    String g_device_name;
    String g_sno;
    String g_device_local;
    String g_device_ssid;
    String g_sTimez;
    /**
     * Parsed from the iMe extra string, where 1 keeps the schedule label active and anything else
     * dims it. Integer.valueOf throws NumberFormatException if the extra is absent or not a
     * number, so callers must send it.
     */
    int g_iMe;

    /**
     * Preference immecontrol, default true. When true, a tap on btnPlug or btnMood sends a toggle
     * at once. When false, a tap sends only if that control is already the selected one in
     * BtnSelected.
     */
    private Boolean IsImmeControl;

    //android M Permission check
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;

    private TextView ProgressLoadingComment;
    private TextView ProgressLoadingFinish;
    private TextView ProgressLoadingProgMsg;
    private TextView ProgressLoadingLogMsg;

    /**
     * Last state reported by the device, 1 on and 0 off; each control tap sends the opposite
     * value. onResume resets both to 0 until the first status reply arrives.
     */
    int moodStatus;
    int plugStatus;
    /**
     * iLocal extra. When a scan finds no matching device, 0 falls back to MQTT and any other value
     * ends in the disconnect sheet.
     */
    int g_local;

    /**
     * Only batches are handled. The scan settings use a 1000 ms report delay, which makes the
     * scanner report through onBatchScanResults, so single results and scan failures are ignored
     * here.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            update(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }
    };
    /**
     * How long a scan may run before stopScan treats the device as absent: 5000 ms, roughly five
     * batches at the 1000 ms report delay.
     */
    private static final long SCAN_DURATION = 5000;

    Button btnPlug;
    Button btnMood;
    Button btnschedule;
    TextView btnTimerName;

    private Dialog progressDot;
    private TextView progressDot_comment;

    String sCWiFiSSID;

    AlertDialog WaitProgDailog;
    private BottomSheetDialog mBtSheetFloatDelete , mBtSheetFloatFail;
    TextView textViewTI;

    boolean needReconnect;
    /**
     * True from a control tap until an MQTT 054 or 055 reply arrives, or until the offer fails.
     * While it is set, the MQTT loop skips its periodic status poll and 060 status replies are
     * ignored, so a pending change is not painted over.
     */
    boolean g_ControlAction = false;
    /**
     * Consecutive connect failures in MQTTsend during a control action; each tap resets it to 0.
     */
    int g_ControlActionCnt = 0;
    /**
     * Checked by ConnectTask. A value still 0 after its 8 s sleep counts as no confirmed
     * connection; initMQTT resets it to 0.
     */
    private Integer g_ConnectCheck;


    //BLE
    static int FindBLEDevice=0;

    //iot
    public String mac;

    /**
     * BLES3Task started by ConnectBLEMode. It is cancelled before this screen hands over to
     * another one, and it stays null in MQTT mode.
     */
    private AsyncTask mMyTask;
    /**
     * Example with MQTTsend during a control action: failures one to four raise the count to 4;
     * the fifth finds 4 > 3, shows the snackbar and resets the count, so the message appears on
     * every fifth consecutive failure.
     */
    public static int MAX_CONNECTION_RETRY = 3;

    //BLE
    private BluetoothLeService mBluetoothLeService;
    Button btnTimer;
    private Boolean announceDone;

    /**
     * Second broker link, built by initMQTT from the Utils.g_mqtt* settings and used by MQTTsend
     * and disconnect. The send loop uses Mqttconnection instead.
     */
    BlockingConnection connection = null;
    MQTT mqtt = null;
    BlockingQueue<QItem> SendQ;


    ImageView PlugNetworkIcon;
    ImageView PlugMainBtn;
    ProgressBar controlProgress;
    ImageView PlugMainProgBtn;
    TextView PlugLoading;

    /**
     * MQTT send loop started by Mqtt_Start. Cancelling it interrupts its sleep, and the loop
     * itself ends once runCheckThread is 0.
     */
    MQTTSendSocketTask tt;

    OptionSelectDialog OptionSelectDialog;

    private View bottom_sheet;
    private BottomSheetBehavior mBehavior;

    TextView PlugWifi;
    TextView PlugOpmode;
    TextView PlugVersion;
    private String g_LSSID_pui;
    DatabaseHelper mdbh;

    TextView TextTime;

    /**
     * Link used by sendTask. Mqtt_Init creates it unconnected, sendTask connects it before a
     * publish, and onStop closes it.
     */
    BlockingConnection Mqttconnection = null;

    private ProgressBar loadingProgress;
    /**
     * device_ble_hashkey extra. It follows the command code in every BLE frame and every MQTT
     * message, and is forwarded to sub-screens.
     */
    public String HASHCODE;
    private ArrayList<byte[]> mSendList = new ArrayList<byte[]>();
    /**
     * 1 while the device is reached over BLE, 0 for MQTT. It starts at 1 only if an adapter exists
     * and is enabled. stopScan sets 0 before falling back to MQTT, and a scan match sets 1.
     */
    public int g_RunBLEMode =1;

    private final Handler mHandler = new Handler();
    private boolean mIsScanning = false;

    /**
     * Both flags are set by GATT broadcasts. BLES3Task writes only once both are true and
     * mGattDataReady is false; disconnecS3 clears both so the next link must report again.
     */
    private boolean mConnected = false;
    private boolean mGattDiscovered = false;
    private boolean mGattDataReady = false;

    TextView PlugBtnPower;
    TextView PlugBtnMood;
    TextView PlugBtnSchedule;

    /**
     * BLE address from the device_blemac extra. A scan result matches when this string contains
     * the result's address, and onServiceConnected connects to it.
     */
    private String mDeviceAddress;
    /**
     * Devices already handled in the current scan; update skips results matching one of them.
     * startScan clears the list.
     */
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();
    static WifiManager wifi;

    private AlertDialog loagindDialog = null;

    public static final UUID LBS_UUID_SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    /**
     * Rebuilt on each service discovery: one list of characteristics per GATT service, in the
     * order the services were reported.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private boolean g_loagindDialog = false;

    private boolean g_Replychk = false;
    /**
     * Set to 1 by BLES3Task just before it writes a command. A reply broadcast or a completed MQTT
     * exchange sets it back to 0. While it is 1, every control tap returns without acting.
     */
    private int g_ble_send_check = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (resultCode == RESULT_OK && returnIntent != null) {
            String resultSSID = returnIntent.getStringExtra("restart");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only, and the display stays on while this control screen is open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        // Both preferences are read once here, so a change takes effect only the next time the
        // screen is created.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        IsWhiteControlBack = sharedPref.getBoolean("whitecontrolback", false);
        IsImmeControl = sharedPref.getBoolean("immecontrol", true);
        if (IsWhiteControlBack == false) {
            setContentView(R.layout.plug_ui2);
        } else {
            setContentView(R.layout.plug_ui3);
        }

        // Static context set before wifi, dialogs or tasks need it.
        mContext = this;
        coordinatorPlugUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutPlugUI);

        wifi = (WifiManager)  mContext.getSystemService(Context.WIFI_SERVICE);
        Log.v(TAG, "PSW:S3UI Start***********************************************");
        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        g_device_q = intent.getStringExtra("device_q");
        g_device_local = intent.getStringExtra("device_local");
        g_device_ssid = intent.getStringExtra("device_ssid");
        sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");

        g_iMe = Integer.valueOf(intent.getStringExtra("iMe"));
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        g_local = intent.getIntExtra("iLocal", 0);

        Log.d(TAG, "PSW:HASHCODE:" + HASHCODE);
        // Whatever device_local the caller passed, "0" is what this screen forwards to the timer,
        // schedule and update screens.
        g_LSSID_pui = g_device_ssid;
        g_device_local="0";
        announceDone = true;
        // Capacity 1: at most one command waits at a time. The UI thread offers without waiting, so
        // a tap or a reconnect while a command still waits is dropped instead of blocking the
        // thread that discovery and replies need. Mqtt_Start replaces this queue, which drops
        // anything already queued.
        SendQ = new ArrayBlockingQueue<QItem>(1);
        // Must run after the extras are read, because the toolbar title is g_device_name.
        initToolbar();
        // BLE is attempted only with an adapter that is switched on; otherwise onResume goes
        // straight to Mqtt_Start.
        g_RunBLEMode=1;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
            g_RunBLEMode = 0;
        }else if(!mBluetoothAdapter.isEnabled()){
            g_RunBLEMode = 0;
        }

        // Borderless, transparent, non-cancelable wait dialog shared by BLEWaitDialog,
        // BLEDeviceWaitDialog, StopLoadingMsg and StopBLEWaitDialog; it is hidden rather than
        // dismissed so it can be shown again.
        progressDot = new Dialog(S3PlugUI.this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false); //prevent closing dialog by pressing back
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDot.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(lp);
        progressDot_comment = (TextView)progressDot.findViewById(R.id.dot_progress_text);

        // Persistent bottom sheet. showBottomSheetErrorMsg collapses it before showing its
        // floating error sheet.
        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        PlugWifi = (TextView)findViewById(R.id.PlugTitle);
        PlugOpmode= (TextView)findViewById(R.id.PlugOperation);

        PlugBtnPower= (TextView)findViewById(R.id.btnPlugName);
        PlugBtnMood = (TextView)findViewById(R.id.btnMoodName);
        PlugBtnSchedule = (TextView)findViewById(R.id.btnScheduleName);
        PlugBtnPower.setText(getString(R.string.PlugBtnPower));
        PlugBtnMood.setText(getString(R.string.PlugBtnMood));
        PlugBtnSchedule.setText(getString(R.string.PlugBtnSchedule));

        // Spins until the first reply gives it a determinate value of 0 or 100.
        controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
        controlProgress.setIndeterminate(true);
        PlugMainBtn= (ImageView)findViewById(R.id.plugCenterBtn);
        PlugMainProgBtn= (ImageView)findViewById(R.id.plugProgressDash);
        PlugMainProgBtn.setOnClickListener(this);
        PlugNetworkIcon = (ImageView)findViewById(R.id.PlugNetworkIcon);
        PlugLoading= (TextView)findViewById(R.id.PlugLoading);
        g_ConnectCheck=0;

        btnPlug = (Button)findViewById(R.id.btnPlug);
        btnPlug.setOnClickListener(this);

        btnMood = (Button)findViewById(R.id.btnMood);
        btnMood.setOnClickListener(this);

        btnschedule = (Button)findViewById(R.id.btnschedule);
        btnschedule.setOnClickListener(this);
        PlugLoading.setText(getString(R.string.connecting));
        btnschedule.setEnabled(true);

        // Only the look changes: the schedule button stays enabled and still opens the schedule
        // screen, while its label is disabled and dimmed.
        if(g_iMe !=1) {

            btnschedule.getBackground().setAlpha(64);
            PlugBtnSchedule.setEnabled(false);
            PlugBtnSchedule.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }

        PlugVersion = (TextView)findViewById(R.id.PlugVersion);
        PlugVersion.setText("");

        TextTime= (TextView)findViewById(R.id.TextTime);
    }

    /**
     * Switches the screen to the broker. It installs a fresh queue, builds an unconnected client,
     * queues the first status request and starts the send loop, which connects, sends and then
     * keeps polling.
     */
    void Mqtt_Start() {
        // Returns at once in BLE mode, so stopScan has to clear g_RunBLEMode before calling it.
        if(g_RunBLEMode == 1) return;
        showToastMSG(getString(R.string.dlgInternetMode), Toast.LENGTH_SHORT, TPOS_BOTTOM);

        SendQ = new ArrayBlockingQueue<QItem>(1);
        Mqtt_Init();
        // Not connected here: connect() blocks for up to five attempts, so sendTask connects
        // before the first send, off the UI thread.
        Mqtt_Status();

        // The loop lives until runCheckThread drops to 0. On the thread pool it does not hold up
        // other AsyncTasks, which execute() would run one at a time after it from Honeycomb on.
        // The "1" argument only ends up in sMSG.
        tt = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        else
            tt.execute("1");
    }

    /**
     * Builds the send loop's client without connecting it. The client id is Utils.strMAC followed
     * by Utils.getTime(), and the host, user and password come from the Utils.g_sw1mqtt* values. A
     * null or empty user or password is simply not set; a bad host is only logged.
     */
    public void Mqtt_Init() {
        mac = Utils.strMAC;
        sAddress = Utils.g_sw1mqttip;
        sUserName = Utils.g_sw1mqttuid;
        sPassword = Utils.g_sw1mqttupw;
        // sendTask publishes to this value, which is the device_q extra as passed in.
        sDestination = g_device_q;

        mqtt = new MQTT();
        mqtt.setClientId(mac + Utils.getTime());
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
        if ((sUserName != null) && !(sUserName.equals(""))) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if ((sPassword != null) && !(sPassword.equals(""))) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }

        // connect() gives up after five attempts; if it throws, sendTask returns -1 for that
        // command without retrying.
        mqtt.setConnectAttemptsMax(5);

        Mqttconnection = mqtt.blockingConnection();
    }

    /**
     * Returns 1 whenever connect() comes back without throwing and 0 when it throws; the
     * isConnected() check afterwards only chooses the log line.
     */
    private int Mqtt_Connect() {
        int ret = 0;
        try {
            Mqttconnection.connect();
            if (Mqttconnection.isConnected())
                Log.d(TAG, "PSW Mqtt Connect");
            else
                Log.d(TAG, "PSW Mqtt Not Connect");
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    /**
     * Queues a GET_STATUS command with an empty payload and type 0. put waits while the single
     * slot is taken. Called from Mqtt_Start the queue has just been replaced and is empty, so it
     * returns at once. Called from the send loop's idle branch, it runs on that loop's own thread.
     */
    public void Mqtt_Status() {
        QItem Qmsg = new QItem();
        long time = System.currentTimeMillis();

// 문자열로 변환하기 위해 Date 객체를 생성한다.
        Date currentTime = new Date(time);
        // 각 날짜로 format할 수 있도록 포마팅한다.
        SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatted time is only printed. TimeZone.getTimeZone returns GMT for an id it does
        // not know, so an odd stored zone still formats.
        sdf.setTimeZone(TimeZone.getTimeZone(g_sTimez));
        String dateString = sdf.format(currentTime);
        System.out.println("CurrentTime>" + dateString );


        try {
            Qmsg.Msg = "";
            Qmsg.sType=0;
            Qmsg.mCode = (char) Utils.BLE_SMTCN_GET_STATUS;
            SendQ.put(Qmsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an unfiltered low-latency scan whose results come in 1000 ms batches through
     * scanCallback to update, which does the address filtering. The posted timeout stops the scan
     * after SCAN_DURATION unless update already stopped it, and stopScan then decides the
     * fallback.
     */
    void FindBleDevice(){
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);

        mIsScanning = true;
        mHandler.postDelayed(() -> {
            if (mIsScanning) {
                stopScan();
            }
        }, SCAN_DURATION);
    }

    /**
     * Scan variant that first clears the seen-device list and sets g_RunBLEMode to 0. Because of
     * that, a timeout here does not start MQTT in stopScan, and the timeout stops the scan only
     * while no device was found.
     */
    private void startScan() {
        mListValues.clear();
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        final List<ScanFilter> filters = new ArrayList<>();

        g_RunBLEMode =0;
        scanner.startScan(filters, settings, scanCallback);

        mIsScanning = true;
        mHandler.postDelayed(() -> {
            if (mIsScanning && FindBLEDevice==0) {
                stopScan();
            }
        }, SCAN_DURATION);
    }

    /**
     * Guarded by mIsScanning, so both the timeout and update can call it and only the first stops
     * the scanner. If nothing matched: with iLocal 0 and BLE mode still set, it clears
     * g_RunBLEMode and starts MQTT; with any other iLocal, it hides the wait dialog and shows a
     * disconnect sheet that closes the screen.
     */
    private void stopScan() {
        if (mIsScanning) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            Log.v(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            mIsScanning = false;
            if(FindBLEDevice==0) {
                if (g_local == 0) {
                    if(g_RunBLEMode==1) {
                        g_RunBLEMode = 0;
                        Mqtt_Start();
                    }
                } else {
                    StopBLEWaitDialog();
                    g_BLEMsg = getString(R.string.SAPSW1DeviceNoRply);
                    showBottomSheetErrorMsg(getString(R.string.Disconnect), g_BLEMsg, "", true);
                }
            }
        }
    }

    /**
     * Handles one batch. Results already in mListValues are skipped, and the first result whose
     * address appears inside mDeviceAddress ends the scan and starts the GATT connection. Results
     * later in the same batch are not looked at.
     */
    public void update(final List<ScanResult> results) {
        for (ScanResult result : results) {
            if (findDevice(result) != null) {
                Log.v(TAG, "scan name->" + result.getScanRecord().getDeviceName());
                continue;
            }

            Log.v(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Log.v(TAG, "scan name->" + result.getScanRecord().getDeviceName());
            Log.v(TAG, "scan mac->" + result.getDevice().getAddress()+"<->"+mDeviceAddress);

            if(mDeviceAddress.contains(result.getDevice().getAddress())){
                // Set before stopScan so that its no-device branch is skipped and the mode stays
                // BLE.
                g_RunBLEMode=1;
                FindBLEDevice=1;
                stopScan();
                Log.v(TAG, "************************************************");
                Log.v(TAG, "scan mac->" + result.getDevice().getAddress()+"<->"+mDeviceAddress);
                connectToDevice();
                break;
            }
        }
    }

    /**
     * Linear search using ExtendedBluetoothDevice.matches; null when no stored device matches the
     * result.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult result) {
        for (final ExtendedBluetoothDevice device : mListValues)
            if (device.matches(result))
                return device;
        return null;
    }

    /**
     * Drops an existing GATT link first, so only one receiver registration and one service binding
     * exist at a time. It then binds the service, which connects in onServiceConnected, and queues
     * the first request for the BLE loop.
     */
    public void connectToDevice(){
        if(mConnected==true) disconnecS3();
        InitS3();
        ConnectBLEMode();
    }

    /**
     * Resets the reply state and queues GET_STATUS as the first command. The request waits in
     * SendQ until BLES3Task sees both mConnected and mGattDiscovered, so the first write follows
     * discovery. The task runs on the thread pool because its loop runs until runCheckThread is
     * cleared.
     */
    void ConnectBLEMode() {

        try {
            Log.v(TAG, "PSW:ConnectBLEMode!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
            g_BLEMsg = "MSG";
            g_Replychk =false;
            QItem Qmsg = new QItem();
            Qmsg.Msg ="";
            Qmsg.sType=0;
            Qmsg.mCode = (char) Utils.BLE_SMTCN_GET_STATUS;
            SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "PSW:S3Task************************************************");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            mMyTask = new BLES3Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            mMyTask = new BLES3Task().execute();
        }
    }


    /**
     * Builds one frame: the command char, the key, one char whose code is the payload length, then
     * the payload, encoded as UTF-8. Example: an 8-char ASCII key and a one-char payload of value
     * 1 give 1 + 8 + 1 + 1 = 11 chars, which is 11 bytes; a length of 128 or more, or non-ASCII
     * text, takes several bytes. The leading BLE_DELAY sleep spaces successive writes and runs on
     * BLES3Task's thread.
     */
    private boolean SendLEData(String action, String key, String Data) {
        SystemClock.sleep(Utils.BLE_DELAY);
        byte[] sendBytes;
        String simplemsg = String.format("%s%s%c%s", action, key, (char) Data.length(), Data);
        sendBytes = simplemsg.getBytes(Charset.forName("UTF-8"));
        boolean ret = writeSendData2(mBluetoothLeService.getSupportedGattServices(), sendBytes);
        return ret;
    }
    /**
     * Writes to the first characteristic whose UUID text has "2aaa", in any case, at positions 4
     * to 7; for example "00002aaa-..." gives substring(4,8) = "2aaa". Returns false for null
     * services, when no such characteristic exists, or when writeCharacteristic refuses. True
     * means only that the write was accepted; the reply is tracked through g_ble_send_check.
     */
    private boolean writeSendData2(final List<BluetoothGattService> gattServices, byte[] data) {
        if (gattServices == null) return false;
        Log.v(TAG, "writeWiFiConfig: mSendList:"+mSendList.size());
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                for(final BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()){
                }

                if (gattCharacteristic.getUuid().toString().substring(4,8).equalsIgnoreCase("2AAA")) {
                    Log.v(TAG, "writeWiFiConfig - found 2AAA");
                    gattCharacteristic.setValue(data);

                    if(!mBluetoothLeService.writeCharacteristic(gattCharacteristic)){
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
     * Registers for the GATT broadcasts before binding, so events sent after onServiceConnected
     * calls connect reach the receiver. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void InitS3(){
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Tears down only when a GATT connection was reported. The new link reports connection and
     * discovery again before BLES3Task writes through it.
     */
    private void disconnecS3(){
        if(mConnected==true){
            unregisterReceiver(mGattUpdateReceiver);
            mBluetoothLeService.disconnect();
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
            mConnected = false;
            mGattDiscovered = false;
        }
    }

    /**
     * Actions broadcast by BluetoothLeService. The receiver acts on connected, disconnected, data
     * available and services discovered; the two write-completion actions only reach its log line.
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
     * Last status or error text. ConnectBLEMode resets it to "MSG", and each error path sets it
     * before showing the sheet.
     */
    String g_BLEMsg ="MSG";
    /**
     * Runs on the main thread for every GATT event the service broadcasts, which is how connection
     * state, discovery and replies reach this screen and the BLE loop.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action="+action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A drop at any time ends in the error sheet with isFinish true, so either of its
                // buttons closes the screen.
                mConnected = false;
                g_BLEMsg = getString(R.string.BLEDisconnected);
                showBottomSheetErrorMsg(getString(R.string.Disconnect), g_BLEMsg, "", true);
            }else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The whole packet becomes a String in the platform charset. A packet of one byte
                // or less is not parsed, yet any packet clears g_ble_send_check, which ends
                // BLES3Task's resend loop.
                final byte[] packet = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                String mesg = new String(Arrays.copyOfRange(packet, 0, packet.length));
                if (packet.length > 1) {
                    String msgData = new String(Arrays.copyOfRange(packet, 0, packet.length));
                    BLE_parse_data(msgData, 0);
                }
                g_ble_send_check=0;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Notifications are requested before mGattDiscovered is set, so BLES3Task's first
                // write follows the request to enable replies.
                GetGattServices(mBluetoothLeService.getSupportedGattServices());
                mGattDiscovered = true;
            }
        }
    };
    /**
     * Parses a reply stored by sendTask. The first three characters are the reply code, the
     * payload starts at index 12, and a reply must be at least 12 characters long. Code 060
     * carries status fields split on "=". Codes 054 and 055 report power and mood results, where
     * characters 12 to 14 equal to "001" mean on. Example: "054", nine more characters, then "001"
     * sets plugStatus 1, shows the power-on icons and animates to 100. Any other code changes
     * nothing.
     */
    private void MQTT_parse_data(String str,int code) {
        String msgData = str.substring(12);
        String msgTemp[] = msgData.split("=");


        Log.d(TAG, "PSW:##########:" + String.format("%s", msgData));
        String Status = str.substring(0,3);
        Log.d(TAG, "PSW:##########:" + String.format("%s", Status));
        if(Status.equals("060")) {
            // A status reply arriving while a control command is pending would repaint the
            // controls with the state from before the change, so it is dropped.
            if(g_ControlAction == true) return;
            String localtime = msgTemp[2];
            // msgTemp[2] needs at least 12 characters; twelve characters abcdefghijkl are shown as
            // abcd/ef/gh ij:kl after the stored zone name.
            TextTime.setText(getString(R.string.TimeZoneTitle)+" "+ g_sTimez.trim()+"\n"+getString(R.string.C_Time) +" "+localtime.substring(0,4)+"/"+localtime.substring(4,6)+"/"+localtime.substring(6,8)+" "+localtime.substring(8,10)+":"+localtime.substring(10,12));

            controlProgress.setIndeterminate(false);
            Log.d(TAG, "PSW:MQTT_SMTCN_GET_STATUS" + String.format("TagID:0x%X  %s %s", 0, msgTemp[0], msgTemp[1]));
            // Field 0 is power and field 1 is mood: exactly "1" means on, and any other text means
            // off.
            if (msgTemp[0].contentEquals("1")) {
                plugStatus = 1;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
                setProgressAnimate(controlProgress, 100);
            } else {
                plugStatus = 0;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
                setProgressAnimate(controlProgress, 0);
            }
            if (msgTemp[1].contentEquals("1")) {
                moodStatus = 1;
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
                PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
            } else {
                moodStatus = 0;
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
                PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
            }
        }else if(Status.equals("054")){  //Power control update
            String pcstr = str.substring(12,15);
            Log.d(TAG, "PSW:Power status:" + String.format("%s", pcstr));

            controlProgress.setIndeterminate(false);
            if (pcstr.equals("001")) {
                plugStatus = 1;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));
                setProgressAnimate(controlProgress, 100);
            } else {
                plugStatus = 0;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
                setProgressAnimate(controlProgress, 0);
            }
            // The pending control is finished, so the send loop's status polling resumes.
            g_ControlAction = false;

        }else if(Status.equals("055")){
            String pcstr = str.substring(12,15);
            Log.d(TAG, "PSW:Power status:" + String.format("%s", pcstr));

            controlProgress.setIndeterminate(false);
            if (pcstr.equals("001")) {
                moodStatus = 1;
                // A mood result sets the progress at once instead of animating it, and, unlike the
                // status branch, leaves the mood label colour as it was.
                controlProgress.setProgress(100);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);

            } else {
                moodStatus = 0;
                controlProgress.setProgress(0);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
            }
            g_ControlAction = false;

        }
    }



    /**
     * Parses one BLE notification. Character 0 is the tag compared with the Utils command codes,
     * and the text from index 2 is the payload. GET_STATUS is split on "=" into power, mood and
     * device time, as in the MQTT 060 case. For power and mood results, the first payload char is
     * compared with the char value 1, the raw form that BLE commands send, not the digit '1'.
     * Status is applied even while a control is pending.
     */
    private void BLE_parse_data(String str,int code) {

        String msgData = str.substring(2);
        String msgTemp[] = msgData.split("=");

        Log.d(TAG, "PSW:##########:" + String.format("%s", msgData));

        char TagID = str.charAt(0);
        Log.d(TAG, "PSW:##########:" + String.format("TagID:0x%X", (int) TagID));

        // Each reply greys the Bluetooth icon; BLES3Task's progress update brightens it again when
        // the next command goes out.
        PlugNetworkIcon.setColorFilter( getResources().getColor(R.color.grey_40));


        if (TagID == Utils.BLE_SMTCN_GET_STATUS) {
            String localtime = msgTemp[2];
            TextTime.setText(getString(R.string.TimeZoneTitle)+" "+ g_sTimez.trim()+"\n"+getString(R.string.C_Time) +" "+localtime.substring(0,4)+"/"+localtime.substring(4,6)+"/"+localtime.substring(6,8)+" "+localtime.substring(8,10)+":"+localtime.substring(10,12));

            controlProgress.setIndeterminate(false);
            Log.d(TAG, "PSW:BLE_SMTCN_GET_STATUS" + String.format("TagID:0x%X  %s %s", (int) TagID, msgTemp[0], msgTemp[1]));
            if (msgTemp[0].contentEquals("1")) {
                plugStatus = 1;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
                setProgressAnimate(controlProgress, 100);
            } else {
                plugStatus = 0;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
                setProgressAnimate(controlProgress, 0);
            }
            if (msgTemp[1].contentEquals("1")) {
                moodStatus = 1;
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
                PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
            } else {
                moodStatus = 0;
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
                PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
            }
        } else if (TagID == Utils.BLE_SMTCN_POWER_CONTRO) {
            char pstatus = msgData.charAt(0);
            Log.d(TAG, "PSW:Power status:" + String.format("%d", (int) pstatus));
            controlProgress.setIndeterminate(false);
            if (pstatus == 1) {
               plugStatus = 1;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));
                setProgressAnimate(controlProgress, 100);
            } else {
                plugStatus = 0;
                btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
                PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
                PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
                setProgressAnimate(controlProgress, 0);
            }
        } else if (TagID == Utils.BLE_SMTCN_MOOD_CONTROL) {

            char mstatus = msgData.charAt(0);
            Log.d(TAG, "PSW:Mood status:" + String.format("%d", (int) mstatus));
            controlProgress.setIndeterminate(false);

            if (mstatus == 1) {
                moodStatus = 1;
                controlProgress.setProgress(100);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOn));
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);

            } else {
                moodStatus = 0;
                controlProgress.setProgress(0);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOff));
                btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
            }

        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.devicecontrol, menu);
        return true;
    }


    /**
     * Walks every service and characteristic after discovery and rebuilds mGattCharacteristics.
     * For each 2AAA characteristic it turns on notifications locally and on the device, which is
     * how replies come back as ACTION_DATA_AVAILABLE. The UUID maps built alongside stay local to
     * this method.
     */
    private void GetGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;

        HashMap<String, String> currentServiceData = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> gattServiceList =
                new ArrayList<HashMap<String, String>>();

        ArrayList<HashMap<String, String>> gattCharacteristicList;
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicInfoList =
                new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics =
                new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceList.add(currentServiceData);
            gattCharacteristicList = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic :
                    gattCharacteristics) {

                //Set data to Char UUID value
                uuid = gattCharacteristic.getUuid().toString();

                if (gattCharacteristic.getUuid().toString().substring(4,8).equalsIgnoreCase("2AAA")) {
                    // Enable notifications on the 2AAA characteristic
                    BluetoothGattDescriptor RXdescriptor = gattCharacteristic.getDescriptors().get(0);
                    RXdescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLeService.writeDescriptor(RXdescriptor);
                }


                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicList.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicInfoList.add(gattCharacteristicList);
        }

    }

    /**
     * Builds loagindDialog with a force-finish link, without showing it; the link only sets
     * g_loagindDialog to false. What appears on screen is progressDot with the device-setting
     * text, and StopLoadingMsg dismisses loagindDialog if it was ever kept.
     */
    void BLEDeviceWaitDialog() {
        g_loagindDialog = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_progressdialog3, null);
        String comment = getString(R.string.DeviceConnectSmartSwitch);
        String title = getString(R.string.connect);

        loadingProgress = (ProgressBar)layout.findViewById(R.id.progressBar2);

        ProgressLoadingProgMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Pro);
        ProgressLoadingProgMsg.setText("");
        ProgressLoadingLogMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Log);
        ProgressLoadingLogMsg.setText("");
        ProgressLoadingComment = (TextView) layout.findViewById(R.id.textViewProgressDialog3);
        ProgressLoadingComment.setText(comment);
        ProgressLoadingFinish = (TextView) layout.findViewById(R.id.textViewProgressDialog2Finish);
        ProgressLoadingFinish.setText(R.string.ForceFinish);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);

        builder.setTitle(title);
        builder.setView(layout);
        builder.setIcon(R.drawable.ic_memory_gray_24dp);
        builder.setCancelable(false);  //설정 시 Dialog 바깥 화면 선택이 안됨.

        loagindDialog = builder.create();
        ProgressLoadingFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressLoadingLogMsg.setText(getString(R.string.ForceFinishing));
                g_loagindDialog = false;
            }
        });

        progressDot_comment.setText(getString(R.string.devicesettting));
        progressDot.show();
    }

    /**
     * Dismisses and drops loagindDialog if one exists, and hides progressDot so it can be shown
     * again later.
     */
    void StopLoadingMsg() {
        if (loagindDialog != null) {
            loagindDialog.dismiss();
            loagindDialog = null;
        }
        progressDot.hide();
    }

    void StopBLEWaitDialog() {
        progressDot.hide();
    }

    /**
     * sDeviceN is not used; the dialog always shows the generic connecting text.
     */
    void BLEWaitDialog(String sDeviceN) {
        progressDot_comment.setText(getString(R.string.deviceconnecting));
        progressDot.show();
    }

    /**
     * The Up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes without
     * setting a result, unlike Back.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.grey_900);

    }

    /**
     * Hands the result code, the sResult text, device_name and serial (taken from sno) to the
     * caller, then closes; finish() adds the exit animation.
     */
    private void ReturnToMain(int result, String sResult) {
        Intent data = new Intent();
        data.putExtra("result", sResult);
        data.putExtra("device_name", g_device_name);
        data.putExtra("serial", g_sno);
        setResult(result, data);
        finish();
    }

    // Back Arrow
    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK with "Canceled", whereas the error sheets report RESULT_CANCELED.
        ReturnToMain(RESULT_OK, "Canceled");
    }

    // Toolbar Arrow
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each device menu item opens a sub-screen with the extras this screen received,
        // device_local set to "0" and returnMain 0. Before leaving, it clears runCheckThread so
        // every loop here stops, cancels the BLE task in BLE mode and tears down the GATT link.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_device_timeconunt:
                g_iPui = new Intent(mContext, BLES3TimeT.class);
                g_iPui.putExtra("sno", g_sno);
                g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                g_iPui.putExtra("device_name", g_device_name);
                g_iPui.putExtra("device_ssid", g_device_ssid);
                g_iPui.putExtra("device_local", g_device_local);
                g_iPui.putExtra("device_q", g_device_q);
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                g_iPui.putExtra("device_blemac", mDeviceAddress);
                g_iPui.putExtra("device_ble_hashkey", HASHCODE);
                g_iPui.putExtra("returnMain", 0);
                runCheckThread=0;
                if(g_RunBLEMode == 1 && mMyTask != null) {
                    mMyTask.cancel(true);
                }
                disconnectSmartSwitch();
                startActivity(g_iPui);
                finish();
                return true;
            case R.id.action_device_timerepeat:
                g_iPui = new Intent(mContext, BLES3TimeR.class);
                g_iPui.putExtra("sno", g_sno);
                g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                g_iPui.putExtra("device_name", g_device_name);
                g_iPui.putExtra("device_ssid", g_device_ssid);
                g_iPui.putExtra("device_local", g_device_local);
                g_iPui.putExtra("device_q", g_device_q);
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                g_iPui.putExtra("device_blemac", mDeviceAddress);
                g_iPui.putExtra("device_ble_hashkey", HASHCODE);
                g_iPui.putExtra("returnMain", 0);
                runCheckThread=0;
                if(g_RunBLEMode == 1 && mMyTask != null) {
                    mMyTask.cancel(true);
                }
                disconnectSmartSwitch();
                startActivityForResult(g_iPui,REQUEST_CODE);
                finish();
                return true;
            case R.id.action_device_timezone:
                g_iPui = new Intent(mContext, BLES3TimeZ.class);
                g_iPui.putExtra("sno", g_sno);
                g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                g_iPui.putExtra("device_name", g_device_name);
                g_iPui.putExtra("device_ssid", g_device_ssid);
                g_iPui.putExtra("device_local", g_device_local);
                g_iPui.putExtra("device_q", g_device_q);
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                g_iPui.putExtra("device_blemac", mDeviceAddress);
                g_iPui.putExtra("device_ble_hashkey", HASHCODE);
                g_iPui.putExtra("returnMain", 0);
                runCheckThread=0;
                if(g_RunBLEMode == 1 && mMyTask != null) {
                    mMyTask.cancel(true);
                }
                disconnectSmartSwitch();
                startActivity(g_iPui);
                finish();
                return true;
            case R.id.action_device_update:
                    g_iPui = new Intent(mContext, S3PlugFWUpdate.class);
                    g_iPui.putExtra("sno", g_sno);
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                    g_iPui.putExtra("device_name", g_device_name);
                    g_iPui.putExtra("device_ssid", g_device_ssid);
                    g_iPui.putExtra("device_local", g_device_local);
                    g_iPui.putExtra("device_q", g_device_q);
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_iPui.putExtra("device_blemac", mDeviceAddress);
                    g_iPui.putExtra("device_ble_hashkey", HASHCODE);
                    g_iPui.putExtra("returnMain", 0);
                    runCheckThread = 0;
                    if (g_RunBLEMode == 1 && mMyTask != null) {
                        mMyTask.cancel(true);
                    }
                    disconnectSmartSwitch();
                    // The firmware update item keeps this screen open. On return, onResume sets
                    // runCheckThread to 1 again and reconnects from scratch.
                    startActivityForResult(g_iPui,REQUEST_CODE);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every control path sends the opposite of the last reported state: char 1 or 0 in BLE mode,
     * the digit "1" or "0" for MQTT. Each also marks g_ControlAction until the reply. Example with
     * immediate control off and mood selected (BtnSelected 1): a tap on power shows the power
     * state, sends nothing and sets BtnSelected to 0; a second tap on power sends.
     */
    @Override
    public void onClick(View v) {
        // One QItem per tap; its fields are filled only on the paths that queue it.
        QItem Qmsg = new QItem();

        if (v == btnPlug) {

            // A BLE command still waiting for its reply blocks every control tap.
            if (g_ble_send_check == 1){
                return;
            }
            // The preview shows the current state, not the requested one, until a reply repaints
            // it.
            if (plugStatus == 0) {
                controlProgress.setProgress(0);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
            } else {
                controlProgress.setProgress(100);
                if (IsWhiteControlBack==false)
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));
            }

            // Sends at once when immediate control is on, or when power was already the selected
            // control.
            if (IsImmeControl || BtnSelected == 0) {
                if (g_ble_send_check == 1){
                    return;
                }
                // The spinner and the Control label stay until a parser sets a determinate value.
                controlProgress.setIndeterminate(true);
                PlugLoading.setText(getString(R.string.Control));
                if (plugStatus == 0 ) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        // BLE frames carry the raw value 1 as one char; MQTT messages carry the
                        // digit instead.
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",1);
                        else
                            Qmsg.Msg = "1";
                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_POWER_CONTRO;
                        // offer does not wait. If the slot is taken the tap is dropped, and
                        // g_ControlAction is cleared so status polling is not held off by a
                        // command that was never queued.
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        if (g_ble_send_check == 1){
                            return;
                        }
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;

                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",0);
                        else
                            Qmsg.Msg = "0";
                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_POWER_CONTRO;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Power becomes the centre button's target whether or not a command went out.
            BtnSelected = 0;
        } else if (v == btnMood) {

            if (g_ble_send_check == 1){
                return;
            }

            if (moodStatus == 0) {
                controlProgress.setProgress(0);
                if (IsWhiteControlBack == false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
            }else{
                controlProgress.setProgress(100);
                if (IsWhiteControlBack == false)
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                else
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOn));
            }

            // Mood follows the same rule: it sends when immediate control is on or when mood was
            // already selected.
            if (IsImmeControl || BtnSelected == 1) {
                if (g_ble_send_check == 1){
                    return;
                }
                controlProgress.setIndeterminate(true);
                PlugLoading.setText(getString(R.string.Control));
                if (moodStatus == 0) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",1);
                        else
                            Qmsg.Msg = "1";
                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_MOOD_CONTROL;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",0);
                        else
                            Qmsg.Msg = "0";
                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_MOOD_CONTROL;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Mood becomes the centre button's target whether or not a command went out.
            BtnSelected = 1;
        }else if(v == PlugMainProgBtn){
            if (g_ble_send_check == 1){
                return;
            }
            controlProgress.setIndeterminate(true);
            if (BtnSelected == 0) {
                PlugLoading.setText(getString(R.string.Control));
                if (plugStatus == 0) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",1);
                        else
                            Qmsg.Msg = "1";
                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_POWER_CONTRO;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",0);
                        else
                            Qmsg.Msg = "0";

                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_POWER_CONTRO;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }else{
                if (g_ble_send_check == 1){
                    return;
                }
                PlugLoading.setText(getString(R.string.Control));
                if (moodStatus == 0){
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",1);
                        else
                            Qmsg.Msg = "1";

                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_MOOD_CONTROL;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        if(g_RunBLEMode == 1)
                            Qmsg.Msg = String.format("%c",0);
                        else
                            Qmsg.Msg = "0";

                        Qmsg.sType=0;
                        Qmsg.mCode = (char) Utils.BLE_SMTCN_MOOD_CONTROL;
                        if (!SendQ.offer(Qmsg, 0, TimeUnit.MILLISECONDS)) g_ControlAction = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if(v == btnschedule){
            // Opens the schedule screen with this screen's extras plus s3device_q, then stops all
            // loops and closes. In BLE mode the GATT link is released first; in MQTT mode the send
            // task is cancelled.
            g_iPui = new Intent(mContext, BLES3TimeS.class);
            g_iPui.putExtra("sno", g_sno);
            g_iPui.putExtra("iMe", String.valueOf(g_iMe));
            g_iPui.putExtra("device_name", g_device_name);
            g_iPui.putExtra("device_ssid", g_device_ssid);
            g_iPui.putExtra("device_local", g_device_local);
            g_iPui.putExtra("device_q", g_device_q);
            g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
            g_iPui.putExtra("s3device_q", g_device_q);
            g_iPui.putExtra("device_blemac", mDeviceAddress);
            g_iPui.putExtra("device_ble_hashkey", HASHCODE);
            g_iPui.putExtra("returnMain", 0);
            runCheckThread=0;
            if(g_RunBLEMode == 1) {
                if (mMyTask != null) mMyTask.cancel(true);
                disconnectSmartSwitch();
            }else{
                tt.cancel(true);
            }
            startActivity(g_iPui);
            finish();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Every close path goes through here, so the end animation pairs with the start animation set
     * in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Looks up this device's time zone in the timeiot table by serial, quoted with
        // sqlEscapeString so it is read as a literal. When no row exists, it inserts one with
        // main_id and an empty stime.
        mdbh = new DatabaseHelper(mContext);
        String sqlTI = "SELECT * FROM timeiot where main_id ="+DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
        String sTM ="";
        g_sTimez = "";
        Cursor cT = mdbh.selectQuery(sqlTI);

        if(cT == null || cT.getCount() == 0){
            ContentValues values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("stime", sTM);
            mdbh.insertNewTimeTable(values);

        }
        else {
            if (cT.moveToFirst()) {
                g_sTimez = cT.getString(cT.getColumnIndex("timez"));
                if(g_sTimez == null) g_sTimez ="";
            }
        }
        cT.close();

        // A missing or empty zone falls back to Asia/Seoul, which the time labels and Mqtt_Status
        // then use.
        if(g_sTimez.isEmpty()){
            g_sTimez = "Asia/Seoul";
        }

        mac = Utils.strMAC;
        // Set back to 1 so the loops can run again after onStop or a sub-screen cleared the flag.
        runCheckThread=1;
        g_checktime =0;
        g_ConnectCheck=0;

        // These g_mqtt values feed initMQTT; Mqtt_Start later loads the send loop's own g_sw1mqtt
        // values.
        sAddress = Utils.g_mqttip;
        sUserName = Utils.g_mqttuid;
        sPassword = Utils.g_mqttupw;

        // Example: device_q "home/S3-12" gives index 5 and destination "S3-12". When "S3-" is
        // absent (-1) or at index 0, the whole value is kept, and index 0 would give the same
        // string anyway.
        int st_index = g_device_q.indexOf("S3-");
        Log.d(TAG, "PSW:77777777 " + String.format("%d", st_index));
        if (st_index > 0) {
            sDestination = g_device_q.substring(st_index);
        }else
            sDestination = g_device_q;
         // State is reset before connecting, so nothing stale shows before the first reply;
         // FindBLEDevice 0 lets the scan timeout fall back.
         moodStatus=0;
         plugStatus=0;
         FindBLEDevice=0;
         // Without BLE support, or from Android M on without coarse location permission, the
         // screen returns to the caller with RESULT_CANCELED instead of scanning.
         if(g_RunBLEMode == 1){
             if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                 showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                 ReturnToMain(RESULT_CANCELED, "No Bluetooth Features");
                 return;
             }

             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                     ReturnToMain(RESULT_CANCELED, "Location permisssion");
                     return;
                 }
             }
             runCheckThread=1;
             Log.d(TAG,"PSW:Find BLe Device:");
             FindBleDevice();
        }else {

            Log.d(TAG, "PSW:Mqtt_Start##########:" + sDestination);
            Mqtt_Start();
        }
        // Shows the mode chosen so far; in BLE mode it shows Bluetooth even while the scan may
        // still fall back to MQTT.
        CheckNetworkState();
    }



    @Override
    protected void onStop() {
        // Clearing runCheckThread ends every loop at its next check, and the control flags are
        // reset so a resumed screen starts polling normally. Both MQTT links are closed if
        // connected, and any exception is only printed.
        super.onStop();
        runCheckThread = 0;
        g_checktime = 0;
        g_ControlAction = false;
        g_ControlActionCnt = 0;

        try {
            Thread.sleep(100);
            if (connection!=null && connection.isConnected()) {
                disconnect();
            }
            // The connection that Mqtt_Start opened; onResume opens a new one.
            if (Mqttconnection != null && Mqttconnection.isConnected()) {
                Mqttconnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // In MQTT mode mMyTask is null, so cancel throws; the catch absorbs the exception, and
        // disconnectSmartSwitch is then not reached.
        super.onDestroy();
        try {
            runCheckThread = 0;
            mMyTask.cancel(true);

            disconnectSmartSwitch();
        }catch(Exception e){
        }
    }

    /**
     * Unlike disconnecS3, it does not check mConnected. When the receiver was never registered, as
     * in MQTT mode, unregisterReceiver throws IllegalArgumentException; that is caught, and the
     * remaining steps are skipped.
     */
    private void disconnectSmartSwitch(){
        try {
            unregisterReceiver(mGattUpdateReceiver);
            mBluetoothLeService.disconnect();
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
            mConnected = false;
        }catch (IllegalArgumentException e) {
        }

    }


    /**
     * Connects as soon as the service is bound. If initialize() fails, the service stays bound but
     * unconnected, no GATT broadcast arrives, and BLES3Task keeps waiting for discovery.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    /**
     * Animates the progress property from its current value to progressTo over 500 ms, slowing
     * towards the end; for example from 0 to 100 when the plug reports on.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo) {

        int pro = pb.getProgress();
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pro, progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    /**
     * Long-running MQTT send loop. It takes commands from SendQ, sends each through sendTask and
     * hands the reply to the UI thread for MQTT_parse_data. When the queue stays empty it queues
     * its own status request, which keeps the screen current.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer>  {
        QItem Qmsg ;
        private String sMSG;
        private String returnMSG;
        private String ErrMSG; //Error message
        private String LMsg; //Result status
        /**
         * Milliseconds each sendTask attempt waits for a reply: 50 s.
         */
        int wait_ble =50000;
        private int iStatusChk;
        /**
         * Runs on the UI thread. Value 99 parses returnMSG when LMsg says OK, or shows a
         * ping-failure toast after a 300 ms sleep when it says ERROR. Value 1 refreshes the
         * network labels and icon. Every update resets g_checktime to 0.
         */
        @Override
        protected void onProgressUpdate(Integer... str) {
            super.onProgressUpdate(str);

            g_checktime =0;

            if(str[0] == 99){  //Finish or Next Get or Add(Transe)
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
                if(LMsg.indexOf("ERROR")>=0){
                    SystemClock.sleep(300);
                    showToastMSG(getString(R.string.SetInfoSPlugPingFail), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                }else if(LMsg.indexOf("OK")>=0){
                    MQTT_parse_data(returnMSG,1);
                }

            }else if(str[0] == 1) {  //Check Network

                CheckNetworkState();
                if(IsWhiteControlBack)
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
                else
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);
            }else if(str[0] == 2) {
            StopBLEWaitDialog();
            } else if(str[0] == 90) {
                StopBLEWaitDialog();
                g_BLEMsg = getString(R.string.SocketError3);
                showBottomSheetErrorMsg(getString(R.string.Disconnect), g_BLEMsg, "", true);
            }else if(str[0] == 92) {
                StopBLEWaitDialog();
                g_BLEMsg = getString(R.string.SAP3DeviceNoRply);
                showBottomSheetErrorMsg(getString(R.string.Disconnect), g_BLEMsg, "", true);
            }

        }

        /**
         * Checks the queue once a second. idleCount rises on each empty check, so the sixth
         * consecutive empty check (about five seconds) queues GET_STATUS, unless a control command
         * is pending. A queued item resets the count, is sent, and on success goes to the UI
         * thread as progress 99.
         */
        @Override
        protected Integer doInBackground(String... str) {

            int idleCount = 0;
            int ret =99;
            LMsg ="ERROR";
            ErrMSG = getString(R.string.ErrorSend);

            sMSG = str[0];
            while(runCheckThread == 1) {
                try {
                    if (SendQ.isEmpty()) {
                        idleCount++;
                        if (!SendQ.isEmpty())
                            idleCount = 0;
                        if (idleCount > 5) {
                            idleCount = 0;
                            if(g_ControlAction == false)
                                Mqtt_Status();
                        }
                        Thread.sleep(1000);
                    }else{
                        idleCount = 0;
                        Qmsg = SendQ.take();
                        // Only type 0 items are sent; any other item is taken and discarded with
                        // ret unchanged.
                        if(Qmsg.sType == 0) {
                            publishProgress(1);
                            ret = sendTask(Qmsg.Msg, Qmsg.mCode);
                        }
                        // A failed send, -1 for no connection or -3 after five failed attempts,
                        // ends the loop. No more updates arrive until onResume starts a new task.
                        if (ret == -2) {
                            ErrMSG = getString(R.string.Check_Internet);
                            break;
                        } else if (ret == -1) {    //MQTT connect error
                            ErrMSG = getString(R.string.Check_Internet);
                            break;
                        }else if (ret == -3) {    //MQTT exception
                            ErrMSG = getString(R.string.Check_Internet);
                            break;
                        }else if (ret == 1){
                            LMsg = "OK";
                            publishProgress(99);   //Finish or Next Get or Add(Transe)
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            publishProgress(99);   //Finish or Next Get or Add(Transe)
            return ret;
        }



        /**
         * Publishes one command and waits for its reply, retrying the whole exchange up to five
         * times. The message is three uppercase hex digits of mCode, then HASHCODE, then the
         * 30-char reply topic, then the payload length as a space-padded three-wide number, then
         * the payload. Example: mCode 10 and payload "1" give "00A" + HASHCODE + topic + "  1" +
         * "1". Returns 1 on success.
         */
        private int sendTask(String data, int mCode) {

            int count =1;

            while(true) {

                try {

                    boolean success = true;
                    // No reconnect once onStop has stopped the loops and closed the connection.
                    if(Mqttconnection .isConnected() == false) {
                        success = runCheckThread == 1 && Mqtt_Connect() == 1;
                    }
                    if(success == false){
                        // Without a connection it returns -1 at once, outside the five-attempt
                        // retry.
                        return -1;
                    }

                    sDestination = sDestination.trim();
                    String code = String.format("%03X", mCode);
                    mDeviceAddress.toLowerCase().replace(":","");
                    // rightPad then substring keeps the topic exactly 30 chars: a 17-char value
                    // gets 13 spaces and a longer one is cut at 30. The same padded text goes into
                    // the message, so its length is fixed.
                    String replyTopic = StringUtils.rightPad(mac, 30).substring(0,30);
                    sMessage = code+HASHCODE+replyTopic+String.format("%3d",data.length())+data;
                    Log.d(TAG, "PSW:sendTask ########## sMessage:" + sMessage);

                    // Subscribing before publishing means a reply sent right away is not missed;
                    // the topic is dropped again after each reply.
                    final Topic[] topics = {new Topic(Buffer.utf8(replyTopic), QoS.AT_MOST_ONCE)};
                    Mqttconnection.subscribe(topics);

                    Mqttconnection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                    // receive blocks this background thread for up to wait_ble. Any exception in
                    // this block, from connect, subscribe, publish or receive, counts as one
                    // failed attempt.
                    Message smsg = Mqttconnection.receive(wait_ble, TimeUnit.MILLISECONDS);
                    byte[] rmsg = smsg.getPayload();
                    String rmesg = new String(rmsg);
                    smsg.ack();

                    Mqttconnection.unsubscribe(new String[]{replyTopic});
                    returnMSG = rmesg;
                    Log.d(TAG, "PSW:########## returnMSG:" + returnMSG);
                    // A completed exchange also clears the reply flag that control taps check.
                    g_ble_send_check = 0;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "########### Send Mqtt Read Time Out");
                    // count starts at 1 and is compared before it is incremented: failures one to
                    // four retry, and the fifth returns -3, so there are at most five attempts.
                    if (count++ < 5)  continue;
                    else return -3; //Exception Error

                }
            }

            return 1;

        }

    }

    /**
     * Watchdog loop. It sleeps 8 s at a time; the first time g_ConnectCheck is still 0 after a
     * sleep, it shows the connection error sheet, which closes the screen, and ends. A nonzero
     * value keeps it waiting, and cancel(true) interrupts the sleep so the loop sees isCancelled
     * and stops.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... arg0) {
            while (!isCancelled()) {
                try {
                    Thread.sleep(8000);
                    if(g_ConnectCheck != 0)
                        continue;
                    publishProgress(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                break;
            }
            return 0;
        }

        // This is called each time you call publishProgress() （UI 스레드와 통신하기 위한 메소드)
        @Override
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            controlProgress.setIndeterminate(false);
            showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle),getString(R.string.ErrorConnect),"",true);
            PlugLoading.setText(getString(R.string.ErrorControl));
        }
    }

    /**
     * Builds the second client from sAddress, sUserName and sPassword as onResume set them. It
     * uses the same client-id scheme and five connect attempts as Mqtt_Init, and resets
     * g_ConnectCheck to 0.
     */
    private void initMQTT() {

        g_ConnectCheck=0;
        mqtt = new MQTT();
        mqtt.setClientId(mac+Utils.getTime());
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }
        if ((sUserName != null) && !(sUserName.equals(""))) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if ((sPassword != null) && !(sPassword.equals(""))) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }
        mqtt.setConnectAttemptsMax(5);
        connection = mqtt.blockingConnection();
    }

    /**
     * 1 on success, 0 when connect() throws; the exception is only printed.
     */
    private int connect() {
        try {
            connection.connect();
        } catch (Exception e) {

                e.printStackTrace();
                return 0;


        }
        return 1;
    }

    /**
     * Closes the link if it is open and drops the builder; exceptions are only logged.
     */
    private void disconnect() {
        try {
            if(connection.isConnected()) connection.disconnect();
            mqtt = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * Updates the mode label, network label and icon, then returns a status. It gives 0 when the
     * network is usable, -1 while the Wi-Fi SSID lookup still reports CHECKING, and -3 with no
     * network. Mobile data counts as usable. In BLE mode it only shows the Bluetooth labels and
     * returns 0.
     */
    private int CheckNetworkState(){
        int rtn = 0;

        int conn = Utils.getConnectivityStatus(mContext);
        if(g_RunBLEMode == 1){
            PlugOpmode.setText(getString(R.string.csLabel_offlineMode));
            PlugNetworkIcon.setImageResource(R.drawable.ic_bluetooth_black_48dp);
            PlugNetworkIcon.setColorFilter(getResources().getColor(R.color.grey_40));
            PlugWifi.setText(getString(R.string.C_Bluetooth));
        }else{
            PlugOpmode.setText(getString(R.string.csLabel_onlineMode));

            if (Utils.TYPE_WIFI == conn) {
                String msg = Utils.getCSSID(mContext);
                if (msg.indexOf("CHECKING") >= 0) {
                    PlugWifi.setText(getString(R.string.connecting));
                    PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
                    if(IsWhiteControlBack)
                        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
                    else
                        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
                    rtn = -1;

                } else {
                    PlugWifi.setText(getString(R.string.C_SSID) + " " + Utils.getCSSID(mContext));
                    if(IsWhiteControlBack)
                        PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
                    else
                        PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
                }
            } else if (Utils.TYPE_MOBILE == conn) {
                PlugWifi.setText(getString(R.string.C_MobileData));
                if(IsWhiteControlBack)
                    PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
                else
                    PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
            } else {
                PlugWifi.setText(getString(R.string.C_NoNetwork));
                PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
                if(IsWhiteControlBack)
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
                else
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
                rtn=-3;
            }
        }
        return rtn;
    }


    /**
     * Handles the STATUS path fed through ThreadCheckQ. It stops without sending when the network
     * is not usable or the link cannot connect, resetting g_checktime so TimeTask tries again.
     * Otherwise it starts a new MQTTSendSocketTask with str as its argument.
     */
    private void MQTTsend(String str,int code) {

        if(CheckNetworkState()!=0) {
            g_checktime = 0;
            return;
        }

        if (!connection.isConnected()) {
            if (connect() == 0) {
                g_checktime =0;
                if(g_ControlAction == true){
                    // Example: the fifth consecutive failure finds a count of 4 > 3, shows the
                    // snackbar and starts counting again from 0.
                    if(g_ControlActionCnt > MAX_CONNECTION_RETRY ){
                        showRetMSGSB(getString(R.string.Check_Internet));
                        g_ControlActionCnt = 0;
                    }else
                        g_ControlActionCnt++;
                }
                return;
            }
        }
            // Set to 1 so TimeTask waits until the new task's first progress update resets it.
            g_checktime =1;
            if(IsWhiteControlBack)
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
            else
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);


        MQTTSendSocketTask tt = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str);
        else
            tt.execute(str);
    }

    /**
     * Every 5 s, when g_checktime is 0, it marks a request in flight and puts a STATUS request
     * into the ThreadCheckQ queue through Put. The request is type 1 with the text "STATUS" plus
     * Utils.strMAC. It then waits 2 s more, and an interrupt is only printed.
     */
    public class TimeTask extends Thread {
        @Override
        public void run() {
            while(runCheckThread == 1){
                try {
                    Thread.sleep(5000);  //1000ms = 1 sec
                    if(g_checktime ==0) {

                            g_checktime =1;
                            QItem Qmsg = new QItem();
                            if (g_iMe == 1) {
                                Qmsg.Msg = "STATUS" + mac;

                            } else {
                                Qmsg.Msg = "STATUS" + mac;

                            }
                            Qmsg.sType=1;
                            // Checked again right before Put, so no request is queued after the
                            // screen has stopped.
                            if(runCheckThread == 1) {
                                T1.Put(Qmsg);
                            }
                            Thread.sleep(2000);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void execute() {
        }
    }


    /**
     * One queued command. Msg is the payload; mCode is the command code, which BLE sends as the
     * frame's first char and MQTT formats as three hex digits. sType is 0 for device commands sent
     * by the send loops and 1 for TimeTask's STATUS requests.
     */
    public class QItem {
        String Msg;
        char mCode;
        int sType;
    }


    /**
     * Consumer for the queue it is built with. It blocks on take, then runs MQTTsend on the UI
     * thread with the item's Msg and sType. Because take blocks, a cleared runCheckThread is
     * noticed only after the next item or an interrupt.
     */
    public class ThreadCheckQ extends Thread {
        protected BlockingQueue<QItem> queue = null;

        public ThreadCheckQ(BlockingQueue<QItem> fromclient) {
            this.queue = fromclient;
        }

        QItem msg;
        @Override
        public void run() {
            while (runCheckThread == 1) {
                try {
                    Thread.sleep(100);
                    msg = this.queue.take();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(runCheckThread == 1)
                                MQTTsend(msg.Msg,msg.sType);
                        }
                    });
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * put waits while the queue has no free slot.
         */
        public void Put(QItem msg) throws InterruptedException {
            this.queue.put(msg);
        }

    }

    // UI Thread
    private class CallMQTTUITaskPUI extends AsyncTask<String, Integer, Integer> {

        private String LogTitle; //Error message
        private String LogMsg; //Error message
        private String LogMsg2; //Error message


        /**
         * Value 1 dismisses the wait dialog and shows the socket error sheet, which closes the
         * screen. Value 2 shows WaitProgDailog, and any other value dismisses it. WaitProgDailog
         * must exist before this task runs.
         */
        @Override
        protected void onProgressUpdate(Integer... str) {
            super.onProgressUpdate(str);
            if (str[0] == 1) {
                WaitProgDailog.dismiss();
                showBottomSheetErrorMsg(LogTitle, LogMsg,LogMsg2,true);
            } else if (str[0] == 2) {
                WaitProgDailog.show();
            } else {
                WaitProgDailog.dismiss();
            }
        }

        /**
         * Waits for any connectivity, checking once a second. Checks one to five show the wait
         * dialog, and the sixth gives up with the error sheet, so it waits about five seconds.
         * Once connected it starts g_iPui for a result, so g_iPui must be set first.
         */
        @Override
        protected Integer doInBackground(String... str) {

            int  count = 0;

            LogTitle="";
            LogMsg="";
            LogMsg2="";

            while (Utils.getConnectivityStatus(mContext) ==  Utils.TYPE_NOT_CONNECTED) {
                if (++count > 5) {
                    LogTitle=getString(R.string.SocketErrorTitle);
                    LogMsg = getString(R.string.SocketError3);
                    LogMsg2 = getString(R.string.SocketError3_2);
                    publishProgress(1);
                    return 0;
                }
                publishProgress(2);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            startActivityForResult(g_iPui,REQUEST_CODE);
            publishProgress(99);
            return 0;
        }
    }



    /**
     * Shown only while runCheckThread is 1, so messages that arrive after onStop are dropped.
     */
    void showRetMSG(String ErrMsg) {
        if (runCheckThread == 1) {
            Utils.uShowRetMSG(mContext, ErrMsg);
        }
    }
    /**
     * Same gate; a snackbar on coordinatorPlugUI for 3000 ms.
     */
    void showRetMSGSB(String ErrMsg) {
        if (runCheckThread == 1) {
            Utils.uShowSnackBarMSG(coordinatorPlugUI, ErrMsg,3000,true);
        }
    }

    /**
     * Custom toast with white text on a dark card. TPOS_TOP places it 60 px down from the top,
     * TPOS_CENTER centres it, and TPOS_BOTTOM uses the bottom gravity with a y offset of -60; any
     * other value keeps the default position.
     */
    private void showToastMSG(String ErrMsg, int mTime,int mPosition) {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(Color.WHITE);
        text.setText(ErrMsg);
        CardView lyt_card = (CardView) layout.findViewById(R.id.lyt_card);
        lyt_card.setCardBackgroundColor(getResources().getColor(R.color.overlay_dark_50));

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(mTime);
        if (mPosition == TPOS_TOP)
            toast.setGravity(Gravity.TOP, 0, 60);
        else if (mPosition == TPOS_CENTER)
            toast.setGravity(Gravity.CENTER, 0, 0);
        else if (mPosition == TPOS_BOTTOM)
            toast.setGravity(Gravity.BOTTOM, 0, -60);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Collapses the persistent sheet, then shows a floating sheet with the title and messages.
     * Passing msg2 as "" hides the second description line. Both buttons dismiss it, and with
     * isFinish true they also return RESULT_CANCELED with "Error" and close the screen.
     */
    public void showBottomSheetErrorMsg(String title, String msg, String msg2, boolean isFinish) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final Boolean chkFinish = isFinish;
        final View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
        if (msg != "")
            ((TextView) view.findViewById(R.id.description)).setText(msg);
        if (msg2 == "")
            ((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.description2)).setText(msg2);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatFail.dismiss();
                if (chkFinish)
                    ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtSheetFloatFail.dismiss();
                if (chkFinish)
                    ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        // A new sheet is built on each call and replaces the field's previous value.
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mBtSheetFloatFail.show();
        // Attached after show(); it clears the field once the sheet is gone.
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatFail = null;
            }
        });
    }


    /**
     * BLE send loop. It idles until GATT discovery, then sends each queued command and resends it
     * once a second until a reply clears g_ble_send_check. Only one command is in flight at a
     * time, which is why control taps are refused while that flag is 1.
     */
    private class BLES3Task extends AsyncTask<String, Integer, Integer>  {

        private int idleCount;
        private int scount;
        QItem Qmsg;

        /**
         * Value 1, sent as a command goes out, refreshes the labels and brightens the Bluetooth
         * icon; the final 99 changes nothing here.
         */
        @Override
        protected void onProgressUpdate(Integer... str) {
            super.onProgressUpdate(str);
            if (str[0] == 1) {
                CheckNetworkState();
                if (IsWhiteControlBack)
                    PlugNetworkIcon.setColorFilter(getResources().getColor(R.color.grey_90));
                else
                    PlugNetworkIcon.setColorFilter(getResources().getColor(R.color.grey_3));
            }
        }

        @Override
        protected Integer doInBackground(String... str) {

            idleCount = 0;
            // While discovery is pending, the short-circuit skips ProcessMSG_Connect. It returns
            // true on every path, so each pass ends with a BLE_DELAY sleep.
            while (runCheckThread ==1) {
                if ( !mGattDiscovered || ProcessMSG_Connect())
                    SystemClock.sleep(Utils.BLE_DELAY);
            }
            publishProgress(99);
            return null;
        }

        /**
         * Sends at most one queued command per call. Nothing happens until mConnected and
         * mGattDiscovered are true and mGattDataReady is false. The return value only tells the
         * caller to sleep.
         */
        boolean ProcessMSG_Connect() {

            try {
                if (mConnected && mGattDiscovered) {
                    if (!mGattDataReady) {
                        idleCount = 0;
                        if (!SendQ.isEmpty()) {
                            publishProgress(1);
                            Qmsg = SendQ.take();
                            Log.v(TAG, "PSW:SendQ:["+HASHCODE+"]"+Qmsg.Msg);
                            // Set before the write, so a reply that arrives during the write still
                            // clears it afterwards instead of being overwritten.
                            g_ble_send_check = 1;
                            SendLEData(String.format("%c", Qmsg.mCode),HASHCODE,Qmsg.Msg);
                            scount = 0;
                            // Timing: after the first write it waits 1 s, then makes up to six
                            // more writes, one second apart (scount 1 to 6), while no reply has
                            // come. That is at most seven writes per command, each preceded by the
                            // BLE_DELAY sleep in SendLEData.
                            SystemClock.sleep(1000);
                            // Resend until a reply arrives or the retries run out
                            while (true) {
                                if(g_ble_send_check != 1){
                                    break;
                                }
                                scount++;
                                SystemClock.sleep(1000);
                                SendLEData(String.format("%c", Qmsg.mCode),HASHCODE,Qmsg.Msg);
                                Log.v(TAG, "PSW:Re SendQ:["+HASHCODE+"]"+Qmsg.Msg);

                                if (scount > 5) {
                                    scount = 0;
                                    break;
                                }
                            }
                        } else {
                            idleCount++;
                            if (!SendQ.isEmpty()) {
                                idleCount = 0;
                            }
                            if (idleCount > 5) {
                                idleCount = 0;
                            }
                            return true;
                        }

                    }

                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

    }



}
