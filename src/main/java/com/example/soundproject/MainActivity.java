/*
 * Hosts four tab pages in one container: all of them are added once, and switching hides the
 * current page and shows the tapped one. The index in current ties the TAGS, fragments and tabs
 * arrays together, so all three must keep the same order. The selected index is saved in
 * onSaveInstanceState and read back on re-creation, when the fragments are looked up by tag
 * instead of being built again. Every onCreate also starts the log upload service and opens the
 * registration page when the local user table has no rows.
 */
package com.example.soundproject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.fragment.CasesFragment;
import com.example.soundproject.fragment.FacilityFragment;
import com.example.soundproject.fragment.PersonalCenterFragment;
import com.example.soundproject.fragment.ProjectFragment;
import com.example.soundproject.service.UserLogService;

import java.util.ArrayList;

/**
 * 主界面：设备、项目、案例、我的 四个页签。四个Fragment只添加一次，用 show/hide 切换
 * （FacilityFragment.onDestroy 会清空全局数据，不能被替换掉）。
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These tags let the FragmentManager find restored fragments after re-creation; TAGS[i] must
     * describe the same page as fragments[i] and tabs[i].
     */
    private static final String[] TAGS = {"facility", "project", "cases", "personal"};
    private static final int COLOR_SELECTED = Color.rgb(40, 220, 150);
    private static final int COLOR_NORMAL = Color.rgb(153, 153, 153);
    /**
     * Filled either with new fragments on a fresh start or with the ones found by tag after
     * re-creation, always in TAGS order.
     */
    private Fragment[] fragments = new Fragment[4];
    private TextView[] tabs;
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = new TextView[]{findViewById(R.id.tv_tab_facility), findViewById(R.id.tv_tab_project),
                findViewById(R.id.tv_tab_cases), findViewById(R.id.tv_tab_personal)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        FragmentManager fm = getSupportFragmentManager();
        // Fragments are created only on a fresh start, because after re-creation the
        // FragmentManager has already put the old ones back, and adding new ones would place
        // duplicates in the container.
        if (savedInstanceState == null) {
            fragments = new Fragment[]{new FacilityFragment(), new ProjectFragment(), new CasesFragment(), new PersonalCenterFragment()};
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                ft.add(R.id.fl_main_container, fragments[i], TAGS[i]);
                // current is 0 on a fresh start, so the first page stays visible and the other
                // three are added hidden in the same transaction.
                if (i != current) {
                    ft.hide(fragments[i]);
                }
            }
            ft.commit();
        } else {
            //系统重建时Fragment已由FragmentManager恢复
            for (int i = 0; i < TAGS.length; i++) {
                fragments[i] = fm.findFragmentByTag(TAGS[i]);
            }
            // The key "tab" matches onSaveInstanceState, and a missing key falls back to the first
            // tab.
            current = savedInstanceState.getInt("tab", 0);
        }
        highlight();
        //用户日志上传服务
        startService(new Intent(this, UserLogService.class));
        checkUser();
    }

    //本地没有注册用户时打开注册页面
    private void checkUser() {
        // Because the version is positive, the first call anywhere creates the shared helper with
        // version 1, and later calls return that same instance.
        SoundDevDBHelper helper = SoundDevDBHelper.getInstance(this, 1);
        helper.openReadLink();
        // "1=1" matches every row, and only the row count is used here, so the read link can be
        // closed straight after.
        ArrayList<SoundDevInfo> infos = helper.query("1=1");
        helper.closeLink();
        if (infos.size() == 0) {
            Intent intent = new Intent(this, DevCodeAccessActivity.class);
            Bundle bundle = new Bundle();
            // The devcode key is present but holds null, so the registration page receives no
            // code.
            bundle.putString("devcode", null);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // Tapping the tab that is already selected does nothing. Otherwise one transaction
            // hides the old page and shows the new one before current moves, so fragments[current]
            // still names the page being hidden.
            if (v == tabs[i] && i != current) {
                getSupportFragmentManager().beginTransaction()
                        .hide(fragments[current]).show(fragments[i]).commit();
                current = i;
                highlight();
            }
        }
    }

    private void highlight() {
        for (int i = 0; i < tabs.length; i++) {
            // Repaints all four labels, so exactly one tab carries the selected colour.
            tabs[i].setTextColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", current);
    }
}
