package com.example.soundproject;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

/**
 * Shows a swipeable manual of ten drawable pages in a ViewPager, each page a zoomable PhotoView
 * loaded through Glide, and keeps an "n/10" page counter in tv_details up to date as pages change.
 * The adapter is built in onResume, so each return to the activity sets a fresh adapter on the
 * pager.
 */
public class AppsettingManualActivity extends AppCompatActivity {
    private PhotoView img_detailsmain;
    private ViewPager viewpager_details;
    private TextView tv_details;
    /**
     * Holds drawable resource ids filled in displayImages; its length sets the page count.
     */
    private int[] arrayPictures = new int[10]; //存放滑动的10张图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_manual);

        img_detailsmain = findViewById(R.id.img_detailsmain);
        viewpager_details = findViewById(R.id.viewpager_details);
        tv_details = findViewById(R.id.tv_details);

        // The margin is 15 dp in pixels: at a density of 2.0 it becomes 30 px, at 3.0 it becomes
        // 45 px.
        viewpager_details.setPageMargin((int) (getResources().getDisplayMetrics().density * 15)); //通过density(像素密度比)计算实现了多分辨率的适配
        viewpager_details.setOnPageChangeListener(new GuidePageListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayImages();
    }

    private void displayImages() {
        try {
            arrayPictures[0] = R.drawable.details1;
            arrayPictures[1] = R.drawable.details2;
            arrayPictures[2] = R.drawable.details3;
            arrayPictures[3] = R.drawable.details4;
            arrayPictures[4] = R.drawable.details5;
            arrayPictures[5] = R.drawable.details6;
            arrayPictures[6] = R.drawable.details7;
            arrayPictures[7] = R.drawable.details8;
            arrayPictures[8] = R.drawable.details9;
            arrayPictures[9] = R.drawable.details10;

            PagerAdapter pagerAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    return arrayPictures.length;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {

                    // Each page gets a new PhotoView with zoom enabled and scale capped at 3; the
                    // view itself is returned as the page key.
                    final PhotoView imageView = new PhotoView(AppsettingManualActivity.this);
                    imageView.enable();
                    imageView.setAnimaDuring(2);
                    imageView.setMaxScale(3);

                    // Glide shows the load drawable until the page image is ready and fits the
                    // image inside the view without cropping.
                    Glide.with(AppsettingManualActivity.this).load(arrayPictures[position]).placeholder(R.drawable.load).centerInside().into(imageView);
                    container.addView(imageView);
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Pages the pager no longer needs are detached, so only pages near the current
                    // one stay attached.
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    // Identity comparison works because instantiateItem returns the view as its
                    // own key.
                    return view == object;
                }
            };
            viewpager_details.setAdapter(pagerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class GuidePageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Converts the zero-based position to a one-based label, e.g. position 0 shows "1/10";
            // the total of 10 matches the array length.
            tv_details.setText((position + 1) + "/10");
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
