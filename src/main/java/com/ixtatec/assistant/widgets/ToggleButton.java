package com.ixtatec.assistant.widgets;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * An on/off switch. A click flips it and tells the listener; setToggle sets it without telling.
 * The knob moves on a spring.
 */
public class ToggleButton extends View {
    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_ON = 0xFF43A047;

    private final Spring spring;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private boolean toggleOn;
    private OnToggleChanged listener;

    public interface OnToggleChanged {
        void onToggleChanged(boolean on);
    }

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        spring = SpringSystem.create().createSpring()
                .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                invalidate();
            }
        });
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOn = !toggleOn;
                spring.setEndValue(toggleOn ? 1 : 0);
                if (listener != null) {
                    listener.onToggleChanged(toggleOn);
                }
            }
        });
    }

    public void setToggle(boolean on) {
        toggleOn = on;
        spring.setCurrentValue(on ? 1 : 0);
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        listener = onToggleChanged;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float position = (float) Math.max(0, Math.min(1, spring.getCurrentValue()));
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor((Integer) argbEvaluator.evaluate(position, COLOR_OFF, COLOR_ON));
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        float knobX = radius + position * (getWidth() - 2 * radius);
        canvas.drawCircle(knobX, radius, radius * 0.8f, paint);
    }
}
