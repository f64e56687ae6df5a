// Stand-in for the AAChartCore chart library's series element: name, color and data values.
package com.example.soundproject.AAChartCoreLib.AAChartCreator;

public class AASeriesElement {
    public String name;
    public Object color;
    public Object[] data;

    public AASeriesElement name(String prop) {
        name = prop;
        return this;
    }

    public AASeriesElement color(Object prop) {
        color = prop;
        return this;
    }

    public AASeriesElement data(Object[] prop) {
        data = prop;
        return this;
    }
}
