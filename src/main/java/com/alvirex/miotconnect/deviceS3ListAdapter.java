/*
 * Backs a list of gateways with the list passed to the constructor, one row per deviceListItem.
 * Each row shows the gateway icon, the name, the BLE MAC, and an offline or online label chosen by
 * DeviceLocal. Tapping the icon or the row calls SMainActivity.ConnetS3ListDevice with that item.
 * The row position is stored as each view's tag, so one shared listener can find the item.
 */
package com.alvirex.miotconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class deviceS3ListAdapter   extends BaseAdapter {
	Context context;
	ArrayList<deviceListItem> deviceList;
	boolean Dl_IsWhiteControlBack;
	

	/**
	 * The list is kept by reference, so later changes to it show once the adapter is told the data
	 * changed.
	 */
	public deviceS3ListAdapter(Context context, ArrayList<deviceListItem> deviceList, boolean bIsWhiteControlBack) {
		this.context = context;
		this.deviceList = deviceList;
		Dl_IsWhiteControlBack = bIsWhiteControlBack;
	}

	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when items move.
		return position;
	}

	private View.OnClickListener tvSlNoViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the position that getView stored as the tag. The context must be an
			// SMainActivity, or the cast throws ClassCastException.
			int position = (Integer) v.getTag();
			deviceListItem dListItem = deviceList.get(position);
			
			{	
				((SMainActivity) context).ConnetS3ListDevice(dListItem);
			}
		}
	};

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		deviceListItem dlItem = deviceList.get(position);
		
		// Recycled rows are reused, and only a null convertView inflates a new one.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_row_registered_device_bridge, null);
		}

		LinearLayout selectItemLayout = (LinearLayout) convertView.findViewById(R.id.selectItemLayout);
		ImageView imgHubIcon = (ImageView) convertView.findViewById(R.id.DeviceIcon);
		
		TextView tvctMainTitle = (TextView) convertView.findViewById(R.id.label1);
		TextView tvctSubTitle  = (TextView) convertView.findViewById(R.id.labelsub1);
		TextView tvctSubUId    = (TextView) convertView.findViewById(R.id.labelsub2);

		imgHubIcon.setImageResource(R.drawable.device_sap_s3_ble_gateway );			
		
		// Both branches set the same title and MAC; only the mode label differs.
		if( dlItem.getDeviceLocal() == 1 )
		{
			tvctMainTitle.setText( dlItem.getDeviceName() );
			tvctSubUId.setText( dlItem.getble_mac() );
			tvctSubTitle.setText( context.getString(R.string.csLabel_offlineMode ) + "  " );
		}
		else
		{
			tvctMainTitle.setText( dlItem.getDeviceName() );
			tvctSubUId.setText( dlItem.getble_mac() );
			tvctSubTitle.setText( context.getString(R.string.csLabel_onlineMode ) + "  " );
		}
		
					
		// Tags are set on every bind, because a recycled view still carries the position of the
		// row it showed before.
		imgHubIcon.setTag(position);
		imgHubIcon.setOnClickListener(tvSlNoViewClickListener);

		selectItemLayout.setTag(position);
		selectItemLayout.setOnClickListener(tvSlNoViewClickListener);

		return convertView;
	}
}
