/*
 * Binds each SoundPoint in the given list to one expandable row: name, code, description,
 * temperature, slope, weighted health score, connection and alarm icons, an AI status line, a
 * monitoring-day count and an icon loaded with Glide from the socket server's address. Every row
 * view and its expand button get an id that encodes the point's PositionID and a click type, so
 * one adapter-wide onClick and onLongClick serve all rows. These handlers decode the id, look the
 * point up again in the list and hand its index to the listener set by the caller. Clicks and long
 * clicks that come within one second of the last accepted click are ignored.
 */
package com.example.soundproject.adapter;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.example.soundproject.R;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.globals.MyApplication;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PointListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "PointListAdapter";
    /**
     * Debounce window in milliseconds, shared by onClick and onLongClick.
     */
    private final static int FAST_CLICK_DELAY_TIME = 1000;// 快速点击间隔
    /**
     * Only onClick writes this, so long presses are measured against the last accepted click but
     * never start a new window.
     */
    private long lastClickTime = 0;//上次点击的时间
    private OnItemClickListener mOnItemClickListener;
    private OnItemHiddenClickListener mOnItemHiddenClickListener;
    private OnMItemLongClickListener mLongListener;
    private ArrayList<SoundPoint> pointArrayList;
    private Context mContext;
    /**
     * Click-type digits added to the row ids; they must stay within 0 to 9 so that id / 10 and id
     * % 10 split the id back into PositionID and type.
     */
    private int CLICK=0;
    private int Hidden=1;
    private static int PointListPostion=0;
    public PointListAdapter(Context context, ArrayList<SoundPoint> list){
        mContext=context;
        pointArrayList=list;
    }

    @Override
    public int getCount() {
        return pointArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return pointArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: child views are found once per inflated row and cached in
            // the view's tag, then reused when the list recycles convertView.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_point, null);
                //列表外层布局
                viewHolder.ll_point_all = convertView.findViewById(R.id.ll_point_all);
                viewHolder.ll_point_title = convertView.findViewById(R.id.ll_point_title);
                //列表详细布局，有显示有隐藏
                viewHolder.ll_point_particular = convertView.findViewById(R.id.ll_point_particular);
                viewHolder.iv_point = convertView.findViewById(R.id.iv_point);
                viewHolder.tv_point_name = convertView.findViewById(R.id.tv_point_name);
                viewHolder.tv_point_code = convertView.findViewById(R.id.tv_point_code);
                viewHolder.tv_point_desc = convertView.findViewById(R.id.tv_point_desc);
                viewHolder.iv_point_state = convertView.findViewById(R.id.iv_point_state);
                viewHolder.iv_point_connectstate = convertView.findViewById(R.id.iv_point_connectstate);
                viewHolder.iv_point_show_hidden = convertView.findViewById(R.id.iv_point_show_hidden);
                viewHolder.tv_point_warndesc = convertView.findViewById(R.id.tv_point_warndesc);
                viewHolder.tv_point_tempnow = convertView.findViewById(R.id.tv_point_tempnow);
                viewHolder.tv_point_splop = convertView.findViewById(R.id.tv_point_splop);
                viewHolder.tv_point_health = convertView.findViewById(R.id.tv_point_health);
                viewHolder.iv_point_tempstate = convertView.findViewById(R.id.iv_point_tempstate);
                viewHolder.tv_point_Diagnostic = convertView.findViewById(R.id.tv_point_Diagnostic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SoundPoint point=pointArrayList.get(position);

            //id编码：PositionID*10+点击类型
            viewHolder.iv_point_show_hidden.setId(point.PositionID*10+Hidden);
            // For example, PositionID 25 gives the expand button id 251 and the row id 250. Ids
            // are set on every bind, so a recycled view always carries the ids of the point it now
            // shows.
            viewHolder.ll_point_all.setId(point.PositionID*10+CLICK);

            // All rows share this adapter as listener; the decoded id, not the view object, tells
            // which point was touched.
            viewHolder.ll_point_all.setOnClickListener(this);
            viewHolder.ll_point_all.setOnLongClickListener(this);
            viewHolder.iv_point_show_hidden.setOnClickListener(this);


            viewHolder.tv_point_name.setText(point.SoundPointName);
            //设备编号
            viewHolder.tv_point_code.setText(point.SoundPointCode);
            //设备描述
            viewHolder.tv_point_desc.setText(point.SoundPointDesc);

            //温度
            if(point.TempNow==0){
                // A reading of exactly 0 is shown as blank; any other value is rounded to whole
                // degrees, so 36.6 is shown as "37℃".
                viewHolder.tv_point_tempnow.setText("");
            }else{
                viewHolder.tv_point_tempnow.setText(Math.round(point.TempNow)+"℃");
            }
            //仅指定手机号显示斜率
            String phone= MyApplication.getInstance().mInfoMap.get("phone");
            // The slope is shown only when the "phone" entry in the application's info map is one
            // of three fixed values; INVISIBLE keeps the view's space in the layout.
            if(!TextUtils.isEmpty(phone)&&(phone.equals("10000000001")||phone.equals("10000000002")||phone.equals("10000000003"))){
                viewHolder.tv_point_splop.setVisibility(View.VISIBLE);
            }else{
                viewHolder.tv_point_splop.setVisibility(View.INVISIBLE);
            }

            // A slope of 0 is blank; any other value gets two decimals, so 1.5 becomes "1.50".
            if(point.PointSlope==0){
                viewHolder.tv_point_splop.setText("");
            }else{
                DecimalFormat df = new DecimalFormat("0.00");
                viewHolder.tv_point_splop.setText(df.format(point.PointSlope));
            }

            // This raw value is replaced below by the weighted health score.
            viewHolder.tv_point_health.setText(String.valueOf(point.HealthValue));
            //编号颜色
            if(point.PointState.equals("3")){
                // PointState "3" turns only the code red, while "1" turns the title bar red; the
                // two checks are independent.
                viewHolder.tv_point_code.setTextColor(mContext.getResources().getColor(R.color.red));
            }else{
                viewHolder.tv_point_code.setTextColor(mContext.getResources().getColor(R.color.gray));
            }
            //标题颜色
            if(point.PointState.equals("1")){
                viewHolder.ll_point_title.setBackgroundResource(R.color.red);
            }else{
                viewHolder.ll_point_title.setBackgroundResource(R.color.white);
            }
            //连接状态
            if(point.ConnectState.equals("1")){
                // ConnectState "1" is green, "2" is blue, and any other value is grey.
                viewHolder.iv_point_connectstate.setImageResource(R.drawable.connect_green);
            } else if (point.ConnectState.equals("2")) {
                viewHolder.iv_point_connectstate.setImageResource(R.drawable.connect_blue);
            }else {
                viewHolder.iv_point_connectstate.setImageResource(R.drawable.connect_grey);
            }

            //智能诊断名称
            if(TextUtils.isEmpty(point.Diagnostic)){
                // A non-empty Diagnostic from the point wins; otherwise ModelState "0" to "3"
                // picks a fixed text, and any other code leaves the line empty.
                String diag="";
                switch (point.ModelState){
                    case "0":
                        diag="调试中，AI未投入。";
                        break;
                    case "1":
                        diag="AI正在初始化...";
                        break;
                    case "2":
                        diag="AI已投入，接受经验文件并优化中...";
                        break;
                    case "3":
                        diag="系统工作中，可持续优化...";
                        break;
                }
                viewHolder.tv_point_Diagnostic.setText(diag);
            }else{
                viewHolder.tv_point_Diagnostic.setText(point.Diagnostic);
            }


            //点位状态,报警中就是警铃，取消报警就是没有图标
            if(point.SoundPointState.equals("0")){
                // A plain white colour resource is used as the image to clear the bell on recycled
                // rows; any state other than "0" shows the alarm icon.
                viewHolder.iv_point_state.setImageResource(R.color.white);
            }else{
                viewHolder.iv_point_state.setImageResource(R.drawable.voice_tigger);
            }

            // Only "0" and "1" set an image; any other TempState leaves whatever icon the recycled
            // row last had.
            if(point.TempState.equals("0")){
                viewHolder.iv_point_tempstate.setImageResource(R.color.white);
            } else if(point.TempState.equals("1")){
                viewHolder.iv_point_tempstate.setImageResource(R.drawable.temp_red);
            }
            if(point.IsHealthShow.equals("0")){
                viewHolder.tv_point_health.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.tv_point_health.setVisibility(View.VISIBLE);
            }
            //PointState为1时乘0.8，声音报警时乘0.9
            double showHealthValue=point.HealthValue*point.HealthRatio*(point.PointState.equals("1")?0.8:1)* (!point.SoundPointState.equals("0")? 0.9:1);
            // Example: HealthValue 100, HealthRatio 1.0, PointState "1" and an active sound alarm
            // give 100 × 0.8 × 0.9 = 72, which falls in the orange band.
            int realhealth= (int) Math.round(showHealthValue);
            // Bands: 50 or less is red, 51 to 75 is orange, above 75 is green.
            if (realhealth <= 50) {

                viewHolder.tv_point_health.setText(String.valueOf(realhealth));
                viewHolder.tv_point_health.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.tv_point_health.setBackgroundResource(R.drawable.health_red);

            }else if(realhealth <= 75){

                viewHolder.tv_point_health.setText(String.valueOf(realhealth));
                viewHolder.tv_point_health.setTextColor(mContext.getResources().getColor(R.color.orange));
                viewHolder.tv_point_health.setBackgroundResource(R.drawable.health_orange);

            }else{

                viewHolder.tv_point_health.setText(String.valueOf(realhealth));
                viewHolder.tv_point_health.setTextColor(mContext.getResources().getColor(R.color.green));
                viewHolder.tv_point_health.setBackgroundResource(R.drawable.health_green);

            }

            //设备图标
            if(!TextUtils.isEmpty(point.SoundPointImgSrc)){
                // The first nine characters of SoundPointCode and its character at index 10 become
                // folder names, so the code must be at least 11 characters long.
                String str = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/" +point.SoundPointCode.substring(0,9)+"/"+point.SoundPointCode.substring(10,11)+"/Icon/"+point.SoundPointImgSrc;
                // The cache signature joins the code and ModifyDate, so a new ModifyDate forces a
                // fresh download instead of reusing Glide's cached bitmap.
                Glide.with(mContext).load(str).signature(new ObjectKey(point.SoundPointCode+point.ModifyDate)).placeholder(R.drawable.lisen).into(viewHolder.iv_point);
            }else{
                viewHolder.iv_point.setImageResource(R.drawable.lisen);
            }

            // EnableTime is read in the device's default time zone. An empty one or one that does
            // not match this pattern counts as today, and the rest of the row is still bound.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置时间格式

            // parse with a ParsePosition returns null instead of throwing when the text does not
            // match.
            Date b1 = df.parse(point.EnableTime, new ParsePosition(0));    //监测设备时间，生效时间

            Date b2 = new Date();                      //当前时间
            if(b1==null) b1=b2;

            // Integer division by 86,400,000 ms after adding the zone offset counts whole local
            // days, so day boundaries fall at local midnight.
            TimeZone tz = TimeZone.getDefault();
            long e1 = (b1.getTime()+tz.getOffset(b1.getTime()))/(24 * 60 * 60 * 1000);    //生效时间的天数

            long e2 = (b2.getTime()+tz.getOffset(b2.getTime()))/(24 * 60 * 60 * 1000);    //当前时间的天数

            // Both ends are counted: enabled yesterday at 23:00 and viewed today at 01:00 gives e2
            // − e1 = 1, so n = 2; enabled today gives 1.
            int n = (int) (e2 - e1+1);    //相差天数
            // Only ModelState "3" shows the real day count and WarnCount; every other state shows
            // fixed zeros.
            if(point.ModelState.equals("3")){
                viewHolder.tv_point_warndesc.setText("已监测设备"+n+"天,累计报警次数"+point.WarnCount);
            }else{
                viewHolder.tv_point_warndesc.setText("已监测设备0天,累计报警次数0");
            }

            // A collapsed point hides the detail block and shows the expand icon; an expanded one
            // shows the minus icon.
            if(point.IsHidden){
                viewHolder.iv_point_show_hidden.setImageResource(R.drawable.show_add);
                viewHolder.ll_point_particular.setVisibility(View.GONE);
            }else{
                viewHolder.ll_point_particular.setVisibility(View.VISIBLE);
                viewHolder.iv_point_show_hidden.setImageResource(R.drawable.hidden_minus);
            }


        return convertView;
    }

    //点击整项或展开/隐藏按钮，忽略快速重复点击
    @Override
    public void onClick(View view) {
        // Example: a click 400 ms after the last accepted one is dropped; one 1000 ms or more
        // after it is handled.
        if(System.currentTimeMillis()-lastClickTime>=FAST_CLICK_DELAY_TIME){
            // The PositionID half of the id is mapped back to the point's current index in the
            // list.
            int position=getPosition(view.getId()/10);
            int num=view.getId()%10;
            if(num==CLICK&&mOnItemClickListener!=null){
                mOnItemClickListener.onItemClick(view,position);
            }else if(num==Hidden&&mOnItemHiddenClickListener!=null){
                mOnItemHiddenClickListener.OnItemHiddenClick(view, position);
            }
            // The timestamp is updated even when no listener was set for this click type.
            lastClickTime=System.currentTimeMillis();
        }
    }

    /**
     * Linear search for the first point with this PositionID; when none matches, 0 is returned.
     */
    private int getPosition(int id){
        int position=0;
        for (int i=0;i<pointArrayList.size();i++) {
            SoundPoint point=pointArrayList.get(i);
            if(point.PositionID==id){
                position=i;
                break;
            }
        }
        return position;
    }

    //长按整项
    @Override
    public boolean onLongClick(View view) {
        // Long presses inside the debounce window are still consumed but not forwarded. The parent
        // is passed as null and the encoded view id is passed as the id.
        if(System.currentTimeMillis()-lastClickTime>=FAST_CLICK_DELAY_TIME){
            int position=getPosition(view.getId()/10);
            if(mLongListener!=null){
                mLongListener.OnMItemLongClick(null,view, position, view.getId());
            }
        }
        // Returning true consumes the long press, so Android does not also deliver a click for it.
        return true;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    //整项点击
    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener=listener;
    }

    public interface OnItemHiddenClickListener{
        void OnItemHiddenClick(View view, int position);
    }
    //点击隐藏
    public void setOnItemHiddenClickListener(OnItemHiddenClickListener Itemlistener){
        this.mOnItemHiddenClickListener = Itemlistener;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Path used when the adapter is registered as the ListView's own long-click listener; it
        // forwards the real parent, position and row id.
        mLongListener.OnMItemLongClick(parent,view, position, id);
        return true;
    }

    public interface OnMItemLongClickListener{
        boolean OnMItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }
    //长按监听
    public void setOnMItemLongClickListener(OnMItemLongClickListener listener){
        mLongListener=listener;
    }

    /**
     * Child views of one row, cached in the row's tag by getView.
     */
    public final class ViewHolder{
        public LinearLayout ll_point_all;
        public LinearLayout ll_point_title;
        public LinearLayout ll_point_particular;
        public ImageView iv_point;
        public TextView tv_point_name;
        public TextView tv_point_code;
        public TextView tv_point_desc;
        public TextView tv_point_tempnow;
        public TextView tv_point_splop;

        public TextView tv_point_health;
        public ImageView iv_point_state;
        public ImageView iv_point_connectstate;
        public ImageView iv_point_show_hidden;
        public TextView tv_point_warndesc;
        public ImageView iv_point_tempstate;

        public TextView tv_point_Diagnostic;

    }
}
