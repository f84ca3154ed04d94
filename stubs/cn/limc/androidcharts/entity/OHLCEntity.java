// Stand-in for cn.limc.androidcharts.entity.OHLCEntity: one daily candle, with the app's extra fields
// (change %, previous close, turnover, quote time).
package cn.limc.androidcharts.entity;

import java.io.Serializable;

public class OHLCEntity implements Serializable {
    private double open, high, low, close, volume, stockBFB, stockCloseBefore, stockCount;
    private int date;
    private String time;

    public OHLCEntity(double open, double high, double low, double close, int date, double volume,
            double stockBFB, double stockCloseBefore, double stockCount) {
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.date = date;
        this.volume = volume;
        this.stockBFB = stockBFB;
        this.stockCloseBefore = stockCloseBefore;
        this.stockCount = stockCount;
    }

    public OHLCEntity(double open, double high, double low, double close, int date, double volume,
            double stockBFB, double stockCloseBefore, double stockCount, String time) {
        this(open, high, low, close, date, volume, stockBFB, stockCloseBefore, stockCount);
        this.time = time;
    }

    public double getOpen() {
        return open;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getClose() {
        return close;
    }

    public int getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public double getVolume() {
        return volume;
    }

    public double getStockBFB() {
        return stockBFB;
    }

    public double getStockCloseBefore() {
        return stockCloseBefore;
    }

    public double getStockCount() {
        return stockCount;
    }
}
