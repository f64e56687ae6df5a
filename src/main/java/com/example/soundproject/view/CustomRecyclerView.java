/*
 * A RecyclerView with only the two standard constructors; the one taking an AttributeSet lets
 * layouts inflate it from XML.
 */
package com.example.soundproject.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

// 记录列表的 RecyclerView，自行滚动（加载更多依赖滚动事件）
public class CustomRecyclerView extends RecyclerView {
    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
