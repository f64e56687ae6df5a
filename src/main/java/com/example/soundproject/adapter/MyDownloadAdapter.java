/*
 * Shows downloaded files in a ListView with file name and download time, reusing rows through a
 * ViewHolder kept as the row tag. Once the caller registers it on the ListView, the adapter also
 * acts as the list's item click and long-click listener. It passes each event on unchanged to the
 * optional listeners set with setOnMItemClickListener and setOnMItemLongClickListener. Without a
 * listener set, clicks are dropped and long clicks are still consumed.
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
import com.example.soundproject.entitys.UserDown;

import java.util.ArrayList;

/**
 * 已下载文件列表，单击和长按转交给外部监听器
 */
public class MyDownloadAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private Context context;
    private ArrayList<UserDown> list;
    private OnMItemClickListener mListener;
    private OnMItemLongClickListener mLongListener;

    public MyDownloadAdapter(Context context, ArrayList<UserDown> list) {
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
        // A new row is inflated only when the list offers no recycled view; a recycled one already
        // holds its ViewHolder as tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
            viewHolder.tv_down_name = convertView.findViewById(R.id.tv_down_name);
            viewHolder.tv_down_time = convertView.findViewById(R.id.tv_down_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        UserDown userDown = list.get(position);
        viewHolder.tv_down_name.setText(userDown.FileName);
        viewHolder.tv_down_time.setText("下载时间：" + userDown.DownTime);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click with no listener set is ignored.
        if (mListener != null) {
            mListener.OnMItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The boolean tells the ListView whether the long press was consumed. With no listener
        // this returns true, so the press is still consumed.
        if (mLongListener != null) {
            return mLongListener.OnMItemLongClick(parent, view, position, id);
        }
        return true;
    }

    /**
     * Takes the same arguments as AdapterView.OnItemClickListener, so the owning screen can treat
     * the event as a normal item click.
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
        private TextView tv_down_name;
        private TextView tv_down_time;
    }
}
