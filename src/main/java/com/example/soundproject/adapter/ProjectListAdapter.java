/*
 * Fills a ListView with projects, each row showing an icon from the entry's ImageId and the
 * project name. Rows are reused through a ViewHolder kept as the row tag. The adapter accepts any
 * List and reads it on every call, so changes to that list appear after notifyDataSetChanged.
 */
package com.example.soundproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.soundproject.R;
import com.example.soundproject.entitys.ProjectTestList;

import java.util.List;

/**
 * 项目列表：图标和项目名称
 */
public class ProjectListAdapter extends BaseAdapter {
    private Context context;
    private List<ProjectTestList> list;

    public ProjectListAdapter(Context context, List<ProjectTestList> list) {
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
        // Inflates only when there is no recycled row to reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_project, parent, false);
            viewHolder.iv_project = convertView.findViewById(R.id.iv_project);
            viewHolder.tv_project_name = convertView.findViewById(R.id.tv_project_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ProjectTestList project = list.get(position);
        // ImageId is used as a drawable resource id, so entries carry resource ids rather than
        // file paths.
        viewHolder.iv_project.setImageResource(project.ImageId);
        viewHolder.tv_project_name.setText(project.ProjectName);
        return convertView;
    }

    private final class ViewHolder {
        private ImageView iv_project;
        private TextView tv_project_name;
    }
}
