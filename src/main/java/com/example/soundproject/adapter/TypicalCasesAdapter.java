/*
 * Lists LisenCase entries by name, one TextView per row, using a cached holder in each recycled
 * view's tag. The adapter also serves as the AdapterView's item click listener and forwards each
 * click unchanged to the OnCasesItemClickListener set by the caller.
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
import com.example.soundproject.entitys.LisenCase;

import java.util.ArrayList;

public class TypicalCasesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;
    private ArrayList<LisenCase> list;
    public TypicalCasesAdapter (Context context,ArrayList<LisenCase> list){
        this.context=context;
        this.list=list;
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

        ViewHolder viewHolder=null;
        if(convertView==null){
            viewHolder=new ViewHolder();
            // The row is inflated without a parent, and its only child view is cached in the tag
            // for reuse.
            convertView= LayoutInflater.from(context).inflate(R.layout.item_cases, null);
            viewHolder.tv_cases=(TextView)convertView.findViewById(R.id.tv_cases);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }
        LisenCase lisenCase=list.get(position);
        viewHolder.tv_cases.setText(lisenCase.LiSenCaseName);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards the parent, view, position and id exactly as the AdapterView reports them.
        mListener.OnCasesClick(parent, view, position, id);
    }

    //定义接口
    public interface OnCasesItemClickListener{
        void OnCasesClick(AdapterView<?> parent, View view, int position, long id);
    }
    //给外部提供一个公共方法
    private OnCasesItemClickListener mListener;
    public void setOnCasesItemClickListener(OnCasesItemClickListener listener){
        mListener=listener;
    }

    private final class ViewHolder{
        private TextView tv_cases;
    }
}
