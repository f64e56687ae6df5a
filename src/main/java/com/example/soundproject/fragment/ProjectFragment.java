/*
 * Shows the project list: on first view creation it builds three ProjectTestList entries sharing
 * one sound drawable and binds them to a ListView through ProjectListAdapter.
 */
package com.example.soundproject.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.example.soundproject.R;
import com.example.soundproject.adapter.ProjectListAdapter;
import com.example.soundproject.entitys.ProjectTestList;

import java.util.ArrayList;
import java.util.List;

//项目中心
public class ProjectFragment extends Fragment {

private View view;
private ListView lv_project;
ProjectListAdapter ProjectAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view means the sample list is built only once per fragment instance.
        if(view == null) {
         view = inflater.inflate(R.layout.fragment_project, container, false);
            lv_project=view.findViewById(R.id.lv_project);

            List<ProjectTestList> list = new ArrayList<>();
            // The array's length sets how many entries are made; all three currently use the same
            // drawable.
            int[] resid = {R.drawable.sound, R.drawable.sound, R.drawable.sound};
            for (int i=0;i<resid.length;i++){
                // Labels are numbered from one, so index 0 gives "项目1" and index 2 gives "项目3".
                list.add(new ProjectTestList(resid[i],"项目"+(i+1)));
            }
            ProjectAdapter = new ProjectListAdapter(getContext(),list);
            lv_project.setAdapter(ProjectAdapter);
            ProjectAdapter.notifyDataSetChanged();
        }
        return view;
    }
}
