/*
 * Shows recording entries in a RecyclerView followed by one footer row that reports whether more
 * data is loading. The last adapter position is always the footer, so getItemCount is the record
 * count plus one and getItemViewType picks the footer by position. Callers append pages through
 * updateData, which also sets hasMore. While binding, the footer sets fadeTips, which callers read
 * through isFadeTips. Record rows get a status icon chosen from several state strings, a
 * temperature and a follow mark, and they forward clicks and long clicks to optional listeners.
 */
package com.example.soundproject.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.soundproject.R;
import com.example.soundproject.entitys.RecordInfo;

import java.util.ArrayList;

public class SoundFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG ="SoundFileListAdapter" ;
    private ArrayList<RecordInfo> mData;
    private Context context;


    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private int normalType=0; //第一种ViewType，正常的item
    private int  footType=1; //第二种ViewType，底部的提示View
    /**
     * Whether the caller expects another page; the footer reads it when it is bound.
     */
    private boolean hasMore = true;   //变量，是否有更多数据
    /**
     * Set to true once the footer has been hidden because no more data exists.
     */
    private boolean fadeTips = false; //变量，是否隐藏了底部的提示



    public SoundFileListAdapter(ArrayList<RecordInfo> data,Context context,boolean hasMore){
        this.mData=data;
        this.context=context;
        this.hasMore=hasMore;
    }

    //添加数据
    public void updateData(ArrayList<RecordInfo> moreData,boolean hasMore){
        // New records are appended, not replacing the list; a null page keeps the list but still
        // updates hasMore and refreshes every row.
        if(moreData!=null){
            mData.addAll(moreData);   //追加新数据
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder=null;
        // Any view type other than normalType gets a footer holder.
        if(viewType==normalType){
            holder=new NormalHolder(LayoutInflater.from(context).inflate(R.layout.item_record, null));
        }else{
            holder=new FootHolder(LayoutInflater.from(context).inflate(R.layout.item_pull_down, null));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the position, decides whether this is a record row or the
        // footer.
        if(holder instanceof NormalHolder){
            RecordInfo record=mData.get(position);
            ArrayList<String> datas = new ArrayList<>();
            datas.add(record.SoundFileState);
            datas.add(record.LowState);
            datas.add(record.MiddleState);
            datas.add(record.HighState);
            //按顺序判断，后面匹配的状态优先显示
            if(!TextUtils.isEmpty(record.ModResultState)&&!record.ModResultState.equals("2")){
                if(record.ModResultState.equals("0")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_stopgreen);
                }
                if(record.ModResultState.equals("1")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_stopred);
                }
                if(record.ModResultState.equals("3")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_stopyellow);
                }
            }else{
                if(datas.contains("0")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_green);
                }
                if(datas.contains("1")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_blue);
                }
                if(datas.contains("2")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_yellow);
                }
                if(datas.contains("3")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_red);
                }
                if(datas.contains("4")){
                    ((NormalHolder) holder).iv_record.setImageResource(R.drawable.ic_wav_gray);
                }
            }
            ((NormalHolder) holder).tv_r_title.setText(String.valueOf(record.RecordTime));
            ((NormalHolder) holder).tv_r_desc.setText(record.SoundFileName.substring(0,14)+".wav");
            ((NormalHolder) holder).iv_r_play.setImageResource(R.drawable.btn_play);
            // A maximum that rounds to 0 is blank; 41.6 is shown as "42℃".
            if(Math.round(record.TempMax)==0){
                ((NormalHolder) holder).tv_r_temp.setText("");
            }else {
                ((NormalHolder) holder).tv_r_temp.setText(Math.round(record.TempMax)+"℃");
            }

            //关注标记，1显示关注图标
            if(!"1".equals(record.FllowFlag)){
                ((NormalHolder) holder).iv_r_state.setImageResource(R.color.white);
            }
            // A null FllowFlag, or one other than "1", clears the recycled row's icon as "0" does.
            if(record.FllowFlag!=null&&record.FllowFlag.equals("1")){
                ((NormalHolder) holder).iv_r_state.setImageResource(R.drawable.ic_tagfllow);
            }

            // Listeners are attached again on every bind. getLayoutPosition is read at click time,
            // so the index reported is the row's place when it is tapped, not when it was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickListener!=null){
                        int position=holder.getLayoutPosition();
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(onItemLongClickListener!=null){
                        int position=holder.getLayoutPosition();
                        onItemLongClickListener.onItemLongClick(holder.itemView, position);
                    }
                    return true;
                }
            });
        }else{

            // With more data expected, the loading text is shown only once at least 30 records are
            // loaded; below that, the footer keeps its current visibility.
            if(hasMore){
                //显示加载更多
                fadeTips = false;
                if(mData.size() >= 30){
                    //正在加载中
                    ((FootHolder)holder).footer_hint_textView.setVisibility(View.VISIBLE);
                    ((FootHolder)holder).footer_hint_textView.setText("正在加载更多...");
                }
            }else{
                //没有更多数据时隐藏提示条
                if(mData.size() > 0){
                    ((FootHolder)holder).footer_hint_textView.setVisibility(View.GONE);//隐藏提示条
                    // Read by callers through isFadeTips; it is not cleared here and becomes false
                    // again only when a later bind sees hasMore.
                    fadeTips = true;
                    hasMore = false;
                }
            }

        }

    }

    @Override
    public int getItemCount() {
        // A null list gives no rows; an empty list still gives one row, the footer.
        return mData==null?0:mData.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position == getItemCount()-1) {
            // With three records getItemCount is 4, so position 3 is the footer.
            return footType;
        }
        return normalType;
    }

    /**
     * 获取底部的提示隐藏
     */
    public boolean isFadeTips(){
        return fadeTips;
    }

    /**
     * Record row views, looked up once when the holder is created.
     */
    private class NormalHolder extends RecyclerView.ViewHolder {
        private ImageView iv_record;
        private TextView tv_r_title;
        private TextView tv_r_desc;
        private ImageView iv_r_play;
        private ImageView iv_r_state;
        private TextView tv_r_temp;

        public NormalHolder(View view) {
            super(view);
            iv_record=(ImageView)view.findViewById(R.id.iv_record);
            tv_r_title=(TextView)view.findViewById(R.id.tv_r_title);
            tv_r_desc=(TextView)view.findViewById(R.id.tv_r_desc);
            iv_r_play=(ImageView)view.findViewById(R.id.iv_r_play);
            iv_r_state=(ImageView)view.findViewById(R.id.iv_r_state);
            tv_r_temp=(TextView)view.findViewById(R.id.tv_r_temp);

        }


    }

    private class FootHolder extends RecyclerView.ViewHolder {
        private TextView footer_hint_textView;

        public FootHolder(View view) {
            super(view);
            footer_hint_textView=(TextView)view.findViewById(R.id.footer_hint_textView);

        }
    }


    //声明自定义的接口
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    //声明自定义的接口
    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }
    /**
     * Both listeners may be null; the row click handlers check this before forwarding.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    //设置监听的公共方法
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }


}
