/*
 * A ViewPager with only the two standard constructors; XML layout inflation calls the one taking
 * an AttributeSet.
 */
package com.example.soundproject.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

// 记录列表页的 ViewPager，可在布局中使用
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
