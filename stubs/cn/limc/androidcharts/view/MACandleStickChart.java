// Stand-in for cn.limc.androidcharts.view.MACandleStickChart, in the extended form StockKThread uses:
// candles with moving averages, trade marks, and a touched candle's figures written into the header.
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.OHLCEntity;

/**
 * Extends View directly, whereas the library's MACandleStickChart extends its CandleStickChart.
 */
public class MACandleStickChart extends View {
    private static final int UP_COLOR = Color.RED;
    private static final int DOWN_COLOR = Color.rgb(0, 150, 0);
    private int axisXColor = Color.GRAY, axisYColor = Color.GRAY, latitudeColor = Color.GRAY;
    private int longitudeColor = Color.GRAY, borderColor = Color.GRAY, backgroudColor = Color.BLACK;
    private int longtitudeFontColor = Color.BLACK, latitudeFontColor = Color.BLACK;
    private float axisMarginRight;
    private int maxCandleSticksNum = 10, latitudeNum = 4, longtitudeNum = 3;
    private boolean displayAxisXTitle, displayAxisYTitle, displayLatitude, displayLongitude;
    private List<OHLCEntity> ohlc;
    private List<LineEntity> lineData;
    private List<? extends Map<String, Object>> jy;
    private TextView tvOpen, tvClose, tvHigh, tvLow, tvVolume, tvBFB, tvCount, tvZF, tvDate;
    private boolean viewClickData;
    private int touchIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // area of the candles, the shown candles start..start+n-1 and the price range, set by area()
    private float left, top, right, bottom, stickWidth;
    private int start, n;
    private double max, min;

    public MACandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    private void area() {
        n = ohlc == null ? 0 : Math.min(Math.max(maxCandleSticksNum, 1), ohlc.size());
        start = ohlc == null ? 0 : ohlc.size() - n;
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        for (int i = start; i < start + n; i++) {
            max = Math.max(max, ohlc.get(i).getHigh());
            min = Math.min(min, ohlc.get(i).getLow());
            for (int k = 0; lineData != null && k < lineData.size(); k++) {
                List<Float> d = lineData.get(k).getLineData();
                if (d != null && i < d.size()) {
                    max = Math.max(max, d.get(i));
                    min = Math.min(min, d.get(i));
                }
            }
        }
        if (n == 0 || max <= min) {
            max = n == 0 ? 1 : max + 1;
            min = n == 0 ? 0 : min - 1;
        }
        // room above and below for the trade marks
        double pad = (max - min) * 0.15;
        max += pad;
        min -= pad;
        float ts = paint.getTextSize();
        left = displayAxisYTitle ? paint.measureText(String.format("%.2f", max)) + 4 : 1;
        top = ts + 4;
        right = getWidth() - 1 - axisMarginRight;
        bottom = getHeight() - 1 - (displayAxisXTitle ? ts + 4 : 0);
        stickWidth = (right - left) / Math.max(maxCandleSticksNum, 1);
    }

    private float y(double price) {
        return (float) (bottom - (price - min) * (bottom - top) / (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        area();
        float ts = paint.getTextSize();
        canvas.drawColor(backgroudColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; displayLatitude && i <= latitudeNum; i++) {
            float ly = top + (bottom - top) * i / Math.max(latitudeNum, 1);
            paint.setColor(latitudeColor);
            canvas.drawLine(left, ly, right, ly, paint);
            if (displayAxisYTitle && n > 0) {
                paint.setColor(latitudeFontColor);
                canvas.drawText(String.format("%.2f", max - (max - min) * i / Math.max(latitudeNum, 1)),
                        2, ly + ts / 3, paint);
            }
        }
        for (int i = 0; displayLongitude && i < longtitudeNum; i++) {
            float lx = left + (right - left) * i / longtitudeNum;
            paint.setColor(longitudeColor);
            canvas.drawLine(lx, top, lx, bottom, paint);
            int c = start + (int) ((lx - left) / stickWidth);
            if (displayAxisXTitle && c < start + n) {
                paint.setColor(longtitudeFontColor);
                canvas.drawText(String.valueOf(ohlc.get(c).getDate()), lx + 2, bottom + ts + 2, paint);
            }
        }
        paint.setColor(axisXColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(axisYColor);
        canvas.drawLine(left, top, left, bottom, paint);

        for (int i = 0; i < n; i++) {
            OHLCEntity e = ohlc.get(start + i);
            float x = left + stickWidth * i, cx = x + stickWidth / 2;
            float o = y(e.getOpen()), c = y(e.getClose());
            paint.setColor(e.getClose() >= e.getOpen() ? UP_COLOR : DOWN_COLOR);
            canvas.drawLine(cx, y(e.getHigh()), cx, y(e.getLow()), paint);
            canvas.drawRect(x + 1, Math.min(o, c), x + stickWidth - 1, Math.max(Math.max(o, c), Math.min(o, c) + 1), paint);
        }
        for (int k = 0; lineData != null && k < lineData.size(); k++) {
            LineEntity l = lineData.get(k);
            List<Float> d = l.getLineData();
            paint.setColor(l.getLineColor());
            canvas.drawText(l.getTitle(), left + 2 + k * paint.measureText("MA000 "), ts, paint);
            for (int i = 1; d != null && i < n && start + i < d.size(); i++) {
                canvas.drawLine(left + stickWidth * (i - 0.5f), y(d.get(start + i - 1)),
                        left + stickWidth * (i + 0.5f), y(d.get(start + i)), paint);
            }
        }
        if (viewClickData && touchIndex >= start && touchIndex < start + n) {
            float cx = left + stickWidth * (touchIndex - start + 0.5f);
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(cx, top, cx, bottom, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; jy != null && k < jy.size(); k++) {
            int i = indexOf(String.valueOf(jy.get(k).get("diarydate")));
            if (i < start || i >= start + n) {
                continue;
            }
            OHLCEntity e = ohlc.get(i);
            float cx = left + stickWidth * (i - start + 0.5f);
            if ("买入".equals(jy.get(k).get("stcok_deal"))) {
                paint.setColor(UP_COLOR);
                canvas.drawText("买", cx, y(e.getLow()) + ts + 2, paint);
            } else {
                paint.setColor(DOWN_COLOR);
                canvas.drawText("卖", cx, y(e.getHigh()) - 4, paint);
            }
        }
    }

    // "yyyy-MM-dd HH:mm" -> index of the candle of that day, or -1
    private int indexOf(String day) {
        if (ohlc == null) {
            return -1;
        }
        int d = Integer.parseInt(day.substring(0, 10).replace("-", ""));
        for (int i = ohlc.size() - 1; i >= 0; i--) {
            if (ohlc.get(i).getDate() == d) {
                return i;
            }
        }
        return -1;
    }

    private void select(int i) {
        touchIndex = i;
        viewClickData = i >= 0;
        if (viewClickData) {
            OHLCEntity e = ohlc.get(i);
            tvOpen.setText("开盘" + String.format("%.2f", e.getOpen()));
            tvClose.setText("现价" + String.format("%.2f", e.getClose()));
            tvBFB.setText("涨跌" + String.format("%.2f", e.getStockBFB()) + "%");
            tvVolume.setText("成交" + String.format("%.2f", e.getVolume() / 1000000) + "万手");
            tvCount.setText("成交" + String.format("%.2f", e.getStockCount() / 100000000) + "亿");
            tvZF.setText("振幅" + String.format("%.2f", (e.getHigh() - e.getLow()) / e.getStockCloseBefore() * 100) + "%");
            tvHigh.setText("最高" + String.format("%.2f", e.getHigh()));
            tvLow.setText("最低" + String.format("%.2f", e.getLow()));
            tvDate.setText(e.getDate() + "");
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN && ohlc != null) {
            area();
            int i = (int) ((event.getX() - left) / stickWidth);
            if (event.getX() >= left && i < n) {
                select(start + i);
            }
        }
        return true;
    }

    public void setTouchDate(String date) {
        select(indexOf(date));
    }

    public void setViewClickData(boolean viewClickData) {
        this.viewClickData = viewClickData;
        invalidate();
    }

    // Returns whether trade marks are shown.
    public boolean setJYhostoryDate(List<? extends Map<String, Object>> jy) {
        this.jy = jy;
        return jy != null && jy.size() > 0;
    }

    public void setTextView(TextView open, TextView close, TextView high, TextView low, TextView volume,
            TextView bfb, TextView count, TextView zf, TextView date) {
        tvOpen = open;
        tvClose = close;
        tvHigh = high;
        tvLow = low;
        tvVolume = volume;
        tvBFB = bfb;
        tvCount = count;
        tvZF = zf;
        tvDate = date;
    }

    public void setOHLCData(List<OHLCEntity> ohlc) {
        this.ohlc = ohlc;
    }

    public void setLineData(List<LineEntity> lineData) {
        this.lineData = lineData;
    }

    public void setMaxCandleSticksNum(int maxCandleSticksNum) {
        this.maxCandleSticksNum = maxCandleSticksNum;
    }

    public void setAxisXColor(int color) {
        axisXColor = color;
    }

    public void setAxisYColor(int color) {
        axisYColor = color;
    }

    public void setLatitudeColor(int color) {
        latitudeColor = color;
    }

    public void setLongitudeColor(int color) {
        longitudeColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setLongtitudeFontColor(int color) {
        longtitudeFontColor = color;
    }

    public void setLatitudeFontColor(int color) {
        latitudeFontColor = color;
    }

    public void setBackgroudColor(int color) {
        backgroudColor = color;
    }

    public void setAxisMarginRight(float axisMarginRight) {
        this.axisMarginRight = axisMarginRight;
    }

    public void setLatitudeNum(int latitudeNum) {
        this.latitudeNum = latitudeNum;
    }

    public void setLongtitudeNum(int longtitudeNum) {
        this.longtitudeNum = longtitudeNum;
    }

    public void setDisplayAxisXTitle(boolean display) {
        displayAxisXTitle = display;
    }

    public void setDisplayAxisYTitle(boolean display) {
        displayAxisYTitle = display;
    }

    public void setDisplayLatitude(boolean display) {
        displayLatitude = display;
    }

    public void setDisplayLongitude(boolean display) {
        displayLongitude = display;
    }
}
