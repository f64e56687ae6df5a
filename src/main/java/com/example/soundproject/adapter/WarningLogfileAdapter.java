/*
 * Lists alarm records in a ListView: the time, an alarm type text built from two flags, the push
 * state and the diagnosis. Rows are reused through a ViewHolder kept as the row tag. The adapter
 * serves as the list's long-click listener and forwards presses to an optional listener; it does
 * not forward single clicks.
 */
package com.example.soundproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.soundproject.R;
import com.example.soundproject.entitys.SoundAlarmRecord;

import java.util.ArrayList;

/**
 * 报警记录列表，长按转交给外部监听器
 */
public class WarningLogfileAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
    private Context context;
    private ArrayList<SoundAlarmRecord> list;
    private OnMItemLongClickListener mLongListener;

    public WarningLogfileAdapter(Context context, ArrayList<SoundAlarmRecord> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_warning_logfile, parent, false);
            viewHolder.tv_alarm_time = convertView.findViewById(R.id.tv_alarm_time);
            viewHolder.tv_alarm_type = convertView.findViewById(R.id.tv_alarm_type);
            viewHolder.tv_alarm_sendmsg = convertView.findViewById(R.id.tv_alarm_sendmsg);
            viewHolder.tv_alarm_diagnostic = convertView.findViewById(R.id.tv_alarm_diagnostic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Each flag below is compared with the string "1", so any other value, null included,
        // counts as not set.
        SoundAlarmRecord record = list.get(position);
        viewHolder.tv_alarm_time.setText(record.AlarmTime);
        // With both flags set, the text is the vibration label, a space, then the temperature
        // label; with neither flag set, it stays empty.
        String type = "";
        if ("1".equals(record.IsSoundAlarm)) {
            type = "振动报警 ";
        }
        if ("1".equals(record.IsTempAlarm)) {
            // Temp is rounded to whole degrees, so 36.6 shows as 37℃; a null Temp keeps just the
            // label.
            type += "温度报警" + (record.Temp == null ? "" : " " + Math.round(record.Temp) + "℃");
        }
        viewHolder.tv_alarm_type.setText(type);
        // Only "1" shows as pushed; anything else, null included, shows as not pushed.
        viewHolder.tv_alarm_sendmsg.setText("1".equals(record.IsSendMsg) ? "已推送" : "未推送");
        viewHolder.tv_alarm_diagnostic.setText("诊断：" + (record.Diagnostic == null ? "" : record.Diagnostic));
        return convertView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning the listener's result lets it decide whether the long press was consumed.
        if (mLongListener != null) {
            return mLongListener.OnMItemLongClick(parent, view, position, id);
        }
        // With no listener set, the long press is still consumed.
        return true;
    }

    public interface OnMItemLongClickListener {
        boolean OnMItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    public void setOnMItemLongClickListener(OnMItemLongClickListener listener) {
        mLongListener = listener;
    }

    private final class ViewHolder {
        private TextView tv_alarm_time;
        private TextView tv_alarm_type;
        private TextView tv_alarm_sendmsg;
        private TextView tv_alarm_diagnostic;
    }
}
