/*
 * Custom view that draws a rounded track, a centred label and a round knob, all sized from the
 * view's height, and shifts the knob by knobOffset. onTouchEvent accepts a drag only when the
 * press lands on the knob and keeps the knob under the finger, between 0 and the track's free
 * length. Reaching that end latches switchedOff, which nothing here clears, so every later press
 * is refused.
 */
package app.alarmclock.wakeup.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.alarmclock.wakeup.R;

/**
 * Slide-to-switch-off control: the knob is dragged along the track, and reaching its end calls the
 * listener once. Letting go earlier puts the knob back at the start.
 */
public class AlarmSwitcherView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    private OnSwitchedOffListener listener;
    /**
     * Knob shift from its resting place in px, from 0 up to width minus height.
     */
    private float knobOffset = 0f;
    private float touchStart;
    private boolean dragging = false;
    private boolean switchedOff = false;

    public AlarmSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x40FFFFFF);
        knobPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public void setOnSwitchedOffListener(OnSwitchedOffListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize((int) DimensionUtils.dpToPx(280, getContext()), widthMeasureSpec),
                resolveSize((int) DimensionUtils.dpToPx(64, getContext()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);

        // The text is centred in the part of the track right of the resting knob.
        float textY = radius - (textPaint.descent() + textPaint.ascent()) / 2;
        // Example: a 560 by 128 px view centres the text at (560 + 128) / 2 = 344, midway between
        // the resting knob's right edge at 128 and the track's end at 560.
        canvas.drawText(getResources().getString(R.string.slide_to_switch_off), (getWidth() + getHeight()) / 2f, textY, textPaint);

        canvas.drawCircle(radius + knobOffset, radius, radius - DimensionUtils.dpToPx(4, getContext()), knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getHeight() / 2f;
        // Distance the knob can travel so that its circle ends flush with the right end; for 560
        // by 128 px this is 432.
        float maxOffset = getWidth() - getHeight();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press within one radius of the knob's current centre starts a drag;
                // returning false declines the gesture, so its later events do not arrive here.
                if (switchedOff || Math.hypot(event.getX() - radius - knobOffset, event.getY() - radius) > radius)
                    return false;
                dragging = true;
                // Keeps the finger's distance from the knob's offset, so the knob does not jump to
                // the finger.
                touchStart = event.getX() - knobOffset;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    return false;
                // Example: touchStart 70 with the finger at 600 gives 530, clamped to 432, which
                // completes the slide.
                knobOffset = Math.max(0f, Math.min(maxOffset, event.getX() - touchStart));
                if (knobOffset >= maxOffset) {
                    dragging = false;
                    switchedOff = true;
                    if (listener != null)
                        listener.onSwitchedOff();
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging)
                    return false;
                dragging = false;
                // Releasing short of the end snaps the knob back to rest.
                knobOffset = 0f;
                invalidate();
                return true;
        }
        return false;
    }

    public interface OnSwitchedOffListener {
        void onSwitchedOff();
    }
}
