/*
 * Static helpers for an Android app: formatting the local time, applying a saved language
 * preference, reporting Wi-Fi and mobile status, reading and caching the Wi-Fi MAC address,
 * showing dialogs and snackbars, joining a Wi-Fi network by SSID, pinging a host, and comparing
 * dotted version strings. Shared state lives in public static fields: version strings, the cached
 * MAC in strMAC, connection type codes, and BLE command codes. get_macaddress fills strMAC from
 * preferences or from getMacAddr, and getConnectivityStatusString builds on getConnectivityStatus.
 * Both version checks turn strings into integers through VersionNumber.
 */
package com.alvirex.miotconnect.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.view.View;

import com.alvirex.miotconnect.R;

import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members and is never subclassed, so callers use it through the class name.
 */
public final class Utils {

    /**
     * Dotted version strings in the form VersionNumber reads, so they can be passed to
     * VserionCheck or RTimeMenuCheck.
     */
    public static String TTime_VERSION = "1.1.8";
    public static String RTime_VERSION = "1.1.8";
    public static String SPLUG_VERSION = "1.1.9";

    public static String SAPS3_VERSION = "1.0.4";
    public static String SAPSW3_VERSION = "1.0.8";

    public static String getTime() {
        // Builds a new formatter on each call and formats in the device's default zone, so two
        // devices in different zones give different text for the same instant, e.g. "2000-01-02
        // 03:04:05".
        long TimeStamp = System.currentTimeMillis();
        Date date = new Date(TimeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String formatDate = simpleDateFormat.format(date);
        return formatDate;

    } // end of getTime

    public static final void changeLanguage(final Context context) {

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The value is a language tag: two letters, optionally followed by one separator
            // character and a country code. A missing or empty value keeps the current default
            // locale.
            String lang = sharedPref.getString("language", "");

            Locale locale;

            if (lang != null && lang.length() != 0) {
                String country;

                // The separator at index 2 is skipped, so "ko_KR" and "ko-KR" both become language
                // "ko" with country "KR", while "en" becomes a language-only locale.
                if (lang.length() > 3) {
                    country = lang.substring(3);
                } else {
                    country = null;
                }

                if (country != null) {
                    locale = new Locale(lang.substring(0, 2), country);
                } else {
                    locale = new Locale(lang);
                }
            } else {
                locale = Locale.getDefault();
            }

            // Setting the JVM default as well as the resources configuration keeps later getTime
            // and Locale-based formatting in step with the UI language. Any failure is printed and
            // the old language stays in place.
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;

            context.getResources().updateConfiguration(config, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end of changeLanguage

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnManager.getActiveNetworkInfo();

        // Returns true only when an active network exists, is connected and is Wi-Fi; a connected
        // mobile network gives false.
        if (mWifi != null) {
            if (mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    } // end of isWifiAvailable

    /**
     * These are this class's own codes, not ConnectivityManager's type values;
     * getConnectivityStatus maps the Android types onto them.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_BLE = 3;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Filled by get_macaddress; it stays empty until that method has run.
     */
    public static String strMAC = "";

    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named "wlan0" is examined. If none exists or enumeration
                // throws, the loop ends and the fixed fallback address at the end is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface with no hardware address yields an empty string rather than
                // the fallback.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is masked to 0..255 and printed as two uppercase hex digits plus a
                    // colon, e.g. bytes 0x0A, 0xFF give "0A:FF:"; the trailing colon is then
                    // removed.
                    res1.append(String.format("%02X:", b & 0xff));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    public static final void get_macaddress(Context context) {

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String strTemp = sharedPref.getString("macaddress","");

            // The MAC is stored under "macaddress" on first use and read back afterwards. An empty
            // result from getMacAddr is stored as empty, so the lookup runs again on the next
            // call.
            if(strTemp == null || strTemp.length() == 0 ) {
                strMAC = getMacAddr();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("macaddress", strMAC);
                editor.commit();
            }
            else {
                strMAC = strTemp;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    } // end of get_macaddress,

    public static final void uShowRetMSG(Context context, String strMSG) {

        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
        alertDialog.setTitle("");
        alertDialog.setMessage(strMSG);
        // The listener does nothing, so pressing the button only dismisses the dialog.
        alertDialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

    } // end of uShowRetMSG

    public static final void uShowSnackBarMSG(View view, String strMSG, int delayTime, boolean isAction) {

        Snackbar snackbar;
        // Both branches add the same dark background. The only difference is the listener: with a
        // null listener Snackbar hides the action button, while the empty listener shows a button
        // that just dismisses the bar.
        if(isAction) {
            snackbar = Snackbar.make(view, strMSG, Snackbar.LENGTH_LONG)
                    .setAction(R.string.confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.getView().setBackgroundColor(0x99000000);
        } else {
            snackbar = Snackbar.make(view, strMSG, Snackbar.LENGTH_LONG)
                    .setAction(R.string.confirm, null);
            snackbar.getView().setBackgroundColor(0x99000000);
        }

        // delayTime replaces the LENGTH_LONG given to make, so the caller's value decides how long
        // the bar stays.
        snackbar.setDuration(delayTime);
        snackbar.show();

    } // end of uShowSnackBarMSG

    public static final String getCSSID(Context mContext) {

        String curSSID = "CHECKING_WIFI";
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Returns the "CHECKING_WIFI" marker unless the supplicant has finished associating. The
        // SSID Android reports is normally wrapped in double quotes, which is why
        // uSplugConnectWiFi compares against quoted names.
        if(wifiInfo.getSSID() != null && (wifiInfo.getSupplicantState().toString().equals("COMPLETED")))
            curSSID = wifiInfo.getSSID();

        return curSSID;

    } // end of getCSSID


    /**
     * Return codes: -1 when Wi-Fi is off; 1 when the current SSID already matches, or after the
     * offline removal path; 2 when a saved network was enabled but the current SSID does not match
     * yet; 0 when no saved network matches. With isReconnect true, strSSID must already be quoted,
     * because it is compared as given.
     */
    public static final int uSplugConnectWiFi(Context mContext,  String preix, String strSSID, boolean isReconnect, int onoffline ) {

        boolean isBool = false;
        String strConn = strSSID;
        // For example, preix "" and strSSID "ABC" give strConn "\"ABC\"", matching the quoted form
        // in WifiConfiguration.SSID and WifiInfo.getSSID().
        if(isReconnect == false) {
            strConn = "\"" + preix + strSSID + "\"";        // isReconnect == false, preix:"", postfix:"\""
        }

        WifiManager wc = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if(wc.isWifiEnabled() == false) return -1;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        //START:	만약 SSID가 이전에 시도되었던 것이라면, 이저장 정보는 삭제 시키부록함

        if (onoffline == 0) {
            // With onoffline 0, the saved entry for this SSID is removed and Wi-Fi reconnects to
            // whatever else is saved. The method returns 1 whether or not an entry was found.
            List<WifiConfiguration> sl = wc.getConfiguredNetworks();
            Iterator<WifiConfiguration> itr = sl.iterator();
            while (itr.hasNext()) {
                WifiConfiguration conf = itr.next();
                if (conf.SSID != null && conf.SSID.equals(strConn)) {
                    wc.removeNetwork(conf.networkId);
                    wc.disconnect();
                    wc.reconnect();
                    break;
                }
            }
            return 1;
        }

        if (wc.getConnectionInfo().getSSID().equals(strConn)) {
            return 1;
        }

        List<WifiConfiguration> sl = wc.getConfiguredNetworks();
        Iterator<WifiConfiguration> itr = sl.iterator();
        // Because isBool is reset on every non-matching entry and the loop breaks on a match, it
        // ends true only when a saved entry for strConn was found and enabled.
        while(itr.hasNext()) {
            WifiConfiguration conf = itr.next();
            if(conf.SSID != null && conf.SSID.equals(strConn)) {
                wc.disconnect();
                wc.enableNetwork(conf.networkId, true);
                wc.reconnect();
                isBool = true;
                break;
            }
            isBool = false;
        }

        if( isReconnect == false) {

            if(wc.getConnectionInfo().getSSID().equals(strConn)) {
                return 1;
            }

            // When no saved entry exists, an open network (no key management) is added. The list
            // is then read again so the new entry's networkId can be enabled.
            if(isBool == false) {
                wifiConfig.SSID = strConn;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.addNetwork(wifiConfig);
            }
            List<WifiConfiguration> sl2 = wc.getConfiguredNetworks();

            isBool = false;
            Iterator<WifiConfiguration> itr2 = sl2.iterator();
            while (itr2.hasNext()) {
                WifiConfiguration conf = itr2.next();
                if (conf.SSID != null && conf.SSID.equals(strConn)) {
                    wc.disconnect();
                    wc.enableNetwork(conf.networkId, true);
                    wc.reconnect();
                    isBool = true;
                    break;
                }
                isBool = false;
            }
        } // if( isReconnect == false)
        // The current SSID may still be the old network right after enableNetwork, so a third pass
        // re-enables the entry before the final check.
        if(wc.getConnectionInfo().getSSID().equals(strConn) && isBool == true) {
            return 1;
        }

        List<WifiConfiguration> sl3 = wc.getConfiguredNetworks();
        isBool = false;
        Iterator<WifiConfiguration> itr3 = sl3.iterator();
        while(itr3.hasNext()) {
            WifiConfiguration conf = itr3.next();
            if(conf.SSID != null && conf.SSID.equals(strConn)) {
                wc.disconnect();
                wc.enableNetwork(conf.networkId, true);
                wc.reconnect();
                isBool = true;
                break;
            }
            isBool = false;
        }

            // A match here returns 1. Otherwise 2 means the network was enabled but is not yet
            // connected, and 0 means no saved entry was ever found.
            if(wc.getConnectionInfo().getSSID().equals(strConn)) {
                return 1;
            } else {
                if (isBool == true) {
                    return 2;
                } else {
                    return 0;
                }
            }
    } // end of uSplugConnectWiFi


    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Active network types other than Wi-Fi and mobile, and no active network, all give
        // TYPE_NOT_CONNECTED; TYPE_BLE is not returned here.
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    } // end of getConnectivityStatus

    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        // Stays null only if getConnectivityStatus returns a value matching none of the three
        // codes.
        String status = null;
        if (conn == Utils.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == Utils.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == Utils.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    } // end of getConnectivityStatusString

    public static boolean getMobileData(Context context) {
        boolean mobileData_status = false;
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Connecting, connected and suspended states all count as on.
        if (telephonyService.getDataState() != TelephonyManager.DATA_DISCONNECTED) {
            mobileData_status = true;
        }
        return mobileData_status;
    } // end of getMobileData

    /**
     * Starts as TYPE_NOT_CONNECTED and is meant to hold one of the TYPE_ codes above.
     */
    public static int g_WIFIStatus = TYPE_NOT_CONNECTED;

    public static int PingCheck(String hostName) {

        // One echo request (-c 1), waiting up to 10 seconds for the reply (-W 10). Exit value 0
        // means a reply arrived; -1 means ping could not start or the wait was interrupted.
        String ping = "ping -c 1 -W 10 " + hostName;      //  ping 명령어 전송
        Runtime run = Runtime.getRuntime();
        Process pro = null;

        try {
            pro = run.exec(ping);
        } catch (IOException e) {
            return -1;
        }

        try {
            // 명령 전송 결과 기다림
            pro.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the caller's thread can still see
            // the interruption after -1 is returned.
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            // Ends the process if it still runs and closes its streams.
            pro.destroy();
        }

        // Returns ping's own exit code, so besides 0 and -1 a caller may see other nonzero values
        // when no reply arrives within the wait.
        return pro.exitValue();
    } // end of PingCheck



    public static String g_ssid = "";

    public static int BLE_DELAY = 30;
    public static int BLE_SEND_DELAY = 100;

    public static String g_mqttuid = "<MQTT_USER>";
    public static String g_mqttupw = "<MQTT_PASSWORD>";
    public static String g_mqttip = "tcp://203.0.113.10:1883";

    /**
     * Each BLE command code is a char literal widened to its int code point; the trailing comments
     * give the decimal values of some of them.
     */
    public static int BLE_SMTCN_PASSWORD = 'K';

    public static int BLE_SMTCN_START = 0xff;

    public static String g_sw1mqttip = "tcp://203.0.113.10:1883";
    public static String g_sw1mqttuid = "<MQTT_USER>";
    public static String g_sw1mqttupw = "<MQTT_PASSWORD>";

    /**
     * Device type codes from 0 to 3.
     */
    public static int DEVICE_S1 = 0;   //(fw ver only).
    public static int DEVICE_SMARTSWITCH = 1;
    public static int DEVICE_S3 = 2;   // (fw ver only).
    public static int DEVICE_SKP_FD10B = 3;

    public static int BLE_SMTCN_USERID = 'J';
    public static int BLE_SMTCN_GET_TOPIC = ':';       // 58
    public static int BLE_SMTCN_CHG_BLE_NUM = ';';     // 59
    public static int BLE_SMTCN_BLE_NUM = '<';         // 60
    public static int BLE_SMTCN_GENERIC_RESP = '=';    // 61
    public static int BLE_SMTCN_REBOOT = '>';          // 62   // miot reboot

    public static int BLE_SMTCN_WIFI_SSID = 'F';
    public static int BLE_SMTCN_WIFI_PW = 'G';
    public static int BLE_SMTCN_ONLINE_STATUS = 'X'; // 88// current status, onoff status
    public static int BLE_SMTCN_SCHED = 'Y';          // 89
    public static int BLE_SMTCN_TIMER = 'Z';           // 90

    public static int BLE_SMTCN_REPEAT = '['; // 91
    public static int BLE_SMTCN_TZ_OFFSET = '\\';    // 92// timezone offset, yyyy.mm

    public static int BLE_SMTCN_TZSTR_OFFSET = 'a'; // timezone_str, yyyy.mm
    public static int BLE_SMTCN_FW_VERSION = 'P';      // diagnostic monitor

    public static int BLE_SMTCN_MANUAL_FOTA = 'Q';     // 81

    public static int BLE_SMTCN_POWER_CONTRO = 'T';    // 84
    public static int BLE_SMTCN_MOOD_CONTROL = 'U';    // mood function control
    public static int BLE_SMTCN_ONOFF_LINE = '_';      // 95// wifi onoff line(1 : wifi disconnect)
    public static int BLE_SMTCN_GET_STATUS = '`';      // 96

    public static int VserionCheck(String strOldVer, String strNewVer) {

        int bNewVer = 0;

        // Each part takes two digits so the version reads as one integer, e.g. "1.1.8" becomes
        // 10108, "1.1.10" 10110 and "1.2.0" 10200. Non-digit text makes parseInt throw
        // NumberFormatException.
        int nOldVer = VersionNumber(strOldVer);
        int nNewVer = VersionNumber(strNewVer);

        // Returns 1 only for a strictly higher new version, e.g. "1.1.8" against "1.1.9" gives
        // 10108 < 10109, so 1. Equal or lower versions give 0.
        if( nNewVer > nOldVer)  bNewVer = 1;

        return bNewVer;
    }

    public static int RTimeMenuCheck(String strOldVer) {

        int isEnableMenu = 0;

        int nOldVer = VersionNumber(strOldVer);

        // This is "1.1.8" after the same two-digit step, so the menu is enabled for 1.1.8 and
        // later.
        String strEnableVer = "10108";

        int nNewVer = Integer.parseInt(strEnableVer);

        // For example, "1.1.7" becomes 10107, below 10108, so the menu stays disabled (0); "1.1.8"
        // gives 1.
        if( nNewVer <= nOldVer)  isEnableMenu = 1;

        return isEnableMenu;

    }

    private static int VersionNumber(String strVer) {
        String strNum = "";
        // Parts shorter than two characters get a leading zero, and longer parts are appended as
        // they are. Results compare in order only when both strings have the same number of parts,
        // e.g. "1.2" becomes 102 while "1.1.8" becomes 10108. A null string throws
        // NullPointerException.
        for (String strPart : strVer.split("\\.")) strNum += strPart.length() < 2 ? "0" + strPart : strPart;
        return Integer.parseInt(strNum);
    }
} // end of closs Utils
