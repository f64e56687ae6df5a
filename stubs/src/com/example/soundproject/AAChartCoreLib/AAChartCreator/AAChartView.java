// Stand-in for the AAChartCore chart view (a WebView chart in the library): a plain View that keeps the
// model and draws each series as a polyline over the categories, y scaled between min and max of all data.
package com.example.soundproject.AAChartCoreLib.AAChartCreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AAChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AAChartModel chartModel;

    public AAChartView(Context context) {
        super(context);
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AAChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AAChartModel getChartModel() {
        return chartModel;
    }

    /**
     * Only stores the model and redraws; chartType, subtitle, yAxisTitle, dataLabelsEnabled,
     * yAxisGridLineWidth and scrollablePlotArea are never read, while the library renders them.
     */
    public void aa_drawChartWithChartModel(AAChartModel model) {
        chartModel = model;
        invalidate();
    }

    private static int color(Object c, int def) {
        try {
            return Color.parseColor(String.valueOf(c));
        } catch (RuntimeException e) {
            return def;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AAChartModel m = chartModel;
        if (m == null) return;
        canvas.drawColor(color(m.backgroundColor, Color.WHITE));
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), pad = 24 * d, top = 32 * d;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize((m.titleFontSize == null ? 12f : m.titleFontSize) * d);
        if (m.title != null) canvas.drawText(m.title, pad, 16 * d, paint);
        Object[] series = m.series == null ? new Object[0] : m.series;
        int n = m.categories == null ? 0 : m.categories.length;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Object s : series) {
            Object[] data = ((AASeriesElement) s).data;
            if (data == null) continue;
            n = Math.max(n, data.length);
            for (Object v : data) {
                if (!(v instanceof Number)) continue;
                min = Math.min(min, ((Number) v).doubleValue());
                max = Math.max(max, ((Number) v).doubleValue());
            }
        }
        if (n == 0 || min > max) return;
        // The y scale comes only from the data, so yAxisMax is ignored here, unlike the library,
        // which sets the axis top from it.
        double range = max > min ? max - min : 1;
        float stepX = n > 1 ? (w - 2 * pad) / (n - 1) : 0, plotH = h - top - pad;
        // 横轴分类标签
        paint.setTextSize(9 * d);
        paint.setColor(Color.GRAY);
        int tick = m.xAxisTickInterval == null || m.xAxisTickInterval < 1 ? 1 : m.xAxisTickInterval;
        for (int i = 0; m.categories != null && i < m.categories.length; i += tick) {
            canvas.drawText(String.valueOf(m.categories[i]), pad + i * stepX, h - 6 * d, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * d);
        for (Object s : series) {
            AASeriesElement e = (AASeriesElement) s;
            if (e.data == null) continue;
            Path path = new Path();
            boolean first = true;
            for (int i = 0; i < e.data.length; i++) {
                if (!(e.data[i] instanceof Number)) continue;
                float x = pad + i * stepX;
                float y = top + (float) ((max - ((Number) e.data[i]).doubleValue()) / range * plotH);
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(color(e.color, Color.BLUE));
            canvas.drawPath(path, paint);
        }
    }
}
