/*
 * Lists the change records for one point. On each resume it reads "title" and "pointcode" from the
 * launching intent, shows the title and starts QueryModChangeTask with the code. The JSON result
 * is parsed into ModChangeRecord objects and shown in the ListView through a new
 * ModelChangeAdapter.
 */
package com.example.soundproject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.adapter.ModelChangeAdapter;
import com.example.soundproject.entitys.ModChangeRecord;
import com.example.soundproject.task.QueryModChangeTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ModelChangeActivity extends AppCompatActivity implements QueryModChangeTask.OnQueryModChangeListener{
    private TextView tv_mod_title;
    private ListView lv_model;
    ArrayList<ModChangeRecord> modList;
    private ModelChangeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_change);
        tv_mod_title=findViewById(R.id.tv_mod_title);
        lv_model=findViewById(R.id.lv_model);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBundleInfo();
    }

    /**
     * 获取参数信息
     */
    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle= intent.getExtras();
        String title=bundle.getString("title");
        String pointcode=bundle.getString("pointcode");
        tv_mod_title.setText(title);

        GetModelChange(pointcode);
    }

    private void GetModelChange(String pointcode) {
        QueryModChangeTask queryTask = new QueryModChangeTask();
        queryTask.setOnQueryModChangeListener(this);
        queryTask.execute(pointcode);
    }

    /**
     * An empty result leaves any list already shown in place.
     */
    @Override
    public void OnQueryModChange(String result) {
        try{
            if (TextUtils.isEmpty(result)){
                return;
            }
            Gson gson = new Gson();
            // The whole JSON must be an array of records. A malformed reply throws, is printed,
            // and shows a failure toast.
            modList = gson.fromJson(result, new TypeToken<List<ModChangeRecord>>(){}.getType());
            // A new adapter replaces the old one on each load instead of updating it.
            adapter = new ModelChangeAdapter(modList,this);
            lv_model.setAdapter(adapter);
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"获取列表失败",Toast.LENGTH_SHORT).show();
        }
    }
}
