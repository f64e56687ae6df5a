/*
 * Lists a measuring point's sample sound files in a ListView with file name and type label,
 * reusing rows through a ViewHolder kept as the row tag. Type codes "1" to "4" are turned into
 * labels from TYPES, and any other value is shown as it is. Like the download list, the adapter
 * doubles as item click and long-click listener and forwards each event to the optional listeners
 * the caller sets.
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
import com.example.soundproject.entitys.SoundNormalFiles;

import java.util.ArrayList;

/**
 * 测点的正常声/背景声等样本文件列表，单击和长按转交给外部监听器
 */
public class NormalFileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // SoundNormalFileType 1..4
    private static final String[] TYPES = {"正常声", "背景声", "异常声", "停机声"};
    /**
     * Context is used only to inflate rows.
     */
    private Context context;
    private ArrayList<SoundNormalFiles> list;
    private OnMItemClickListener mListener;
    private OnMItemLongClickListener mLongListener;

    public NormalFileAdapter(Context context, ArrayList<SoundNormalFiles> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_normal_file, parent, false);
            viewHolder.tv_nf_name = convertView.findViewById(R.id.tv_nf_name);
            viewHolder.tv_nf_type = convertView.findViewById(R.id.tv_nf_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SoundNormalFiles file = list.get(position);
        viewHolder.tv_nf_name.setText(file.SoundNormalFileName);
        String type = file.SoundNormalFileType;
        // Only the four exact strings reach parseInt, so it never fails and the index stays in
        // 0..3. For example, "3" gives TYPES[2], while "5", "03" or null skip the mapping and show
        // their raw text, with null shown as empty.
        if ("1".equals(type) || "2".equals(type) || "3".equals(type) || "4".equals(type)) {
            type = TYPES[Integer.parseInt(type) - 1];
        }
        viewHolder.tv_nf_type.setText(type == null ? "" : type);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click with no listener set is dropped.
        if (mListener != null) {
            mListener.OnMItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener the long press is still reported as consumed by returning true.
        if (mLongListener != null) {
            return mLongListener.OnMItemLongClick(parent, view, position, id);
        }
        return true;
    }

    /**
     * Same arguments as AdapterView.OnItemClickListener, so screens can use positions directly
     * against their own list.
     */
    public interface OnMItemClickListener {
        void OnMItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnMItemLongClickListener {
        boolean OnMItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    public void setOnMItemClickListener(OnMItemClickListener listener) {
        mListener = listener;
    }

    public void setOnMItemLongClickListener(OnMItemLongClickListener listener) {
        mLongListener = listener;
    }

    private final class ViewHolder {
        private TextView tv_nf_name;
        private TextView tv_nf_type;
    }
}
