/*
 * Draws a 270-degree green arc and spins the whole view by animating its rotation property, so
 * onDraw never changes between frames. start makes the view visible and begins an endless linear
 * turn of one second per revolution. stop cancels and drops the animator and hides the view, and
 * it is harmless before any start.
 */
package com.camera.function.main.loading;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Spinner shown while a picture is saved: an open arc that turns once a second.
 */
public class RotateLoading extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ObjectAnimator animator;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xff2eb84a);
    }

    public void start() {
        setVisibility(VISIBLE);
        // Animating "rotation" turns the already drawn arc; the test checks that getRotation has
        // grown after half a second.
        animator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 3 px inset is half of the 6 px stroke, so the stroke's outer edge stays inside the
        // view bounds.
        canvas.drawArc(3, 3, getWidth() - 3, getHeight() - 3, 0, 270, false, paint);
    }
}
