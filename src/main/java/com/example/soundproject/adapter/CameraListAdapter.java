/*
 * Binds a list of camera entries to item_camera rows in a RecyclerView, showing name, serial
 * number and description. Clicks go to one optional listener set through setOnCameraClickListener;
 * it can be set or replaced after binding, because the click handler reads mListener at click
 * time. The constructor keeps the caller's list reference, so the caller changes that list and
 * notifies the adapter itself.
 */
package com.example.soundproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.soundproject.R;
import com.example.soundproject.entitys.LiSenCamera;

import java.util.ArrayList;

/**
 * 摄像头列表，点击一行回调 OnCameraClick(行视图, 列表下标)
 */
public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.CameraHolder> {
    private ArrayList<LiSenCamera> mData;
    private Context context;
    private OnCameraClickListener mListener;

    public CameraListAdapter(ArrayList<LiSenCamera> data, Context context) {
        this.mData = data;
        this.context = context;
    }

    @Override
    public CameraHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CameraHolder(LayoutInflater.from(context).inflate(R.layout.item_camera, parent, false));
    }

    @Override
    public void onBindViewHolder(final CameraHolder holder, int position) {
        LiSenCamera camera = mData.get(position);
        holder.tv_camera_name.setText(camera.CameraName);
        holder.tv_camera_no.setText("序列号：" + camera.CameraNo);
        // A missing description is shown as an empty field.
        holder.tv_camera_desc.setText(camera.CameraDesc == null ? "" : camera.CameraDesc);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is clicked, not captured at bind time, so a
                // row moved since binding reports its current index. NO_POSITION, which a row
                // being removed or awaiting layout returns, is ignored.
                int pos = holder.getAdapterPosition();
                if (mListener != null && pos != RecyclerView.NO_POSITION) {
                    mListener.OnCameraClick(holder.itemView, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no binding is requested.
        return mData == null ? 0 : mData.size();
    }

    public interface OnCameraClickListener {
        void OnCameraClick(View v, int position);
    }

    public void setOnCameraClickListener(OnCameraClickListener listener) {
        mListener = listener;
    }

    static class CameraHolder extends RecyclerView.ViewHolder {
        private TextView tv_camera_name;
        private TextView tv_camera_no;
        private TextView tv_camera_desc;

        CameraHolder(View view) {
            super(view);
            tv_camera_name = view.findViewById(R.id.tv_camera_name);
            tv_camera_no = view.findViewById(R.id.tv_camera_no);
            tv_camera_desc = view.findViewById(R.id.tv_camera_desc);
        }
    }
}
