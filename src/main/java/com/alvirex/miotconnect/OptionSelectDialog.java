/*
 * Shows one action button whose effect depends on the device type. For an S3 it dismisses the
 * sheet and opens BLES3Export with the extras from SMainActivity.s3Intent. For a smart switch it
 * reveals a list of the S3 devices passed in. SMainActivity.ConnetS3ListDevice stores a chosen S3
 * as the switch's bridge and dismisses this sheet.
 */
package com.alvirex.miotconnect;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirex.miotconnect.SAP_S3.BLES3Export;
import com.alvirex.miotconnect.util.Utils;

import java.util.ArrayList;

/**
 * The option sheet of one registered device: an S3 is exported, a smart switch picks its S3 gateway.
 */
public class OptionSelectDialog extends BottomSheetDialog {

    public OptionSelectDialog(final Context context, final deviceListItem device, final ArrayList<deviceListItem> s3List) {
        super(context);
        setContentView(R.layout.sheet_option_select);
        ((TextView) findViewById(R.id.sheetTitle)).setText(device.getDeviceName());
        Button option = (Button) findViewById(R.id.submit);
        if (device.getDeviceType() == Utils.DEVICE_S3) {
            option.setText(R.string.option_export);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so the sheet does not stay on screen over the export screen.
                    dismiss();
                    context.startActivity(SMainActivity.s3Intent(context, BLES3Export.class, device));
                }
            });
        } else if (device.getDeviceType() == Utils.DEVICE_SMARTSWITCH) {
            option.setText(R.string.option_gateway);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView gatewayListView = (ListView) findViewById(R.id.gatewayListView);
                    // The adapter is built on each tap from the list given at construction; an
                    // empty s3List shows an empty list.
                    gatewayListView.setAdapter(new deviceS3ListAdapter(context, s3List, false));
                    gatewayListView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Every other type, such as the humidifier, has no option, and GONE also removes the
            // button's space.
            option.setVisibility(View.GONE);
        }
    }
}
