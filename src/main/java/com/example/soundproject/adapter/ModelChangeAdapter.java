/*
 * Feeds model change records to a ListView as read-only item_model_change rows showing type, time
 * and remark. getView inflates a row only when no recycled view is offered. It keeps the row's
 * three text views in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
 * Item ids are plain list positions and change whenever the list changes.
 */
package com.example.soundproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.soundproject.R;
import com.example.soundproject.entitys.ModChangeRecord;

import java.util.ArrayList;

/**
 * 模型变更记录列表（只读）
 */
public class ModelChangeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ModChangeRecord> list;

    public ModelChangeAdapter(ArrayList<ModChangeRecord> list, Context context) {
        this.list = list;
        this.context = context;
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
        // A null convertView means a new row is needed; any other value was built here earlier and
        // carries a ViewHolder tag, which the cast relies on.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_model_change, parent, false);
            viewHolder.tv_change_type = convertView.findViewById(R.id.tv_change_type);
            viewHolder.tv_change_time = convertView.findViewById(R.id.tv_change_time);
            viewHolder.tv_change_remark = convertView.findViewById(R.id.tv_change_remark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ModChangeRecord record = list.get(position);
        viewHolder.tv_change_type.setText("变更类型：" + record.ChangeType);
        viewHolder.tv_change_time.setText(record.ChangeTime);
        // A null remark leaves only the label visible.
        viewHolder.tv_change_remark.setText("备注：" + (record.Remark == null ? "" : record.Remark));
        return convertView;
    }

    private final class ViewHolder {
        private TextView tv_change_type;
        private TextView tv_change_time;
        private TextView tv_change_remark;
    }
}
