package com.belronor.android.framework.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * One dot per page of a ViewPager2, centred in the view: pages in the page colour, the current
 * one in the fill colour, each with an optional outline.
 */
public class CirclePageIndicator extends View {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager2 viewPager;
    private int currentItem;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels, e.g. 12 px at density 3.
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(0xFFBDBDBD);
        fillPaint.setColor(0xFF1565C0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF757575);
        // A width of 0 turns the outline off in onDraw.
        strokePaint.setStrokeWidth(1);
    }

    public void setViewPager(ViewPager2 pager) {
        // The current page is not read from the pager; callers must also call setCurrentItem.
        viewPager = pager;
        invalidate();
    }

    /**
     * Not clamped: an index outside the pages leaves every dot in the page colour.
     */
    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or no adapter nothing is drawn.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getItemCount();
        // Centres are three radii apart, which leaves a gap of one radius between dots.
        float step = 3 * radius;
        // The first centre that centres the row. With width 300, 3 dots and step 36: (300 - 72) /
        // 2 = 114, so the dots sit at 114, 150 and 186.
        float x = (getWidth() - (count - 1) * step) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            canvas.drawCircle(x, y, radius, i == currentItem ? fillPaint : pagePaint);
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }
    }
}
