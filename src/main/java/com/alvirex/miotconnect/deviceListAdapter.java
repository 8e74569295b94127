/*
 * Renders the registered-device list, using a dark or light row layout and filling the icon and
 * labels from each deviceListItem's type, local flag, switch count and BLE address. Each row's
 * device icon, row body and menu button carry their list position as a tag, and the two shared
 * click listeners read that tag back to find the device. Clicks are forwarded to SMainActivity, so
 * the Context given to the constructor must be that activity.
 */
package com.alvirex.miotconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvirex.miotconnect.util.Utils;

import java.util.ArrayList;

public class deviceListAdapter extends BaseAdapter {

    Context context;
    ArrayList<deviceListItem> deviceList;
    /**
     * Picks the dark row layout when true. It is fixed at construction, so recycled rows keep the
     * layout they were inflated with.
     */
    boolean Dl_IsWhiteControlBack;

    public deviceListAdapter(Context context, ArrayList<deviceListItem> deviceList,boolean Dl_IsWhiteControlBack) {
        this.context = context;
        this.deviceList = deviceList;
        this.Dl_IsWhiteControlBack=Dl_IsWhiteControlBack;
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
        return position;
    }
    /**
     * Shared by the icon and the row body, so a tap on either connects to the device at the tagged
     * position. The cast throws ClassCastException if the adapter was built with any other
     * Context.
     */
    private View.OnClickListener tvSlNoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView and is unboxed here. It must still be a valid
            // index into deviceList when the click arrives.
            int pos= (int) v.getTag();
            deviceListItem device =  deviceList.get(pos);
            ((SMainActivity) context).ConnetListDevice(device);

        }
    };
    private View.OnClickListener MenuExViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos= (int) v.getTag();
            deviceListItem device =  deviceList.get(pos);
            // The options sheet opens only when CheckVersion returns 1; any other result does
            // nothing here.
            if( ((SMainActivity) context).CheckVersion(device) == 1 )
                ((SMainActivity) context).showBottomSheetOptionList(device);

        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        deviceListItem tmpDevice = deviceList.get(position);
        View vi=convertView;


        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(Dl_IsWhiteControlBack) {
                vi = inflater.inflate(R.layout.list_row_registered_device_dark, null);
            }else {
                vi = inflater.inflate(R.layout.list_row_registered_device, null);
            }
        }

        LinearLayout selectItemLayout = (LinearLayout) vi.findViewById(R.id.selectItemLayout);

        ImageView DeviceIcon   = (ImageView)vi.findViewById(R.id.DeviceIcon);
        ImageView ConnectionIcon   = (ImageView)vi.findViewById(R.id.ConnectionIcon);
        // Hidden by default so a recycled row does not keep it; only the online DEVICE_S3 branch
        // and the online smart-switch branch show it again.
        ConnectionIcon.setVisibility(View.GONE);
        TextView label1        = (TextView)vi.findViewById(R.id.label1);
        TextView labelsub1        = (TextView)vi.findViewById(R.id.labelsub1);
        TextView labelsub2        = (TextView)vi.findViewById(R.id.labelsub2);
        if(tmpDevice.getDeviceType() ==  Utils.DEVICE_S1){
            DeviceIcon.setImageResource(R.drawable.device_sap_s1);
            label1.setText(tmpDevice.getDeviceName());
            labelsub2.setText("");
            //判斷是否在OffLine Modie 下
            if(tmpDevice.getDeviceLocal()==1)
                labelsub1.setText(context.getString(R.string.csLabel_offlineMode));
            else
                labelsub1.setText(context.getString(R.string.csLabel_onlineMode));
        }else if(tmpDevice.getDeviceType() ==  Utils.DEVICE_S3){
            DeviceIcon.setImageResource(R.drawable.device_sap_s3_ble_gateway);
            //判斷是否在OffLine Modie 下
            if(tmpDevice.getDeviceLocal()==1) {
                labelsub2.setText(tmpDevice.getble_mac());
                label1.setText(tmpDevice.getDeviceName());
                labelsub1.setText(context.getString(R.string.csLabel_offlineMode)+"  ");
            }else {
                label1.setText(tmpDevice.getDeviceName());
                labelsub2.setText(tmpDevice.getble_mac());
                labelsub1.setText(context.getString(R.string.csLabel_onlineMode)+"  ");
                ConnectionIcon.setVisibility(View.VISIBLE);
            }
        }else if(tmpDevice.getDeviceType() ==  Utils.DEVICE_SMARTSWITCH){
            int iCount = tmpDevice.getsw_count();
            label1.setText(tmpDevice.getDeviceName());
            labelsub2.setText(tmpDevice.getble_mac());
            // A switch count of 1 or 2 picks its own icon and text. Every other count, including 0
            // or more than 3, shows as the three-switch model.
            if(iCount==1){
                DeviceIcon.setImageResource(R.drawable.deivce_sap_sw1_ble);
                labelsub1.setText(1+" "+context.getString(R.string.SmartSwitchModel_SW)+"  ");
            }else if(iCount==2){
                DeviceIcon.setImageResource(R.drawable.deivce_sap_sw2_ble);
                labelsub1.setText(2+" "+context.getString(R.string.SmartSwitchModel_SW)+"  ");
            }else{
                DeviceIcon.setImageResource(R.drawable.deivce_sap_sw3_ble);
                labelsub1.setText(3+" "+context.getString(R.string.SmartSwitchModel_SW)+"  ");
            }
            //判斷是否在OffLine Modie 下
            if(tmpDevice.getDeviceLocal()==1)
                ConnectionIcon.setVisibility(View.GONE);
            else
                ConnectionIcon.setVisibility(View.VISIBLE);
        }else if(tmpDevice.getDeviceType() ==  Utils.DEVICE_SKP_FD10B){
            label1.setText(tmpDevice.getDeviceName());
            labelsub2.setText(tmpDevice.getble_mac());
            DeviceIcon.setImageResource(R.drawable.device_skp_fd10);
            // The model label is fixed text rather than a string resource, so it is not
            // translated.
            labelsub1.setText("SKP-FD10V2"+"  ");
        }
        // Positions are stored as tags on every bind, so a recycled view always points at its
        // current item.
        DeviceIcon.setTag(position);DeviceIcon.setOnClickListener(tvSlNoViewClickListener);
        selectItemLayout.setTag(position);selectItemLayout.setOnClickListener(tvSlNoViewClickListener);

        ImageButton imgExMenu = (ImageButton) vi.findViewById(R.id.imgExMenu);
        imgExMenu.setTag(position); imgExMenu.setOnClickListener(MenuExViewClickListener);

        return vi;
    }
}
