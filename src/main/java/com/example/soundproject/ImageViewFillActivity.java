/*
 * Shows a set of images as swipeable, pinch-zoomable pages, starting at a page chosen by the
 * caller. The caller passes an array of image sources and a start index in the Intent. onResume
 * builds the pager adapter only once, so returning to the screen keeps the page being viewed. Each
 * page is a PhotoView created on demand and filled by Glide.
 */
package com.example.soundproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

public class ImageViewFillActivity extends AppCompatActivity  implements View.OnClickListener{

    private ViewPager mPager;
    private PhotoView photoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_fill);
        mPager = (ViewPager) this.findViewById(R.id.pager_imageFill);
        // 15 dp between pages converted to pixels: a density of 2.0 gives 30 px.
        mPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 15));//页面间的间距
    }

    @Override
    protected void onResume() {
        super.onResume();

        //获取界面传递过来的参数（只在首次显示时加载，回到界面时停在当前图片）
        if (mPager.getAdapter() == null) {
            // If reading the extras throws, the error is printed and no adapter is set, so the
            // next onResume tries again.
            getBundleInfo();
        }
    }
    private void getBundleInfo() {
        try {
            //获取Intent对象
            Intent intent = getIntent();
            //从Intent当中根据key取得value
            Bundle bundle = intent.getExtras();
            bundle.getString("imagepath");
            final String[] arraysrcs = bundle.getStringArray("arraysrcs");
            int imagePosition= bundle.getInt("imgposition");

            mPager.setAdapter(new PagerAdapter() {//新建一个PagerAdapter
                @Override
                public int getCount() {
                    // One page per source string; the array is captured by the adapter for its
                    // whole life.
                    return arraysrcs.length;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // A new view per page, with zoom enabled and capped at 6×. Glide shows the
                    // placeholder drawable until the image at that index has loaded.
                    PhotoView photoView = new PhotoView(ImageViewFillActivity.this);
                    photoView.enable();
                    photoView.setAnimaDuring(2);//设置图片动画执行时间
                    photoView.setMaxScale(6);//最大缩放6倍
                    Glide.with(ImageViewFillActivity.this)
                            .load(arraysrcs[position])
                            .placeholder(R.drawable.load)//预先设置默认的图片
                            .into(photoView);

                    container.addView(photoView);
                    // The view itself is the page key, which is why isViewFromObject compares by
                    // identity and destroyItem removes the object directly.
                    return photoView;
                }


                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

            });

            // Set after the adapter so the index refers to existing pages; it defaults to 0 when
            // "imgposition" is absent.
            mPager.setCurrentItem(imagePosition);//显示传入位置的图片
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        try {
            v.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
