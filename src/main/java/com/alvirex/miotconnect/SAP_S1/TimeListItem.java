/*
 * Holds one schedule entry as plain fields with getters and setters. start_h and close_h are
 * minute counts kept as text, and the two "R" getters turn them into "HH:MM". A null passed to
 * either setter is stored as "0", so those two getters then return "00:00".
 */
package com.alvirex.miotconnect.SAP_S1;

public class TimeListItem {
	

	/**
	 * Set and read only through setMain_id and getMain_id; no check is made on its value.
	 */
	String main_id; 
	
	int Sno;
	String start_h;
	String close_h;
	String start_time;
	String close_time;

	int iSM;
	int istart;
	int iSchedule;
	int iclose;
	int iweek;



	public void setStart_h(String sStart_h){ this.start_h = (sStart_h == null) ? "0" : sStart_h; }
	public String getsSart_h() { return start_h; }
	/**
	 * Splits the minute count into hours and minutes, e.g. "615" gives 615/60=10 and 615%60=15, so
	 * "10:15". Counts of a day or more keep counting hours, e.g. "1500" gives "25:00". If start_h
	 * is null (setter never called) or not a whole number, parseInt throws NumberFormatException.
	 */
	public String getsSart_Rh() { 		
		int nStart_h = Integer.parseInt( start_h );
		if( nStart_h == 0 )
		{
			return "00:00";
		}
		
		return String.format("%02d:%02d",nStart_h/60,nStart_h%60); 
	}	
	
	public void setClose_h(String sClose_h){ this.close_h = (sClose_h == null) ? "0" : sClose_h; }
	public String getsClose_h() { return close_h; }
	/**
	 * Same conversion as getsSart_Rh, applied to close_h, e.g. "90" gives "01:30".
	 */
	public String getsClose_Rh() { 
		int nClose_h = Integer.parseInt( close_h );

		if( nClose_h == 0 )
		{
			return "00:00";
		}
		
		return String.format("%02d:%02d",nClose_h/60,nClose_h%60); 
	}	
	
	public void setStart_time(String sStart_time){ this.start_time = sStart_time; }
	public String getsSart_time() { return start_time; }
	
	public void setClose_time(String sClose_time){ this.close_time = sClose_time; }
	public String getsClose_time() { return close_time; }
	
	public void setMain_id(String sMain_id){ this.main_id = sMain_id; }
	public String getMain_id() { return main_id; }

	public void setSno(int sSno){ this.Sno = sSno; }
	public int getSno() { return Sno; }
	
	public void setSM(int sSM){ this.iSM = sSM; }
	public int getSM() { return iSM; }
	
	public void setStart(int sStart){ this.istart = sStart; }
	public int getStart() { return istart; }
	
	public void setSchedule(int sSchedule){ this.iSchedule = sSchedule; }
	public int getSchedule() { return iSchedule; }

	public void setClose(int sClose){ this.iclose = sClose; }
	public int getClose() { return iclose; }
	
	public void setWeek(int sWeek){ this.iweek = sWeek; }
	public int getWeek() { return iweek; }
	
}
