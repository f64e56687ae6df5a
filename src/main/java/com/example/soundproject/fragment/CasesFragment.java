/*
 * Shows the case list in a ListView and opens a detail screen for a tapped case. The view is
 * inflated once, and the query task starts only on that first inflation, with "admin" as its
 * argument. The task calls back OnQueryLiSenCaseName with JSON, which is parsed into the list,
 * wrapped in an adapter and bound to the ListView. The adapter receives row clicks and, with this
 * fragment as its cases listener, leads to OnCasesClick, which reads the same list by position.
 */
package com.example.soundproject.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.soundproject.CasesPageActivity;
import com.example.soundproject.R;
import com.example.soundproject.adapter.TypicalCasesAdapter;
import com.example.soundproject.entitys.LisenCase;
import com.example.soundproject.task.QueryLiSenCaseNameTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CasesFragment extends Fragment implements TypicalCasesAdapter.OnCasesItemClickListener, QueryLiSenCaseNameTask.OnQueryLiSenCaseNameListener {

    private View view;
    private ListView lv_cases;
    /**
     * Replaced as a whole when the query result arrives. Clicks index into it, so it must stay the
     * same list the adapter was built from.
     */
    private ArrayList<LisenCase> list = new ArrayList<>();
    private TypicalCasesAdapter typicalCasesAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the view is cached, a later onCreateView returns the same view without querying
        // again.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_cases,container,false);
            lv_cases = (ListView) view.findViewById(R.id.lv_cases);
            getLiSenCaseName("admin");
        }
        return view;
    }

    private void getLiSenCaseName(String modifier){
        QueryLiSenCaseNameTask task = new QueryLiSenCaseNameTask();
        task.setOnQueryLiSenCaseNameListener(this);
        task.execute(modifier);
    }

    @Override
    public void OnCasesClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // position is the adapter row, which matches this list because the adapter was built from
        // it. Each case field is copied into the Bundle under its own key for the detail screen.
        LisenCase lc = list.get(position);
        Intent intent = new Intent(getContext(), CasesPageActivity.class);
        bundle.putString("casesName",lc.LiSenCaseName);
        bundle.putString("liSenCaseID",lc.LiSenCaseID);
        bundle.putString("detailImage",lc.DetailImage1);
        bundle.putString("caseSoundFile1",lc.CaseSoundFile1);
        bundle.putString("caseSoundFile2",lc.CaseSoundFile2);
        bundle.putString("caseFileName1",lc.CaseFileName1);
        bundle.putString("caseFileName2",lc.CaseFileName2);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void OnQueryLiSenCaseName(String json) {
        try {
            // An empty result returns quietly and keeps any earlier list. A null json throws
            // inside the try and ends in the failure toast.
            if (json.isEmpty()) {
                return;
            }
            // Gson matches JSON keys to the LisenCase field names exactly. Malformed JSON throws
            // and falls to the catch below.
            list = new Gson().fromJson(json, new TypeToken<List<LisenCase>>() {}.getType());
            typicalCasesAdapter = new TypicalCasesAdapter(getContext(), list);
            typicalCasesAdapter.setOnCasesItemClickListener(this);
            lv_cases.setAdapter(typicalCasesAdapter);
            // The adapter is both the data source and the row click listener, so clicks reach
            // OnCasesClick only through it.
            lv_cases.setOnItemClickListener(typicalCasesAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(),"获取应用案例列表失败", Toast.LENGTH_SHORT).show();
        }
    }
}
