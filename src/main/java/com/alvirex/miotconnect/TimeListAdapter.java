/*
 * Renders one list row per TimeListItem schedule entry, using one of three row layouts chosen by
 * the layout code given to the constructor. getView first hides every optional swatch, sub-label
 * and day button, because a recycled row may still show the previous entry's state. It then turns
 * back on only what the entry's bits ask for. The low bits of getSM() choose the channel or mode
 * label, and how they are read depends on the public deviceType field, so that field must be set
 * before the list draws. The week mask from getWeek() drives both the day buttons (W0 to W6) and
 * the start, close and repeat flags.
 */
package com.alvirex.miotconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvirex.miotconnect.SAP_S1.TimeListItem;
import com.alvirex.miotconnect.util.Utils;

import java.util.ArrayList;

public class TimeListAdapter extends BaseAdapter {

    Context context;
    /**
     * Held by reference, so later edits the caller makes to this list are what getCount and
     * getView read.
     */
    ArrayList<TimeListItem> TList;
    /**
     * One bit per day in the mask from getWeek(). W0 to W6 in turn reveal btnS, btnM, btnTU, btnW,
     * btnTH, btnF and btnSA at the end of getView.
     */
    static public final int W0 = 1;       //00000001
    static public final int W1 = 2;       //00000010
    static public final int W2 = 4;       //00000100
    static public final int W3 = 8;       //00001000
    static public final int W4 = 16;      //00010000
    static public final int W5 = 32;      //00100000
    static public final int W6 = 64;      //01000000
    /**
     * These flags sit above the day bits in the same week mask.
     */
    static public final int UseStart = 128;
    static public final int UseClose = 256;
    /**
     * When set, layout 2 shows the entry as one-off on and off times gated by UseStart and
     * UseClose. When clear, layout 2 shows both times as repeating.
     */
    static public final int NotUseRepeat = 512;
    /**
     * Row layout selector: 1 inflates tlist1_row, 2 inflates tlist2_row and any other value
     * tlist_row. It also picks which branch fills the time fields.
     */
    int m_iLayout = 0;
    /**
     * Chooses how getSM() is turned into a label. It is public so the caller can change it after
     * construction, and getView reads it on every call.
     */
    public int deviceType = Utils.DEVICE_S1;

    public TimeListAdapter(Context context, ArrayList<TimeListItem> TList , int iLayout) {
        this.context = context;
        this.TList = TList;
        this.m_iLayout = iLayout;
    }

    @Override
    public int getCount() {
        return TList.size();
    }

    @Override
    public Object getItem(int position) {
        return TList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeListItem tmpTimeListItem = TList.get(position);

        View vi = convertView;
        // Only a fresh view is inflated. A recycled convertView is reused as is, which works
        // because m_iLayout never changes after construction.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (m_iLayout == 1)
                vi = inflater.inflate(R.layout.tlist1_row, null);
            else if (m_iLayout == 2)
                vi = inflater.inflate(R.layout.tlist2_row, null);
            else
                vi = inflater.inflate(R.layout.tlist_row, null);
        }

        // Every swatch is hidden first so a recycled row never keeps a colour from an earlier
        // entry; at most one is shown again below.
        LinearLayout LYColorSwatch1 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch1);
        LYColorSwatch1.setVisibility(View.GONE);
        LinearLayout LYColorSwatch2 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch2);
        LYColorSwatch2.setVisibility(View.GONE);
        LinearLayout LYColorSwatch3 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch3);
        LYColorSwatch3.setVisibility(View.GONE);
        LinearLayout LYColorSwatch4 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch4);
        LYColorSwatch4.setVisibility(View.GONE);
        LinearLayout LYColorSwatch5 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch5);
        LYColorSwatch5.setVisibility(View.GONE);
        LinearLayout LYColorSwatch6 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch6);
        LYColorSwatch6.setVisibility(View.GONE);
        LinearLayout LYColorSwatch7 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch7);
        LYColorSwatch7.setVisibility(View.GONE);
        LinearLayout LYColorSwatch8 = (LinearLayout) vi.findViewById(R.id.LYColorSwatch8);
        LYColorSwatch8.setVisibility(View.GONE);

        TextView TitleQ1= (TextView) vi.findViewById(R.id.TitleQ1);
        TextView txtTimeInfo = (TextView) vi.findViewById(R.id.txtTimeInfo);
        TextView txtTimeInfo2 = (TextView) vi.findViewById(R.id.txtTimeInfo2);
        TextView txtTimeInfo3 = (TextView) vi.findViewById(R.id.txtTimeInfo3);
        TextView txtTimeInfo4 = (TextView) vi.findViewById(R.id.txtTimeInfo4);
        TextView txtTimeInfoSub = (TextView) vi.findViewById(R.id.txtTimeInfoSub);
        // The sub-label starts hidden, and only the DEVICE_SKP_FD10B spray branch shows it, for
        // levels 1 and 2.
        txtTimeInfoSub.setVisibility(View.GONE);
        ImageView iconTimeOperation   = (ImageView)vi.findViewById(R.id.iconTimeOperation);
        // The day buttons start hidden; the week bits checked at the end of getView reveal them.
        Button btnS  = (Button)vi.findViewById(R.id.btnS);btnS.setVisibility(View.GONE);
        Button btnM  = (Button)vi.findViewById(R.id.btnM);btnM.setVisibility(View.GONE);
        Button btnTU = (Button)vi.findViewById(R.id.btnTU);btnTU.setVisibility(View.GONE);
        Button btnW  = (Button)vi.findViewById(R.id.btnW);btnW.setVisibility(View.GONE);
        Button btnTH = (Button)vi.findViewById(R.id.btnTH);btnTH.setVisibility(View.GONE);
        Button btnF  = (Button)vi.findViewById(R.id.btnF);btnF.setVisibility(View.GONE);
        Button btnSA = (Button)vi.findViewById(R.id.btnSA);btnSA.setVisibility(View.GONE);

        String info = "";
        if( deviceType == Utils.DEVICE_SMARTSWITCH) {
            // The low three bits of getSM() pick the relay: 0 gives Relay1, 1 gives Relay2 and any
            // value from 2 to 7 gives Relay3. For example, SM 0x0B has low bits 3, so the label is
            // Relay3.
            if( (tmpTimeListItem.getSM() & 0x07) == 0 ){
                info = context.getString(R.string.Relay1);
            } else if( (tmpTimeListItem.getSM() & 0x07) == 1 ){
                info = context.getString(R.string.Relay2);
            } else {
                info = context.getString(R.string.Relay3);
            }
        } else if( deviceType == Utils.DEVICE_SKP_FD10B) {

            // Low bits equal to 1 mean lighting; every other value is shown as spray.
            if( (tmpTimeListItem.getSM() & 0x07) == 1 ){

                info = context.getString(R.string.btnLightingLabel);

                int nColorMode = 0;
                // Bits 3 to 7 hold the colour mode, a value from 0 to 31. For SM 0x11, 0x11 & 0xf8
                // is 0x10, and shifting right by 3 gives 2, so LYColorSwatch2 shows. Modes 1 to 7
                // map to swatches 1 to 7, mode 16 maps to swatch 8, and any other value leaves all
                // swatches hidden.
                nColorMode = (tmpTimeListItem.getSM() & 0xf8) >> 3;

                switch(nColorMode) {
                    case 1:
                        LYColorSwatch1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        LYColorSwatch2.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        LYColorSwatch3.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        LYColorSwatch4.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        LYColorSwatch5.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        LYColorSwatch6.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        LYColorSwatch7.setVisibility(View.VISIBLE);
                        break;
                    case 16:
                        LYColorSwatch8.setVisibility(View.VISIBLE);
                        break;
                }

            } else {
                info = context.getString(R.string.btnSprayLabel);

                int nSprayMode = 0;
                // Bits 8 and 9 hold the spray level, a value from 0 to 3. For SM 0x200, the low
                // bits are 0, so this is the spray branch; 0x200 & 0x300 is 0x200, and shifting
                // right by 8 gives 2, so the High tag shows. Levels 0 and 3 leave the sub-label
                // hidden.
                nSprayMode = (tmpTimeListItem.getSM() & 0x300) >> 8;


                switch(nSprayMode) {
                    case 1:
                        txtTimeInfoSub.setVisibility(View.VISIBLE);
                        txtTimeInfoSub.setText("[" + context.getString(R.string.btnSprayLabel_Low) + "]");
                        break;
                    case 2:
                        txtTimeInfoSub.setVisibility(View.VISIBLE);
                        txtTimeInfoSub.setText("[" + context.getString(R.string.btnSprayLabel_High) + "]");
                        break;
                }

            }

        } else {
            // For any other device type, low bits equal to 1 label the entry Relay, and every
            // other value labels it Mood.
            if( (tmpTimeListItem.getSM() & 0x07) == 1 ){
                info = context.getString(R.string.Relay);
            } else {
                info = context.getString(R.string.Mood);
            }
        }

        txtTimeInfo.setText(info);
        // Row numbers are 1-based, so position 0 shows "1.".
        TitleQ1.setText(String.valueOf(position+1) + ".");

        // Example: iWeek 134 is 128 + 4 + 2, so UseStart is set, UseClose is clear, and btnM and
        // btnTU are shown.
        int iWeek = tmpTimeListItem.getWeek();
        if (m_iLayout == 1){
            // Layout 1 treats UseStart and UseClose on their own. A set flag shows the time in the
            // primary colour, and a clear flag shows the stopped text in a dim colour.
            if( (iWeek & UseStart) > 0 ) {
                String timeText = " " + context.getString(R.string.OnTime) + " " + tmpTimeListItem.getsSart_time();
                txtTimeInfo2.setText( timeText );
                txtTimeInfo2.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                String timeText = " " + context.getString(R.string.OnTime) + " " + context.getString(R.string.Stoped);
                txtTimeInfo2.setText( timeText );
                txtTimeInfo2.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }

            if( (iWeek & UseClose) > 0 ) {
                String timeText = " " + context.getString(R.string.OffTime) + " " + tmpTimeListItem.getsClose_time();
                txtTimeInfo4.setText( timeText );
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                String timeText = " " + context.getString(R.string.OffTime) + " " + context.getString(R.string.Stoped);
                txtTimeInfo4.setText( timeText );
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }

            // Layout 1 always shows the repeat icon, whatever NotUseRepeat holds.
            iconTimeOperation.setImageResource(R.drawable.ic_repeat_time_black_36dp);


            txtTimeInfo3.setText("   |   ");
            TextView txtTimeOpInfo0 = (TextView) vi.findViewById(R.id.txtTimeOpInfo0);
            TextView txtTimeOpInfo1 = (TextView) vi.findViewById(R.id.txtTimeOpInfo1);
            TextView txtTimeOpInfo2 = (TextView) vi.findViewById(R.id.txtTimeOpInfo2);
            TextView txtTimeOpInfo3 = (TextView) vi.findViewById(R.id.txtTimeOpInfo3);

            txtTimeOpInfo1.setText(tmpTimeListItem.getsSart_Rh());
            txtTimeOpInfo3.setText(tmpTimeListItem.getsClose_Rh());
            // Both hour strings must parse as decimal integers, or parseInt throws
            // NumberFormatException and the row fails to draw. The four extra fields show only
            // while close minus start is below 1439; a close of 1439 with a start of 0 hides them.
            if(Integer.parseInt(tmpTimeListItem.getsClose_h()) - Integer.parseInt(tmpTimeListItem.getsSart_h())<1439){
                txtTimeOpInfo0.setVisibility(View.VISIBLE);
                txtTimeOpInfo1.setVisibility(View.VISIBLE);
                txtTimeOpInfo2.setVisibility(View.VISIBLE);
                txtTimeOpInfo3.setVisibility(View.VISIBLE);
            }else{
                txtTimeOpInfo0.setVisibility(View.GONE);
                txtTimeOpInfo1.setVisibility(View.GONE);
                txtTimeOpInfo2.setVisibility(View.GONE);
                txtTimeOpInfo3.setVisibility(View.GONE);
            }
        }else if (m_iLayout == 2){
            boolean bStartRepeat = false;
            boolean bCloseRepeat = false;
            String timeText = "";

            // In layout 2, NotUseRepeat selects one-off mode, and bStartRepeat and bCloseRepeat
            // record whether either time is enabled.
            if( (iWeek & NotUseRepeat) > 0 ) {
                iconTimeOperation.setImageResource(R.drawable.ic_alarm_on_black_36dp);
                if( (iWeek & UseStart) > 0 ) {
                    timeText = " "+ context.getString(R.string.OnTime) + " " + tmpTimeListItem.getsSart_time() ;
                    txtTimeInfo2.setText( timeText );
                    txtTimeInfo2.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    bStartRepeat = true;
                } else {
                    timeText = " "+ context.getString(R.string.OnTime) + " " + context.getString(R.string.Stoped);
                    txtTimeInfo2.setText( timeText );
                    txtTimeInfo2.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
                }

                if( (iWeek & UseClose) > 0 ) {
                    timeText = " "+ context.getString(R.string.OffTime) + " " + tmpTimeListItem.getsClose_time();
                    txtTimeInfo4.setText( timeText );
                    txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    bCloseRepeat = true;
                } else {
                    timeText = " "+ context.getString(R.string.OffTime) + " " + context.getString(R.string.Stoped);
                    txtTimeInfo4.setText( timeText );
                    txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
                }
                // The icon ends as alarm-off only when both UseStart and UseClose are clear;
                // either flag set gives alarm-on.
                if(bStartRepeat==false&&bCloseRepeat==false)
                    iconTimeOperation.setImageResource(R.drawable.ic_alarm_off_black_36dp);
                else iconTimeOperation.setImageResource(R.drawable.ic_alarm_on_black_36dp);


            } else {
                // Without NotUseRepeat, both times show as repeating in the primary colour,
                // whatever UseStart and UseClose hold.
                iconTimeOperation.setImageResource(R.drawable.ic_repeat_time_black_36dp);

                timeText = " "+ context.getString(R.string.StartTimeRepeat) + " " + tmpTimeListItem.getsSart_time();
                txtTimeInfo2.setText( timeText );
                txtTimeInfo2.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                timeText = " "+ context.getString(R.string.CloseTimeRepeate) + " " + tmpTimeListItem.getsClose_time();
                txtTimeInfo4.setText( timeText );
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }

            txtTimeInfo3.setText("  |  ");
            TextView txtTimeOpInfo0 = (TextView) vi.findViewById(R.id.txtTimeOpInfo0);
            TextView txtTimeOpInfo1 = (TextView) vi.findViewById(R.id.txtTimeOpInfo1);
            TextView txtTimeOpInfo2 = (TextView) vi.findViewById(R.id.txtTimeOpInfo2);
            TextView txtTimeOpInfo3 = (TextView) vi.findViewById(R.id.txtTimeOpInfo3);

            txtTimeOpInfo1.setText(tmpTimeListItem.getsSart_Rh());
            txtTimeOpInfo3.setText(tmpTimeListItem.getsClose_Rh());
            // This follows the same rule as layout 1: the hour strings must parse, and the fields
            // show only while close minus start is below 1439.
            if(Integer.parseInt(tmpTimeListItem.getsClose_h()) - Integer.parseInt(tmpTimeListItem.getsSart_h())<1439){
                txtTimeOpInfo0.setVisibility(View.VISIBLE);
                txtTimeOpInfo1.setVisibility(View.VISIBLE);
                txtTimeOpInfo2.setVisibility(View.VISIBLE);
                txtTimeOpInfo3.setVisibility(View.VISIBLE);
            }else{
                txtTimeOpInfo0.setVisibility(View.GONE);
                txtTimeOpInfo1.setVisibility(View.GONE);
                txtTimeOpInfo2.setVisibility(View.GONE);
                txtTimeOpInfo3.setVisibility(View.GONE);
            }
        }else{
            // Any other layout code sets only the icon and separator, so the time text fields keep
            // whatever the inflated or recycled view holds.
            iconTimeOperation.setImageResource(R.drawable.ic_alarm_off_black_36dp);
            txtTimeInfo3.setText("  |  ");
        }
        // Day buttons are revealed for every set day bit in all layouts; the flag bits above bit 6
        // do not affect them.
        if( (iWeek & W0) > 0 ) {btnS.setVisibility(View.VISIBLE); }
        if( (iWeek & W1) > 0 ) {btnM.setVisibility(View.VISIBLE); }
        if( (iWeek & W2) > 0 ) {btnTU.setVisibility(View.VISIBLE); }
        if( (iWeek & W3) > 0 ) {btnW.setVisibility(View.VISIBLE); }
        if( (iWeek & W4) > 0 ) {btnTH.setVisibility(View.VISIBLE); }
        if( (iWeek & W5) > 0 ) {btnF.setVisibility(View.VISIBLE); }
        if( (iWeek & W6) > 0 ) {btnSA.setVisibility(View.VISIBLE); }


        return vi;
    }
}
