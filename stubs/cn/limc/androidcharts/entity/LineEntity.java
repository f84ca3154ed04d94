// Stand-in for cn.limc.androidcharts.entity.LineEntity: one moving-average line of the candle chart.
package cn.limc.androidcharts.entity;

import java.util.List;

public class LineEntity {
    private String title;
    private int lineColor;
    private List<Float> lineData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public List<Float> getLineData() {
        return lineData;
    }

    public void setLineData(List<Float> lineData) {
        this.lineData = lineData;
    }
}
