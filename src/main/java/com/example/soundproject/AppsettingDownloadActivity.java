/*
 * Lists downloaded records from the UserDown database, latest download time first, and lets the
 * user open one in AppsettingPlaypageActivity with a tap or delete it with a long press after
 * confirming in a dialog. The sorted userDowns list is shared by the adapter and both click
 * handlers, so a row position indexes straight into it. The read link opened during setup is
 * closed in onPause.
 */
package com.example.soundproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.adapter.MyDownloadAdapter;
import com.example.soundproject.commons.DateUtil;
import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.UserDown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppsettingDownloadActivity extends AppCompatActivity implements MyDownloadAdapter.OnMItemClickListener, MyDownloadAdapter.OnMItemLongClickListener {
    private ListView list;
    private ArrayList<UserDown> userDowns;
    private MyDownloadAdapter mAdapter;
    private UserDownDBHelper mHelper;
    private static final String TAG = "AppsettingDownloadActiv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_download);

        list = findViewById(R.id.list);
        initView();
    }

    private void initView() {
        mHelper = UserDownDBHelper.getInstance(this, 1);
        mHelper.openReadLink();
        // The condition "1=1" matches every row, so all stored downloads are loaded.
        userDowns = mHelper.query("1=1");
        if (userDowns.size() > 0) {
            // The comparator returns 1 when o1 is earlier, so later times sort first; records at
            // 10:00 and 12:00 end up ordered 12:00, 10:00, and equal times keep their order
            // because Collections.sort is stable.
            Collections.sort(userDowns, new Comparator<UserDown>() {
                @Override
                public int compare(UserDown o1, UserDown o2) {
                    if(DateUtil.stringToDate(o1.DownTime).before(DateUtil.stringToDate(o2.DownTime)))
                        return 1;
                    else
                        return DateUtil.stringToDate(o1.DownTime).after(DateUtil.stringToDate(o2.DownTime)) ? -1 : 0;
                }
            });
            // The adapter and listeners are set only when at least one record exists; with an
            // empty result mAdapter stays null and the list keeps the visibility from its layout.
            mAdapter = new MyDownloadAdapter(this, userDowns);
            mAdapter.setOnMItemClickListener(this);
            mAdapter.setOnMItemLongClickListener(this);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(mAdapter);
            // The adapter is the ListView's click and long-click listener, and this activity is
            // registered with the adapter for its own item callbacks.
            list.setOnItemClickListener(mAdapter);
            list.setOnItemLongClickListener(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnMItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // position is an index into the sorted list, so it picks the record shown in that row.
        UserDown userDown = userDowns.get(position);
        Intent intent = new Intent(AppsettingDownloadActivity.this, AppsettingPlaypageActivity.class);
        bundle.putString("filename", userDown.FileName);
        bundle.putString("filepath", userDown.FilePath);
        bundle.putString("FilePlayState", "0");
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean OnMItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mHelper = UserDownDBHelper.getInstance(this, 1);
        mHelper.openReadLink();
        // Held in a final local so the confirm callback still has the record after it is removed
        // from the list.
        final UserDown userDown = userDowns.get(position);

        //删除提示框
        DialogD dialog = new DialogD(this);
        dialog.setTitle("删除");
        dialog.setMessage("是否删除"+userDowns.get(position).FileName+"?");
        dialog.setCancel("取消", new DialogD.OnCancelListener() {
            @Override
            public void onCancel(DialogD dialog) {
            }
        });
        dialog.setConfirm("确认", new DialogD.OnConfirmListener() {
            @Override
            public void onConfirm(DialogD dialog) {
                // The record leaves the in-memory list first, then the database; the delete
                // condition matches by file name, not by row.
                userDowns.remove(position);
                //单引号转义，避免文件名破坏SQL条件
                String fileName = String.valueOf(userDown.FileName).replace("'", "''");
                mHelper.delete("FileName='" + fileName + "'");
                mAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();

        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.closeLink();
    }
}
