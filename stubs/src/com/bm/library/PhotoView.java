// Stand-in for the PhotoView zoomable image view: a plain ImageView; zoom gestures are not rebuilt,
// the zoom settings are only kept.
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public boolean zoomEnabled;
    public int animaDuring;
    public int maxScale;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enable() {
        zoomEnabled = true;
    }

    public void setAnimaDuring(int during) {
        animaDuring = during;
    }

    public void setMaxScale(int scale) {
        maxScale = scale;
    }
}
