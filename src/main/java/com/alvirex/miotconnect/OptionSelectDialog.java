package com.alvirex.miotconnect;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvirex.miotconnect.SAP_S3.BLES3Export;
import com.alvirex.miotconnect.util.Utils;

/**
 * The option sheet of one registered device.
 */
public class OptionSelectDialog extends BottomSheetDialog {

    public OptionSelectDialog(final Context context, final deviceListItem device) {
        super(context);
        setContentView(R.layout.sheet_option_select);
        ((TextView) findViewById(R.id.sheetTitle)).setText(device.getDeviceName());
        Button option = (Button) findViewById(R.id.submit);
        if (device.getDeviceType() == Utils.DEVICE_S3) {
            option.setText(R.string.option_export);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Intent i = new Intent(context, BLES3Export.class);
                    i.putExtra("sno", device.getSno());
                    i.putExtra("device_name", device.getDeviceName());
                    i.putExtra("device_blemac", device.getble_mac());
                    i.putExtra("device_ble_hashkey", device.getble_hashkey());
                    i.putExtra("device_q", device.getDeviceQ());
                    i.putExtra("device_local", String.valueOf(device.getDeviceLocal()));
                    i.putExtra("device_ssid", device.getDeviceSSID());
                    context.startActivity(i);
                }
            });
        }
    }
}
