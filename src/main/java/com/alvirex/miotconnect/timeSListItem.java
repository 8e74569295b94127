/*
 * Holds a serial, a name, a Q string and an int type through plain accessors with no checks; unset
 * strings stay null and the type stays 0.
 */
package com.alvirex.miotconnect;

public class timeSListItem {
	
	String Sno;
	String DeviceName;
	String DeviceQ;
	int DeviceType;

	public void setSno(String Sno){ this.Sno = Sno; }
	public String getSno() { return Sno; }
	
	public void setDeviceName(String DeviceName){ this.DeviceName = DeviceName; }
	public String getDeviceName() { return DeviceName; }
	
	public void setDeviceQ(String DeviceQ){ this.DeviceQ = DeviceQ; }
	public String getDeviceQ() { return DeviceQ; }

	public void setDeviceType(int DeviceType){ this.DeviceType = DeviceType; }
	public int getDeviceType() { return DeviceType; }

}
