/*
 * Renders a price chart for one listing's candlestick series onto an Android Canvas and holds the
 * visible bar window that pan and zoom gestures move. The series lives in css, and il/ir are the
 * inclusive first and last visible bar indices, with fl/fr as float copies that PanBy and ZoomBy
 * move in fractional steps before rounding. SetDim must run before Draw so width and height are
 * known. Draw clamps the window and flips the canvas so y grows upward. It then draws either the
 * whole-series timeline with window markers, or a price-scaled chart: price range, axes from
 * DrawAxes, the configured series type, then optional SMA overlays.
 */
package com.landavex.SonarMarkets.Models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;

import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChartViewDelegate {

    public static String N = "ChartViewDelegate";
    float density;

    public enum ChartType {
        TIMELINE,
        LINE,
        CANDLESTICKS,
        OHLC
    }

    public enum ChartQuoteMode {
        BID,
        ASK,
        MID
    }

    /**
     * Used by DrawAxes to format price labels and to look up the live rate.
     */
    public Listing listing = null;

    public Candlesticks css = null;
    public Candlesticks lastCss = null;
    /**
     * The window is kept in two forms: integers for indexing, and the floats fl/fr so small pan or
     * zoom steps add up instead of being lost to rounding.
     */
    public int il = 0;
    public int ir = 0;
    public float fl = 0;
    public float fr = 0;
    public ChartType type = ChartType.TIMELINE;
    /**
     * Set by Draw just before DrawAxes reads their timestamps.
     */
    Candlestick first_cs;
    Candlestick last_cs;
    int width;
    int height;
    /**
     * Price range of the visible window, computed in Draw and shared by DrawAxes and every series
     * and overlay drawer as their common vertical scale.
     */
    float maxPrice;
    float minPrice;
    /**
     * Visible bar count, ir - il + 1, held as a float for the width divisions.
     */
    float numPrices;
    Paint linePaint;
    Paint circlePaint;
    Paint ohlcPaint;
    Paint lineCSPaint;
    Paint downCSPaint, upCSPaint;
    Paint axisLinePaint;
    Paint textPaint;
    float borderWidth;
    float textBorderWidth;
    /**
     * Dereferences SonarMarketsActivity.instance, so the activity must exist first. Sizes scale by
     * density; at density 2 the line is 4 px wide and text is 20 px.
     */
    public ChartViewDelegate() {
        density = SonarMarketsActivity.instance.getResources().getDisplayMetrics().density;
        Log.i(N, "Density: " + density);
        linePaint = new Paint();
        linePaint.setStrokeWidth(2 * density);
        linePaint.setARGB(255, 240, 240, 240);
        linePaint.setAntiAlias(true);
        circlePaint = new Paint();
        ohlcPaint = new Paint();
        ohlcPaint.setARGB(255, 150, 240, 150);
        lineCSPaint = new Paint();
        lineCSPaint.setARGB(255, 200, 200, 200);
        downCSPaint = new Paint();
        downCSPaint.setStyle(Paint.Style.FILL);
        downCSPaint.setARGB(255, 200, 200, 200);
        upCSPaint = new Paint();
        upCSPaint.setStyle(Paint.Style.FILL);
        upCSPaint.setARGB(255, 120, 136, 17);
        axisLinePaint = new Paint();
        axisLinePaint.setARGB(255, 90, 90, 90);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(10 * density);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        borderWidth = 5 * density;
        textBorderWidth = 4 * density;
    }

    /**
     * Must run after the new bar is in css.candlesticks, since the test counts on the list having
     * already grown by one.
     */
    public void UpdateRightCS() {
        if (css == null) {
            return;
        }
        // The view follows new data only while it was showing the latest bar. Once a bar is
        // appended, the old last index is size - 2, and it advances by one, with fr.
        if (ir == css.candlesticks.size() - 2) {
            Log.i(N, " --- updated right cs! --- ");
            SetR(ir + 1);
        }
    }

    /**
     * Setting both forms restarts the float position exactly on the index.
     */
    public void SetL(int l) {
        il = l;
        fl = l;
    }

    public void SetR(int r) {
        ir = r;
        fr = r;
    }

    public void Draw(Canvas canvas) {
        if (css == null) {
            return;
        }
        if (D.d.config == null) {
            return;
        }
        // Both ends at 0 is taken as an unset window and expands to all bars; a one-bar series
        // also lands here.
        if (il == 0 && ir == 0) {
            SetL(0);
            SetR(css.candlesticks.size() - 1);
        }
        if (il < 0) {
            SetL(0);
        }
        // A left edge at or past the last bar resets to 0.
        if (il >= css.candlesticks.size() - 1) {
            SetL(0);
        }
        if (ir >= css.candlesticks.size()) {
            SetR(css.candlesticks.size() - 1);
        }
        if (ir < 0) {
            SetR(0);
        }
        if (ir < il) {
            SetL(0);
            SetR(css.candlesticks.size() - 1);
        }
        canvas.save();
        // Translate then flip makes y = 0 the bottom edge with prices rising upward; every text
        // draw flips back locally so glyphs are not mirrored.
        canvas.translate(0, height);
        canvas.scale(1, -1);
        if (type == ChartType.TIMELINE) {
            DrawTimeLineChart(canvas, borderWidth,
                    borderWidth,
                    width - 2 * borderWidth,
                    height - 2*borderWidth);
        } else {
            // minPrice starts far above any expected price so the first low replaces it.
            minPrice = 1.0E20f;
            maxPrice = 0;
            int cqMode = D.d.config.chartQuoteMode;
            for (int i = il; i <= ir; i++) {
                Candlestick cs = css.candlesticks.get(i);
                minPrice = Math.min(minPrice, cs.low(cqMode));
                maxPrice = Math.max(maxPrice, cs.high(cqMode));
            }
            // A flat window would make maxPrice - minPrice zero and every dy division infinite;
            // widening the range by 0.00001 keeps the scale finite.
            if (Math.abs(maxPrice - minPrice) < 0.00001) {
                minPrice = maxPrice - 0.00001f;
            }

            first_cs = css.candlesticks.get(il);
            last_cs = css.candlesticks.get(ir);
            numPrices = ir - il + 1;

            Point panelSize = DrawAxes(canvas, borderWidth,
                    borderWidth,
                    width - 2 * borderWidth,
                    height - 2 * borderWidth);
            // The plot sits above the time-label band (panelSize.y) and leaves room on the right
            // for the price labels (panelSize.x) plus a gap.
            float x = borderWidth;
            float y = borderWidth + panelSize.y;
            float w = width - 2 * borderWidth - panelSize.x - textBorderWidth;
            float h = height - 2 * borderWidth - panelSize.y;

            if (D.d.config.chartType == ChartType.LINE) {
                // linePaint is shared with the SMA overlays, which recolor it, so the main line
                // color is set again on each draw.
                linePaint.setARGB(255, 240, 240, 240);
                DrawLineChart(canvas, x, y, w, h);
            }
            else if (D.d.config.chartType == ChartType.CANDLESTICKS) {
                DrawCandlesticks(canvas, x, y, w, h);
            }
            else if (D.d.config.chartType == ChartType.OHLC) {
                DrawOHLC(canvas, x, y, w, h);
            }
            if (D.d.config.chartSMA10IsOn) {
                linePaint.setARGB(255, 25, 153, 204);
                DrawSMA(css.sma10, canvas, x, y, w, h, linePaint);
            }
            if (D.d.config.chartSMA50IsOn) {
                linePaint.setARGB(255, 204, 25, 204);
                DrawSMA(css.sma50, canvas, x, y, w, h, linePaint);
            }
            if (D.d.config.chartSMA200IsOn) {
                linePaint.setARGB(255, 204, 127, 25);
                DrawSMA(css.sma200, canvas, x, y, w, h, linePaint);
            }
            {
                // indicative watermark
                String text = D.d.LocStr("Chart Data is Indicative");
                float textLen = textPaint.measureText(text);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setColor(Color.LTGRAY);
                canvas.save();
                canvas.scale(1, -1);
                // Under the inner flip, -y - 10 puts the baseline 10 px above the plot bottom, and
                // the x value right-aligns the text 10 px inside the plot edge.
                canvas.drawText(text,
                        x + w - textLen - 10,
                        -y - 10,
                        textPaint);
                canvas.restore();
                // textPaint is shared with the axis labels, so its color is set back to white.
                textPaint.setColor(Color.WHITE);
            }
        }
        // Undoes the flip. It also drops any clip set by DrawCandlesticks, which until here also
        // bounds the SMA overlays.
        canvas.restore();
    }

    /**
     * Width and height start at 0 until this is called.
     */
    public void SetDim(int width, int height) {
        this.width = width;
        this.height = height;
        Log.i(N, String.format(" - set dim: %d,%d", this.width, this.height));
    }

    /**
     * Spans the whole series, not the window, and uses mid quotes only, whatever the configured
     * quote mode.
     */
    public void DrawTimeLineChart(Canvas canvas, float x, float y, float width, float height) {
        float min = 1.0E20f;
        float max = 0;
        for (Candlestick cs : css.candlesticks) {
            min = Math.min(min, cs.lowMid);
            max = Math.max(max, cs.highMid);
        }
        if (max - min < 1.0E-6) {
            max = min + 1.0E-6f;
        }
        // Each bar gets an equal step, so the first lands at x and the last at x + width - 1.
        float dx = (width - 1) / (css.candlesticks.size() - 1);
        float dy = height / (max - min);
        float offset = 0;
        float lastX = -1;
        float lastY = -1;
        for (Candlestick cs : css.candlesticks) {
            float mid = (cs.lowMid + cs.highMid) / 2;
            float p_x = x + offset*dx;
            float p_y = y + (mid - min) * dy;
            // lastX starts at -1, so the first point only sets where the line begins.
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, p_x , p_y, linePaint);
            }
            lastX = p_x;
            lastY = p_y;
            offset++;
        }
        // Window edges are marked on the full-series scale; with 101 bars and width 401, dx is 4,
        // so il = 20 draws its marker at x + 80.
        float x1 = x + (il * dx);
        float x2 = x + ir *dx;
        canvas.drawLine(x1, y, x1, y + height, axisLinePaint);
        canvas.drawLine(x2, y, x2, y + height, axisLinePaint);
        if (il > 0) {
        }
        if (ir < css.candlesticks.size()) {
        }
    }

    /**
     * Draws a translucent disc of radius 15 dp at (x, y) with two small triangles pointing left
     * and right.
     */
    public void DrawDragImg(Canvas canvas, float x, float y) {
        float r = density * 15;
        float r2 = density * 13;
        float r3 = density * 2;
        float r4 = density * 5;
        {
            // oval
            circlePaint.setARGB(30, 255,255,255);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setAntiAlias(true);

            canvas.drawCircle(x, y, r, circlePaint);
            // Drawing the 30-alpha fill twice stacks it, giving a stronger tint than one pass.
            canvas.drawCircle(x, y, r, circlePaint);
        }
        {
            // arrows
            circlePaint.setARGB(80, 255,255,255);
            Path path = new Path();
            // First triangle: base at x + r3, spanning y - r2 to y + r2, with its tip at x + r4,
            // so it points right. At density 1 the base is 2 px and the tip 5 px from center. The
            // second triangle mirrors it to the left.
            float P1x = x - (-1)*r3;
            float P1y = y - (-1)*r2;
            float P4x = x - (-1)*r4;
            float P4y = y - (0)*r4;
            float P3x = x - (-1)*r3;
            float P3y = y - (1)*r2;
            path.moveTo(P1x, P1y);
            path.lineTo(P4x, P4y);
            path.lineTo(P3x, P3y);
            path.close();
            canvas.drawPath(path, circlePaint);
            path = new Path();
            P1x = x - (1)*r3;
            P1y = y - (-1)*r2;
            P4x = x - (1)*r4;
            P4y = y - (0)*r4;
            P3x = x - (1)*r3;
            P3y = y - (1)*r2;
            path.moveTo(P1x, P1y);
            path.lineTo(P4x, P4y);
            path.lineTo(P3x, P3y);
            path.close();
            canvas.drawPath(path, circlePaint);
        }

    }

    /**
     * @return (x,y) value used to indent the plot if axes occupy portion of panel
     */
    public Point DrawAxes(Canvas canvas, float x, float y, float width, float height) {
        Date from = new Date(first_cs.timestamp);
        Date to = new Date(last_cs.timestamp);

        // compute indents
        Point ret = new Point(0, 0);
        // The time-label band is one line of text plus a gap; the price grid starts above it.
        ret.y = (int)(textBorderWidth + textPaint.getFontSpacing());

        // baseline of the time labels
        float timeLabelY = y;
        y = y + ret.y;
        height = height - ret.y;

        // instrument horizontal axis
        float npy = Math.max(2, Math.round(height / (40 * density)));

        // find max text len
        float maxLabelTextWidth = 0;
        // npy lines cover minPrice to maxPrice inclusive, so there are npy - 1 steps; with 5 lines
        // there are 4.
        float dp = (maxPrice - minPrice) / (npy - 1);
        // The first pass only measures the widest label, so the grid can be narrowed to leave it
        // room.
        for (int hi = 0; hi < npy; hi++) {
            float p = minPrice + hi * dp;
            String label = listing.fprice(p);
            maxLabelTextWidth = Math.max(maxLabelTextWidth, textPaint.measureText(label));
        }

        ret.x = (int)maxLabelTextWidth;
        float gridw = width - (textBorderWidth + maxLabelTextWidth);
        for (int hi = 0; hi < npy; hi++) {
            float p = minPrice + hi * dp;
            String label = listing.fprice(p);
            float gridy = y + height * (p - minPrice) / (maxPrice - minPrice);
            canvas.drawLine(x, gridy, x + gridw, gridy, axisLinePaint);
            float labelX = x + gridw + textBorderWidth;
            // hi is briefly made 1-based. The top label's baseline drops 3/5 of a line so it stays
            // below the top edge. Middle labels drop half that so they center on their line. The
            // bottom label keeps its baseline on the line, so it sits above it.
            hi++;
            if (hi == (int)npy) {
                gridy -= (textPaint.getFontSpacing() * 3 / 5);
            } else if (hi != 1) {
                gridy -= (textPaint.getFontSpacing() * 3 / 5) * 0.5;
            }
            hi--;
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.save();
            canvas.scale(1, -1);
            canvas.drawText(label, labelX, -gridy, textPaint);
            canvas.restore();
        }
        // instrument horizontal axis

        final float oneDay = 24 * 60 * 60 * 1000;
        String fmt1 = "d/M/yy";
        String fmt2 = "d/M";
        String fmt3 = "d/M H:mm";
        String fmt4 = "H:mm";
        // The time span, converted from milliseconds to days.
        float timelen = last_cs.timestamp - first_cs.timestamp;
        timelen /= oneDay;
        int fromYear = from.getYear();
        int toYear = to.getYear();
        // Date.getDay gives the day of the week, so this test compares weekdays.
        int fromDay = from.getDay();
        int toDay = to.getDay();
        float npx = 2;
        // The label style and spacing depend on the span. Different years use day/month/year at 65
        // dp per label. Over 6 days uses day/month at 40 dp. A change of weekday uses date and
        // time at 65 dp. Otherwise time alone is used at 55 dp, with the first label also showing
        // the date. For example, gridw 600 px at density 2 on one day gives floor(600 / 110) = 5
        // labels.
        if (fromYear != toYear) {
            npx = Math.max(2,(float)Math.floor(gridw / (65 * density)));
        } else if (timelen > 6) {
            npx = Math.max(2,(float)Math.floor(gridw / (40 * density)));
        } else if (toDay != fromDay) {
            npx = Math.max(2,(float)Math.floor(gridw / (65 * density)));
        } else {
            npx = Math.max(2,(float)Math.floor(gridw / (55 * density)));
        }

        for (int hi = 0; hi < npx; hi++) {
            String label;
            double q = hi;
            // Label positions spread evenly over the window and round up to a bar index. With npx
            // 5, numPrices 101 and il 10, hi = 1 maps to ceil(0.25 * 100) + 10 = 35, and the last
            // label maps to 110 = ir.
            int i_bar = (int)Math.ceil( (q / (npx - 1)) * (numPrices - 1)) + il;
            Candlestick cs = css.candlesticks.get(i_bar);
            Date timeStamp = new Date(cs.timestamp);
            if (fromYear != toYear) {
                label = new SimpleDateFormat(fmt1).format(timeStamp);
            } else if (timelen > 6) {
                label = new SimpleDateFormat(fmt2).format(timeStamp);
            }
            else if (toDay != fromDay) {
                // day crossover
                label = new SimpleDateFormat(fmt3).format(timeStamp);
            }
            else {
                if (hi == 0) {
                    label = new SimpleDateFormat(fmt3).format(timeStamp);
                }
                else {
                    label = new SimpleDateFormat(fmt4).format(timeStamp);
                }
            }
            // The gridline snaps to its bar's x, not the even fraction, so it lines up with the
            // data.
            float gridx = x + (i_bar - il) * gridw / (numPrices - 1);
            canvas.drawLine(gridx, y, gridx, y + height, axisLinePaint);
            // The first label is left-aligned and the last right-aligned so neither runs past the
            // plot; the others center on their line.
            if (hi == 0) {
                textPaint.setTextAlign(Paint.Align.LEFT);
            } else if (hi + 1 == (int)npx) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
            canvas.save();
            canvas.scale(1, -1);
            canvas.drawText(label, gridx, -timeLabelY, textPaint);
            canvas.restore();
        }

        // Y axis highlight
        Rate rate = D.d.rates.rateForListing(listing);
        // Without a live rate, the marker is skipped, but the indents are still returned.
        if (rate == null) {
            return ret;
        }
        double livePrice;
        double lastPrice;
        int fcqMode = D.d.config.chartQuoteMode;
        // Mode 0 reads sell prices, mode 1 buy prices, and any other value their midpoint.
        if (fcqMode == 0) {
            livePrice = rate.sellPrice;
            lastPrice = rate.lastSellPrice;
        }
        else if (fcqMode == 1) {
            livePrice = rate.buyPrice;
            lastPrice = rate.lastBuyPrice;
        }
        else {
            livePrice = (rate.buyPrice + rate.sellPrice)/2;
            lastPrice = (rate.lastSellPrice + rate.lastBuyPrice)/2;
        }
        Paint txtPaint = new android.graphics.Paint();
        // The marker text color shows the last tick's direction: up color, down color, or black if
        // unchanged.
        if (livePrice > lastPrice) {
            txtPaint.setColor(D.d.flashUpColor);
        }
        else if (livePrice < lastPrice) {
            txtPaint.setColor(D.d.flashDownColor);
        }
        else {
            txtPaint.setColor(Color.BLACK);
        }

        txtPaint.setStyle(Paint.Style.FILL);
        txtPaint.setTextSize(10 * density);
        txtPaint.setTypeface(Typeface.DEFAULT_BOLD);
        txtPaint.setAntiAlias(true);

        float markerY = y + 0;
        float xw = maxLabelTextWidth + textBorderWidth - density;
        float xh = textPaint.getFontSpacing() * 3 / 5;
        xh *= 0.5f;
        float pad = 1.5f;
        float markerTipX = x + gridw + density;
        markerY = markerY + height*((float)livePrice - minPrice) / (maxPrice - minPrice);
        float paddedXh = pad * xh;
        // The marker is clamped to one density pixel past the plot's bottom or top, so a live
        // price outside the window's range still shows at the edge.
        markerY = Math.min(Math.max(markerY, y - density), y  + height + density);
        // A left-pointing tag: its tip touches the end of the gridline, and its box covers the
        // label column, 1.5 times the half-height xh above and below the price.
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.moveTo(markerTipX, markerY);
        path.lineTo(x + gridw + textBorderWidth, markerY - paddedXh);
        path.lineTo(x + gridw + textBorderWidth + xw, markerY - paddedXh);
        path.lineTo(x + gridw + textBorderWidth + xw, markerY + paddedXh);
        path.lineTo(x + gridw + textBorderWidth, markerY + paddedXh);
        path.lineTo(markerTipX, markerY);
        path.close();
        Paint paint1 = new Paint();
        // Setup paint with color and stroke styles
        paint1.setStyle(Paint.Style.FILL_AND_STROKE);
        paint1.setColor(Color.LTGRAY);
        paint1.setAntiAlias(true);

        canvas.drawPath(path, paint1);

        String label = listing.fprice(livePrice);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.save();
        canvas.scale(1, -1);
        // Offsetting the baseline by xh roughly centers the text in the tag.
        canvas.drawText(label, x + gridw + textBorderWidth, -markerY + xh, txtPaint);
        canvas.restore();
        return ret;
    }

    /**
     * Each bar's point is the midpoint of its low and high in the configured quote mode. Bar il
     * lands at x and bar ir at x + width.
     */
    public void DrawLineChart(Canvas canvas, float x, float y, float width, float height) {
        float dx = width / (ir - il);
        float dy = height / (maxPrice - minPrice);
        float lastX = -1;
        float lastY = -1;
        int cqMode = D.d.config.chartQuoteMode;
        for (int i = il; i <= ir; i++) {
            Candlestick cs = css.candlesticks.get(i);
            float mid = (cs.low(cqMode) + cs.high(cqMode)) / 2;
            float p_x = x + (i - il) * dx;
            float p_y = y + (mid - minPrice)*dy;
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, p_x , p_y, linePaint);
            }
            lastX = p_x;
            lastY = p_y;
        }
    }

    /**
     * sma is indexed like css.candlesticks and shares the main chart's scale, so the overlay lines
     * up with the bars.
     */
    public void DrawSMA(List<Float> sma, Canvas canvas, float x, float y, float width, float height, Paint paint) {
        float dx = width / (ir - il);
        float dy = height / (maxPrice - minPrice);
        float lastX = -1;
        float lastY = -1;
        for (int i = il; i <= ir; i++) {
            // Only indices with an SMA entry are drawn; a candle added since the last CalcSMA has
            // none. Values of 0 or less count as not yet available and are skipped, and the line
            // joins across such gaps.
            if (i < sma.size()) {
                float mid = sma.get(i);
                if (mid > 0) {
                    float p_x = x + (i - il) * dx;
                    float p_y = y + (mid - minPrice) * dy;
                    if (lastX >= 0) {
                        canvas.drawLine(lastX, lastY, p_x, p_y, paint);
                    }
                    lastX = p_x;
                    lastY = p_y;
                }
            }
        }
    }

    public void DrawCandlesticks(Canvas canvas, float x, float y, float width, float height) {
        canvas.clipRect(x, y, x + width, y + height);
        // z is each bar's slot width, and k is half the body width, leaving about 1 px on each
        // side and never going below 0.5. For example, width 500 and 50 bars give z = 10 and an 8
        // px body.
        double z = width / numPrices;
        float k = (float)Math.max(z - 2, 1) / 2f;
        float dx = (width - 1) / (ir - il);
        float dy = height / (maxPrice - minPrice);
        int cqMode = D.d.config.chartQuoteMode;
        for (int i = il; i <= ir; i++) {
            Candlestick cs = css.candlesticks.get(i);
            float p_x = x + (i - il) * dx;
            float p_y1 = y + (cs.low(cqMode) - minPrice) * dy;
            float p_y2 = y + (cs.high(cqMode) - minPrice) * dy;
            float p_yo = y + (cs.open(cqMode) - minPrice) * dy;
            float p_yc = y + (cs.close(cqMode) - minPrice) * dy;
            canvas.drawLine(p_x, p_y1, p_x , p_y2, lineCSPaint);
            // A body under 1 px is forced to 1 px below the open, which sends it to the down
            // branch.
            if (Math.abs(p_yc - p_yo) < 1.0f) {
                p_yc = p_yo - 1.0f;
            }
            // With y growing upward, close above open means a rising bar.
            if (p_yc > p_yo) {
                canvas.drawRect(p_x - k, p_yo, p_x + k, p_yc, upCSPaint);
            } else {
                canvas.drawRect(p_x - k, p_yc, p_x + k, p_yo, downCSPaint);
            }
        }
    }

    /**
     * Each bar gets a density-wide high-low line, a tick to the left at the open and a tick to the
     * right at the close. The stroke is set per bar because the two widths alternate on one paint.
     */
    public void DrawOHLC(Canvas canvas, float x, float y, float width, float height) {
        double z = width / numPrices;
        float k = (float)Math.max(z - 2, 1) / 2f;
        float dx = width / (ir - il);
        float dy = height / (maxPrice - minPrice);
        int cqMode = D.d.config.chartQuoteMode;
        for (int i = il; i <= ir; i++) {
            Candlestick cs = css.candlesticks.get(i);
            float p_x = x + (i - il) * dx;
            float p_y1 = y + (cs.low(cqMode) - minPrice) * dy;
            float p_y2 = y + (cs.high(cqMode) - minPrice) * dy;
            float p_yo = y + (cs.open(cqMode) - minPrice) * dy;
            float p_yc = y + (cs.close(cqMode) - minPrice) * dy;
            ohlcPaint.setStrokeWidth(density);
            canvas.drawLine(p_x, p_y1, p_x, p_y2, ohlcPaint);
            ohlcPaint.setStrokeWidth(1);
            canvas.drawLine(p_x - k, p_yo, p_x, p_yo, ohlcPaint);
            canvas.drawLine(p_x + k, p_yc, p_x, p_yc, ohlcPaint);
        }
    }

    /// Pan by amount scaled by density and the visible span, clamped to the data range
    public void PanBy(float amount, float speed) {
        if (css == null) {
            return;
        }
        // The shift grows with the visible span. Amount 100 at density 2 over a 50-bar span moves
        // 100 * 0.002 * 50 = 10 bars.
        float dl = amount * ((density*0.001f) * (fr - fl));
        float newFloatLeft = fl + dl;
        float newFloatRight = fr + dl;
        float right_bound = (float)(css.candlesticks.size() - 1);
        // Overshooting the right end is pulled back so the right edge sits on the last bar and the
        // span is kept.
        if (newFloatRight > right_bound) {
            newFloatLeft = fl + (right_bound - fr);
            newFloatRight = right_bound;
        }
        // Checked after the right clamp, so if the span exceeds the data, the left edge at 0 wins.
        if (newFloatLeft < 0) {
            newFloatRight = -fl + fr;
            newFloatLeft = 0;
        }
        fl = newFloatLeft;
        fr = newFloatRight;
        il = Math.round(fl);
        ir = Math.round(fr);
    }

    /**
     * A positive amount narrows the window from both sides and a negative one widens it. A change
     * that would leave a span of 7 bars or less is ignored. Ends pushed outside the data are
     * clamped on the next Draw.
     */
    public void ZoomBy(float amount) {
        float newFloatLeft = fl + amount * 0.1f * density;
        float newFloatRight = fr - amount * 0.1f * density;
        if (newFloatRight - newFloatLeft > 7f) {
            fl = newFloatLeft;
            fr = newFloatRight;
            il = Math.round(fl);
            ir = Math.round(fr);
        }
    }
}
