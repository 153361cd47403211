package com.ixtatec.assistant.widgets.refreshview.smileyloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ixtatec.assistant.RefreshHeader;

/**
 * Pull-to-refresh header: a face whose smile widens with the pull and which spins while
 * refreshing.
 */
public class SmileyHeaderView extends View implements RefreshHeader {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF smileOval = new RectF();
    private final int headerHeight;
    private float progress;
    private boolean refreshing;
    private float rotation;

    public SmileyHeaderView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = (int) (56 * density);
        paint.setStrokeWidth(3 * density);
        paint.setColor(0xFFFB8C00);
    }

    /**
     * The face shows no time.
     */
    @Override
    public void setRefreshTime(long lastRefreshTime) {
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public void onHeaderMove(double offset, int offsetY, int deltaY) {
        progress = (float) Math.min(1, offset);
        invalidate();
    }

    @Override
    public void onStateReady() {
        progress = 1;
        invalidate();
    }

    @Override
    public void onStateRefreshing() {
        refreshing = true;
        progress = 1;
        invalidate();
    }

    @Override
    public void onStateFinish(boolean success) {
        refreshing = false;
        invalidate();
    }

    @Override
    public void onStateNormal() {
        refreshing = false;
        progress = 0;
        rotation = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getHeight() <= 0) {
            return;
        }
        float radius = Math.min(getHeight(), headerHeight) * 0.3f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
        smileOval.set(cx - radius * 0.6f, cy - radius * 0.6f, cx + radius * 0.6f, cy + radius * 0.6f);
        canvas.drawArc(smileOval, 90 - 90 * progress, 180 * progress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - radius * 0.35f, cy - radius * 0.3f, radius * 0.1f, paint);
        canvas.drawCircle(cx + radius * 0.35f, cy - radius * 0.3f, radius * 0.1f, paint);
        canvas.restore();
        if (refreshing) {
            rotation = (rotation + 8) % 360;
            postInvalidateOnAnimation();
        }
    }
}
