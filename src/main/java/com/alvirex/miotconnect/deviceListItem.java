/*
 * Plain holder for one registered device, with a field and a getter/setter pair for each value and
 * no checks on any of them. deviceS3ListAdapter reads the name, the BLE MAC and the local flag to
 * fill a list row. Unset strings stay null and unset ints stay 0.
 */
package com.alvirex.miotconnect;

/**
 * Every value passes through unchanged, so the class enforces no ranges or formats; whoever fills
 * it owns validity.
 */
public class deviceListItem {
	
	String Sno;
	String DeviceName;
	String DeviceQ;
	int DeviceType;
	int DeviceLocal;
	String DeviceSSID;
	int Device_Me;
	String sVersion;
	String ble_mac;
	String ble_hashkey;
	String bridge_name;
	String bridge_mac;
	String bridge_hashkey;
	int sw_count;
	
	
	int sw1_use;
	int sw2_use;
	int sw3_use;
	
	int disp_order;
	/**
	 * The getter and setter for this field keep its lower-case name, unlike the DeviceName-style
	 * accessors below.
	 */
	int bridge_s3_sno;

	
	//S3 GateWay..
	
	
	
	public void setbridge_s3_sno(int bridge_s3_sno) {this.bridge_s3_sno = bridge_s3_sno;}
	public int getbridge_s3_sno() {return bridge_s3_sno;}
	
	public void setdisp_order(int disp_order) {this.disp_order = disp_order;}
	public int getdisp_order() {return disp_order;}
	
	public void setsw3_use(int sw3_use) {this.sw3_use = sw3_use;}
	public int getsw3_use() {return sw3_use;}	
	
	public void setsw2_use(int sw2_use) {this.sw2_use = sw2_use;}
	public int getsw2_use() {return sw2_use;}
	
	public void setsw1_use(int sw1_use) {this.sw1_use = sw1_use;}
	public int getsw1_use() {return sw1_use;}
	
	public void setsw_count(int sw_count){this.sw_count = sw_count;}
	public int getsw_count() {return sw_count;}
	
	
	public void setbridge_hashkey(String bridge_hashkey){this.bridge_hashkey = bridge_hashkey;}
	public String getbridge_hashkey() {return bridge_hashkey;}
	
	
	public void setbridge_mac(String bridge_mac){this.bridge_mac = bridge_mac;}
	public String getbridge_mac() {return bridge_mac;}
	
	
	public void setbridge_name(String bridge_name){this.bridge_name = bridge_name;}
	public String getbridge_name() {return bridge_name;}
	
	
	
	/**
	 * deviceS3ListAdapter shows this value as the row's second sub-line.
	 */
	public void setble_mac(String ble_mac){this.ble_mac = ble_mac;}
	public String getble_mac() {return ble_mac;}
	
	public void setble_hashkey(String ble_hashkey){this.ble_hashkey = ble_hashkey;}
	public String getble_hashkey() {return ble_hashkey;}

	public void setsVersion(String sVersion){this.sVersion = sVersion;}
	public String getsVersion() {return sVersion;}
	
	



	public void setSno(String Sno){ this.Sno = Sno; }
	public String getSno() { return Sno; }
	
	public void setDeviceName(String DeviceName){ this.DeviceName = DeviceName; }
	public String getDeviceName() { return DeviceName; }
	
	public void setDeviceQ(String DeviceQ){ this.DeviceQ = DeviceQ; }
	public String getDeviceQ() { return DeviceQ; }

	public void setDeviceType(int DeviceType){ this.DeviceType = DeviceType; }
	public int getDeviceType() { return DeviceType; }

	/**
	 * deviceS3ListAdapter shows the offline label when this is 1 and the online label for any
	 * other value.
	 */
	public void setDeviceLocal(int DeviceLocal){ this.DeviceLocal = DeviceLocal; }
	public int getDeviceLocal() { return DeviceLocal; }

	public void setDeviceSSID(String DeviceSSID){ this.DeviceSSID = DeviceSSID; }
	public String getDeviceSSID() { return DeviceSSID; }
	
	/**
	 * The accessor is spelled setDeviceME/getDeviceME, while the field is Device_Me.
	 */
	public void setDeviceME(int Device_Me){ this.Device_Me = Device_Me; }
	public int getDeviceME() { return Device_Me; }
}
