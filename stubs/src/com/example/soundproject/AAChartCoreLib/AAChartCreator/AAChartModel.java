// Stand-in for the AAChartCore chart library's chart model: a fluent holder of the options the app sets.
package com.example.soundproject.AAChartCoreLib.AAChartCreator;

import com.example.soundproject.AAChartCoreLib.AAOptionsModel.AAScrollablePlotArea;

public class AAChartModel {
    public String chartType;
    public String title;
    public Float titleFontSize;
    public String yAxisTitle;
    public String subtitle;
    public Object backgroundColor;
    public String[] categories;
    public Integer xAxisTickInterval;
    public Boolean dataLabelsEnabled;
    public Float yAxisGridLineWidth;
    public Float yAxisMax;
    public AAScrollablePlotArea scrollablePlotArea;
    public Object[] series;

    public AAChartModel chartType(String prop) { chartType = prop; return this; }

    public AAChartModel title(String prop) { title = prop; return this; }

    public AAChartModel titleFontSize(Float prop) { titleFontSize = prop; return this; }

    public AAChartModel yAxisTitle(String prop) { yAxisTitle = prop; return this; }

    public AAChartModel subtitle(String prop) { subtitle = prop; return this; }

    public AAChartModel backgroundColor(Object prop) { backgroundColor = prop; return this; }

    public AAChartModel categories(String[] prop) { categories = prop; return this; }

    public AAChartModel xAxisTickInterval(Integer prop) { xAxisTickInterval = prop; return this; }

    public AAChartModel dataLabelsEnabled(Boolean prop) { dataLabelsEnabled = prop; return this; }

    public AAChartModel yAxisGridLineWidth(Float prop) { yAxisGridLineWidth = prop; return this; }

    public AAChartModel yAxisMax(Float prop) { yAxisMax = prop; return this; }

    public AAChartModel scrollablePlotArea(AAScrollablePlotArea prop) { scrollablePlotArea = prop; return this; }

    public AAChartModel series(Object[] prop) { series = prop; return this; }
}
