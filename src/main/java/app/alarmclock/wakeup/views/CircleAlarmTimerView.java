/*
 * Draws a circular 12-hour dial with a start handle and an end handle, and reports where they sit
 * as times. onMeasure picks a square size, and updateDimensions derives every stroke, text and
 * icon size from its radius. onDraw then paints the ring, a gradient arc from the start angle to
 * the end angle, both handles, a centre label and the clock face. Touches hit-test the handles,
 * turn finger movement into angle deltas, and convert angles into "minutes" counted as 3600 steps
 * per turn, which listeners and the centre label read. The two angles are the shared state:
 * setTimes, drags and state restore write them, then recompute the step counts from them.
 */
package app.alarmclock.wakeup.views;

import app.alarmclock.wakeup.R;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public class CircleAlarmTimerView extends android.view.View
{
    /**
     * Bundle keys for saved state: RADIAN1 holds the start angle, RADIAN holds the end angle and
     * INSTANCE_STATUS holds the superclass state.
     */
    private static final java.lang.String ARG_STATUS_RADIAN1 = "status_radian1";
    private static final java.lang.String ARG_STATUS_RADIAN = "status_radian";
    private static final java.lang.String ARG_INSTANCE_STATUS = "instance_status";
    private android.content.Context context;
    private android.graphics.Paint circlePaint;
    private android.graphics.Paint timeTextPaint;
    private android.graphics.Paint hintTextPaint;
    private android.graphics.Paint endTextPaint;
    private android.graphics.Paint startTextPaint;
    private android.graphics.Paint knobFillPaint;
    private android.graphics.Paint handleFillPaint;
    private android.graphics.Paint endGlowPaint;
    private android.graphics.Paint progressPaint;
    private android.graphics.Paint endLinePaint;
    private android.graphics.Paint startLinePaint;
    private android.graphics.Paint minorTickPaint;
    private android.graphics.Paint majorTickPaint;
    private android.graphics.Paint hourLabelPaint;
    private android.graphics.Paint backgroundFillPaint;
    private androidx.vectordrawable.graphics.drawable.VectorDrawableCompat startIcon;
    private androidx.vectordrawable.graphics.drawable.VectorDrawableCompat endIcon;
    private float startIconSize;
    private float endIconSize;
    /**
     * Handle angles are radians measured clockwise from 12 o'clock, matching x = centre + sin·r
     * and y = centre − cos·r used for hit tests and icons; touch updates keep them within 0 to 2π.
     */
    private float startAngle;
    private float endAngle;
    /**
     * Finger angle from the previous touch event; ACTION_MOVE may shift it by a full turn, so it
     * can briefly lie outside 0 to 2π.
     */
    private float lastTouchAngle;
    private float centerX;
    private float centerY;
    /**
     * Half the square side minus an 8 px margin, set in onMeasure.
     */
    private float radius;
    /**
     * Distance inward from radius to the ring's centre line, 1.5 × unitSize.
     */
    private float arcInset;
    private android.graphics.RectF arcBounds;
    /**
     * Base unit for every derived size: radius / 9.
     */
    private float unitSize;
    /**
     * Dial positions in steps (3600 per turn, so 5 per clock minute) from angleToMinutes, not
     * clock minutes.
     */
    private int startMinutes;
    private int endMinutes;
    private boolean startDragging;
    private boolean endDragging;
    /**
     * True when the start handle was grabbed last; it decides which handle is drawn on top and
     * which single-time callback fires during a move.
     */
    private boolean startHandleActive;
    /**
     * Boxed and null until setNight is called; getSleepWakeupDates unboxes it, so it must be set
     * before a drag draws a time label.
     */
    private java.lang.Boolean nightMode;
    private boolean soundEnabled = true;
    /**
     * Last 25-step buckets and time that produced a click, used by playSoundOnChange to throttle
     * clicks.
     */
    private int lastStartStep = 0;
    private int lastEndStep = 0;
    private long lastSoundTime = 0;
    private android.media.AudioManager audioManager;
    /**
     * Gradient colours are kept because the sweep shader is rebuilt whenever the arc changes.
     */
    private int shaderColor1;
    private int shaderColor2;
    private int shaderColor3;
    private CircleAlarmTimerView.OnTimeChangedListener timeChangedListener;
    /**
     * Geometry is computed in onMeasure rather than here.
     */
    @java.lang.Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    /**
     * Constructor used for XML inflation; delegates with no default style attribute.
     */
    public CircleAlarmTimerView(android.content.Context context, android.util.AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public CircleAlarmTimerView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // getSystemService can return null, which is why playSoundOnChange checks audioManager
        // before clicking.
        audioManager = (android.media.AudioManager) this.context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Stroke widths and text sizes depend on the view size, so they are set later in
        // updateDimensions.
        initPaints();
    }
    private void initPaints()
    {
        // Colour roles follow usage below: handleStrokeColor tints everything of the end handle
        // (line, glow, icon, text) and handleActiveColor tints everything of the start handle.
        int circleColor = getResources().getColor(R.color.colorCirclePickerCircleColor);
        int textColor = getResources().getColor(R.color.colorCirclePickerDurationString);
        int labelColor = getResources().getColor(R.color.colorCirclePickerFaceColor);
        int handleStrokeColor = getResources().getColor(R.color.colorCirclePickerButtonStartStroke);
        int handleActiveColor = getResources().getColor(R.color.colorCirclePickerButtonEndStroke);
        int handleFillColor = getResources().getColor(R.color.colorCirclePickerButtonBgr);
        shaderColor1 = getResources().getColor(R.color.colorCirclePickerShaderPos1);
        shaderColor2 = getResources().getColor(R.color.colorCirclePickerShaderPos2);
        shaderColor3 = getResources().getColor(R.color.colorCirclePickerShaderPos3);
        android.graphics.Typeface customFont = androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.roboto_light);
        circlePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(android.graphics.Paint.Style.STROKE);
        progressPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(android.graphics.Paint.Style.STROKE);
        endLinePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        endLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        endLinePaint.setColor(handleStrokeColor);
        startLinePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        startLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        startLinePaint.setColor(handleActiveColor);
        knobFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        knobFillPaint.setColor(handleFillColor);
        knobFillPaint.setStyle(android.graphics.Paint.Style.FILL);
        handleFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        handleFillPaint.setColor(handleFillColor);
        handleFillPaint.setStyle(android.graphics.Paint.Style.FILL);
        endGlowPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        endGlowPaint.setColor(handleStrokeColor);
        endGlowPaint.setStyle(android.graphics.Paint.Style.FILL);
        // The icons must exist before onMeasure calls updateDimensions, which sets their bounds.
        startIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_start, null);
        startIcon.setTint(handleActiveColor);
        endIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_end, null);
        endIcon.setTint(handleStrokeColor);
        minorTickPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        minorTickPaint.setColor(labelColor);
        minorTickPaint.setStyle(android.graphics.Paint.Style.STROKE);
        minorTickPaint.setStrokeWidth(3f);
        majorTickPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        majorTickPaint.setColor(labelColor);
        majorTickPaint.setStyle(android.graphics.Paint.Style.STROKE);
        majorTickPaint.setStrokeWidth(8f);
        hourLabelPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        hourLabelPaint.setColor(labelColor);
        hourLabelPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // STROKE style makes the hour numbers draw as outlined text.
        hourLabelPaint.setStyle(android.graphics.Paint.Style.STROKE);
        hourLabelPaint.setTypeface(customFont);
        timeTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(textColor);
        timeTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        timeTextPaint.setTypeface(customFont);
        hintTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        hintTextPaint.setColor(textColor);
        hintTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        hintTextPaint.setTypeface(customFont);
        startTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        startTextPaint.setColor(handleActiveColor);
        startTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        startTextPaint.setTypeface(customFont);
        endTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        endTextPaint.setColor(handleStrokeColor);
        endTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        endTextPaint.setTypeface(customFont);
        backgroundFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        backgroundFillPaint.setColor(handleFillColor);
        backgroundFillPaint.setStyle(android.graphics.Paint.Style.FILL);
        // One RectF is reused by every onDraw instead of allocating per frame.
        arcBounds = new android.graphics.RectF();
    }
    /**
     * Derives all sizes from radius; for a 900 px square, radius 442 gives unitSize ≈ 49.1,
     * arcInset ≈ 73.7 and arc width ≈ 106.2, so the ring centre line sits at ≈ 368.3 and its outer
     * edge at ≈ 421.4, inside the radius.
     */
    private void updateDimensions()
    {
        unitSize = radius / 9f;
        arcInset = (unitSize / 2f) + unitSize;
        // The ring is two units wide plus 8 px, and the same width is shared by the background
        // ring, the progress arc and both tiny handle dots.
        float arcWidth = (unitSize * 2f) + 8f;
        circlePaint.setStrokeWidth(arcWidth);
        progressPaint.setStrokeWidth(arcWidth);
        endLinePaint.setStrokeWidth(arcWidth);
        startLinePaint.setStrokeWidth(arcWidth);
        // Builds the first shader from whatever angles are set when the view is measured.
        progressPaint.setShader(createSweepShader(centerX, centerY, startAngle, endAngle));
        hourLabelPaint.setTextSize(unitSize * 0.8f);
        timeTextPaint.setTextSize(unitSize * 1.7f);
        hintTextPaint.setTextSize((unitSize * 1.7f) / 2);
        startTextPaint.setTextSize(unitSize * 1.7f);
        endTextPaint.setTextSize(unitSize * 1.7f);
        // Chained assignment: the start icon is unitSize square and the end icon 1.5 × unitSize.
        endIconSize = (startIconSize = unitSize) * 1.5f;
        startIcon.setBounds(0, 0, (int) startIconSize, (int) startIconSize);
        endIcon.setBounds(0, 0, (int) endIconSize, (int) endIconSize);
    }
    /**
     * Paints back to front: ring, progress arc, handle dots, both handles (last-grabbed on top),
     * centre label, then ticks and hour numbers.
     */
    @java.lang.Override
    protected void onDraw(android.graphics.Canvas canvas)
    {
        canvas.save();
        // Full background ring centred on the same circle as the progress arc.
        canvas.drawCircle(centerX, centerY, radius - arcInset, circlePaint);
        canvas.restore();
        canvas.save();
        // drawArc measures 0° from 3 o'clock; rotating by −90° moves that zero to 12 o'clock to
        // match the handle angles.
        canvas.rotate(-90f, centerX, centerY);
        arcBounds.left  = centerX - (radius - arcInset);
        arcBounds.top   = centerY - (radius - arcInset);
        arcBounds.right = centerX + (radius - arcInset);
        arcBounds.bottom= centerY + (radius - arcInset);
        // After rotating to the start angle, the arc always sweeps clockwise from 0; when the end
        // lies behind the start the sweep wraps past 12.
        if (startAngle < endAngle)
        {
            canvas.rotate((float) toDegrees(startAngle), centerX, centerY);
            canvas.drawArc(arcBounds, 0, (float) toDegrees(endAngle - startAngle), false, progressPaint);
        } else
        {
            canvas.rotate((float) toDegrees(startAngle), centerX, centerY);
            // Wrap case, for example start 300° and end 60°: 360 − 300 + 60 = 120° of sweep.
            canvas.drawArc(arcBounds, 0, (float) toDegrees(PI * 2) - (float)toDegrees(startAngle) + (float)toDegrees(endAngle), false, progressPaint);
        }
        canvas.rotate(-(float)toDegrees(startAngle), centerX, centerY);
        canvas.restore();
        canvas.save();
        // A 0.01 px circle stroked with the ring width renders as a filled dot about the ring's
        // thickness, placed at 12 o'clock on the ring and rotated to the handle angle.
        canvas.rotate((float) toDegrees(endAngle), centerX, centerY);
        canvas.drawCircle(centerX, getMeasuredHeight() / 2 - radius + arcInset,
                0.01f, endLinePaint);
        canvas.restore();
        canvas.save();
        canvas.rotate((float) toDegrees(startAngle), centerX, centerY);
        canvas.drawCircle(centerX, getMeasuredHeight() / 2 - radius + arcInset,
                0.01f, startLinePaint);
        canvas.restore();
        // handleZ is the y of the ring's 12 o'clock point, since the measured height halves to
        // centerY; handleR is the ring radius.
        float handleZ = getMeasuredHeight() / 2 - radius + arcInset;
        float handleR = radius - arcInset;
        // The handle drawn second ends up on top, so the last-grabbed handle stays visible when
        // the two overlap.
        if (startHandleActive)
        {
            canvas.save();
            canvas.rotate((float) toDegrees(endAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize + 25f, endGlowPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate((float) toDegrees(endAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize + 15f, handleFillPaint);
            canvas.restore();
            canvas.save();
            // Icons are placed by translating to the trig position rather than rotating the
            // canvas, so they stay upright at any angle.
            canvas.translate((float) (centerX + sin(endAngle) * handleR) - endIconSize / 2,
                    (float) (centerY - cos(endAngle) * handleR) - endIconSize / 2);
            endIcon.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.rotate((float) toDegrees(startAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize - 6f, handleFillPaint);
            canvas.restore();
            canvas.save();
            canvas.translate((float) (centerX + sin(startAngle) * handleR) - startIconSize / 2,
                    (float) (centerY - cos(startAngle) * handleR) - startIconSize / 2);
            startIcon.draw(canvas);
            canvas.restore();
        } else
        {
            canvas.save();
            canvas.rotate((float) toDegrees(startAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize - 6f, handleFillPaint);
            canvas.restore();
            canvas.save();
            canvas.translate((float) (centerX + sin(startAngle) * handleR) - startIconSize / 2,
                    (float) (centerY - cos(startAngle) * handleR) - startIconSize / 2);
            startIcon.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.rotate((float) toDegrees(endAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize + 25f, endGlowPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate((float) toDegrees(endAngle), centerX, centerY);
            canvas.drawCircle(centerX, handleZ, unitSize + 15f, handleFillPaint);
            canvas.restore();
            canvas.save();
            canvas.translate((float) (centerX + sin(endAngle) * handleR) - endIconSize / 2,
                    (float) (centerY - cos(endAngle) * handleR) - endIconSize / 2);
            endIcon.draw(canvas);
            canvas.restore();
        }
        // Labels and ticks come last so they draw over the arc.
        canvas.save();
        drawTimeLabels(canvas);
        canvas.restore();
        canvas.save();
        drawTicks(canvas);
        canvas.restore();
        super.onDraw(canvas);
    }
    /**
     * Draws 60 ticks just inside the ring, every fifth one thicker, then the numbers 1 to 12
     * further in.
     */
    private void drawTicks(android.graphics.Canvas canvas)
    {
        // Tick length is radius / 16 truncated to whole pixels, for example 442 / 16 = 27.
        int tickLengthMinor = (int) radius / 16;
        float tickRadius = radius - arcInset * 2;
        for (int i = 1; i <= 60; i++)
        {
            // a is a standard maths angle (counter-clockwise from 3 o'clock) and y is flipped, so
            // i = 15 gives a = 0 at 3 o'clock and i = 60 lands at 12.
            double a = PI / 2 - ((double) i / 60) * PI * 2;
            if (i % 5 == 0)
            {
                canvas.drawLine((float) (centerX + cos(a) * tickRadius), (float) (centerY - sin(a) * tickRadius),
                        (float) (centerX + cos(a) * (tickRadius - tickLengthMinor)), (float) (centerY - sin(a) * (tickRadius - tickLengthMinor)),
                        majorTickPaint);
            } else
            {
                canvas.drawLine((float) (centerX + cos(a) * tickRadius), (float) (centerY - sin(a) * tickRadius),
                        (float) (centerX + cos(a) * (tickRadius - tickLengthMinor)), (float) (centerY - sin(a) * (tickRadius - tickLengthMinor)),
                        minorTickPaint);
            }

        }
        // drawText positions by baseline; adding half the digit height below centres each number
        // on its point.
        float textH = measureTextHeight(hourLabelPaint);
        for (int i = 1; i <= 12; i++)
        {
            double a = PI / 2 - ((double) i / 12) * PI * 2;
            String value = "" + i;
            // Numbers sit 2.5 tick lengths inside the tick circle; the offsets are truncated to
            // ints.
            int hx = (int) (cos(a) * (tickRadius - (tickLengthMinor * 2.5)));
            int hy = (int) -(sin(a) * (tickRadius - (tickLengthMinor * 2.5)));
            canvas.drawText(value, centerX + hx, centerY + hy + textH / 2, hourLabelPaint);
        }
    }
    /**
     * Shows the dragged handle's clock time while a handle is being dragged, otherwise the span
     * between the handles under a hint line.
     */
    private void drawTimeLabels(android.graphics.Canvas canvas)
    {
        boolean SHOW_24HOURS;
        SHOW_24HOURS = android.text.format.DateFormat.is24HourFormat(context);
        // End dragging is checked first; each branch calls getSleepWakeupDates and so needs
        // nightMode set.
        if (endDragging)
        {
            // 24-hour mode formats "HH:mm" and appends an empty marker; trim removes the leftover
            // space. 12-hour mode uses "KK:mm" (hours 0 to 11) plus a lowercased AM/PM marker.
            String labelValue = (android.text.format.DateFormat.format(SHOW_24HOURS ? "HH:mm" : "KK:mm", getSleepWakeupDates().second)).toString() + " " + android.text.format.DateFormat.format(SHOW_24HOURS ? "" : "a", getSleepWakeupDates().second).toString().toLowerCase();
            canvas.drawText(labelValue.trim(), centerX, centerY + measureTextHeight(timeTextPaint) / 2, endTextPaint);
        } else if (startDragging)
        {
            String labelValue = (android.text.format.DateFormat.format(SHOW_24HOURS ? "HH:mm" : "KK:mm", getSleepWakeupDates().first)).toString() + " " + android.text.format.DateFormat.format(SHOW_24HOURS ? "" : "a", getSleepWakeupDates().first).toString().toLowerCase();
            canvas.drawText(labelValue.trim(), centerX, centerY + measureTextHeight(timeTextPaint) / 2, startTextPaint);
        } else
        {
            String value;
            // Both values are floored to 25-step (5-minute) buckets before subtracting, so the
            // span matches the times shown elsewhere.
            if (startMinutes < endMinutes)
            {
                // Example: start 1050 and end 2400 give 1350 steps, which formats as 04 hours 30
                // minutes.
                value = formatDuration(Math.round((endMinutes / 25) * 25) - Math.round(((startMinutes / 25) * 25)));
            } else
            {
                // Wrap past 12 o'clock: 3600 − start + end; start 3000 and end 600 give 1200
                // steps, which is 4 hours.
                value = formatDuration((720*5 - Math.round(((startMinutes / 25) * 25)) + Math.round(((endMinutes / 25) * 25))));
            }
            canvas.drawText(value, centerX, centerY + measureTextHeight(timeTextPaint) / 2, timeTextPaint);
            // The hint text is half the size of the time and sits 2.2 of its heights above centre.
            canvas.drawText(getResources().getString(R.string.timepicker_sleepingtime),
                    centerX, centerY - measureTextHeight(hintTextPaint) * 2.2f, hintTextPaint);
        }
    }
    /**
     * Uses the bounds of the digit "1" as a stable cap height for vertical centring.
     */
    private float measureTextHeight(android.graphics.Paint textPaint)
    {
        android.graphics.Rect rect = new android.graphics.Rect();
        textPaint.getTextBounds("1", 0, 1, rect);
        return rect.height();
    }
    /**
     * Builds a three-colour sweep gradient whose stops cover only the arc's share of a turn.
     */
    private android.graphics.SweepGradient createSweepShader(float center_x, float center_y,
            float startAngle, float endAngle)
    {
        float distance;
        if (startAngle < endAngle)
        {
            distance = (toTurnFraction(endAngle - startAngle));
        } else
        {
            distance = toTurnFraction((float) (endAngle + (PI * 2 - startAngle)));
        }
        // The middle colour sits at 1/1.8 of the arc; for a quarter-turn arc the stops are 0,
        // ≈0.139 and 0.25.
        float zeroPosition = distance / 1.8f;
        float[] positions = {0, zeroPosition, distance};
        int[] colors = {shaderColor1, shaderColor2, shaderColor3};
        // The gradient's zero follows the canvas transform at draw time, and onDraw rotates the
        // canvas to the start angle, so the first colour begins at the start handle.
        android.graphics.SweepGradient sweepGradient = new android.graphics.SweepGradient(center_x, center_y, colors, positions);
        return sweepGradient;
    }
    /**
     * Always returns true so ACTION_MOVE and ACTION_UP keep arriving after ACTION_DOWN.
     */
    @java.lang.Override
    public boolean onTouchEvent(android.view.MotionEvent event)
    {
        // ANDing the raw action with its masked value leaves just the masked action, so
        // pointer-index bits cannot change the case chosen.
        switch (event.getAction() & event.getActionMasked())
        {
            case android.view.MotionEvent.ACTION_DOWN:
                // The end handle is tested first, so it wins a touch that lands on both handles.
                if (isOnEndHandle(event.getX(), event.getY()) && isEnabled())
                {
                    endDragging = true;
                    startHandleActive = false;
                } else if (isOnStartHandle(event.getX(), event.getY()) && isEnabled())
                {
                    startDragging = true;
                    startHandleActive = true;
                }
                // Recorded on every down, even off the handles, so the first move measures its
                // delta from the touch point.
                lastTouchAngle = angleAt(event.getX(), event.getY());
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                float touchAngle = angleAt(event.getX(), event.getY());
                // Crossing 12 o'clock would give a delta of almost ±2π. Shifting the last angle by
                // a full turn, down clockwise and up counter-clockwise, keeps the delta small.
                if (lastTouchAngle > toRadians(270) && touchAngle
                        < toRadians(90))
                {
                    lastTouchAngle -= 2 * PI;
                } else if (lastTouchAngle < toRadians(90) && touchAngle
                        > toRadians(270))
                {
                    lastTouchAngle += 2 * PI;
                }
                if (endDragging && isEnabled())
                {
                    // The handle moves by the finger's angular change, not to the finger angle, so
                    // grabbing off-centre causes no jump; 10° → 25° adds 15°.
                    endAngle += (touchAngle - lastTouchAngle);
                    lastTouchAngle = touchAngle;
                    // Wraps the angle back into 0 to 2π after a move across 12 o'clock.
                    if (endAngle > 2 * PI) endAngle -= 2 * PI;
                    if (endAngle < 0) endAngle += 2 * PI;
                    endMinutes = angleToMinutes(endAngle);
                } else if (startDragging && isEnabled())
                {
                    startAngle += (touchAngle - lastTouchAngle);
                    lastTouchAngle = touchAngle;
                    if (startAngle > 2 * PI) startAngle -= 2 * PI;
                    if (startAngle < 0) startAngle += 2 * PI;
                    startMinutes = angleToMinutes(startAngle);
                }
                // Reapplies the gradient so its stops match the new arc length.
                progressPaint.setShader(createSweepShader(centerX, centerY, startAngle, endAngle));
                // Listener callbacks and the sound run only when a listener is set; the
                // single-time callback follows the last-grabbed handle.
                if (timeChangedListener != null)
                {
                    timeChangedListener.onTimeChanged(startMinutes, endMinutes);
                    if (startHandleActive)
                    {
                        timeChangedListener.onStartTimeChanged(formatTime(startMinutes));
                    } else
                    {
                        timeChangedListener.onEndTimeChanged(formatTime(endMinutes));
                    }
                    if (soundEnabled)
                    {
                        playSoundOnChange(startMinutes, endMinutes);
                    }
                }
                // Redraws on every move, including moves that started off the handles.
                invalidate();
                break;
                // Releasing clears only the flag that is set, which returns the centre label to
                // the duration view.
                case android.view.MotionEvent.ACTION_UP:
                if (endDragging && isEnabled())
                {
                    endDragging = false;
                } else if (startDragging && isEnabled())
                {
                    startDragging = false;
                }
                invalidate();
                break;
        }
        return true;
    }
    /**
     * A hit is anything within 1.5 × unitSize of the handle centre on the ring, about 74 px when
     * unitSize is 49.1.
     */
    private boolean isOnStartHandle(float xd, float yd)
    {
        float handleR = radius - arcInset;
        float pointX = (float)(centerX + (sin(startAngle) * handleR));
        float pointY = (float)(centerY - (cos(startAngle) * handleR));
        float dx = xd - pointX;
        float dy = yd - pointY;
        double distToPoint = sqrt(dx * dx + dy * dy);
        return distToPoint < unitSize * 1.5;
    }
    private boolean isOnEndHandle(float xd, float yd)
    {
        float handleR = radius - arcInset;
        float pointX = (float)(centerX + (sin(endAngle) * handleR));
        float pointY = (float)(centerY - (cos(endAngle) * handleR));
        float dx = xd - pointX;
        float dy = yd - pointY;
        double distToPoint = sqrt(dx * dx + dy * dy);
        return distToPoint < unitSize * 1.5;
    }
    /**
     * atan of dx / dy' gives an angle clockwise from 12 that is correct in the upper-right
     * quadrant; the lower two quadrants add π and the upper-left adds 2π, giving 0 to 2π.
     */
    private float angleAt(float xd, float yd)
    {
        float xx = (xd - centerX) / (centerY - yd);
        float angle = (float) atan(xx);
        if (xd > centerX && yd > centerY)
        {
            angle = (float)(angle + PI);
        } else if (xd < centerX && yd > centerY)
        {
            angle = (float)(angle + PI);
        } else if (xd < centerX && yd < centerY)
        {
            angle = (float)(angle + PI * 2);
        }
        return angle;
    }
    /**
     * Scales radians to 3600 steps per turn, rounded: π gives 1800, which toHourMinutePair reads
     * as 06:00.
     */
    private int angleToMinutes(float angle)
    {
        return (int)java.lang.Math.round(angle * (60 / (PI * 2)) * 60);
    }
    /**
     * Formats the step count as "HH:MM" on the 12-hour dial, hours 00 to 11.
     */
    private java.lang.String formatTime(int minutes)
    {
        return toHourMinutePair(minutes).first
                + ":" +  toHourMinutePair(minutes).second;
    }
    /**
     * Duration text is two-digit hours and minutes, each followed by its unit string.
     */
    private java.lang.String formatDuration(int minutes)
    {
        java.lang.String hour = toHourMinutePair(minutes).first;
        java.lang.String minute = toHourMinutePair(minutes).second;
        return hour
                + getResources().getString(R.string.hours)
                + " " + minute
                + getResources().getString(R.string.minutes);
    }
    /**
     * Turns both dial positions into today's dates at hours 0 to 11, then shifts them by 12 hours
     * depending on nightMode and on whether the interval wraps.
     */
    private android.util.Pair<java.util.Date, java.util.Date> getSleepWakeupDates()
    {
        MutableDateTime dateBeginTime = new MutableDateTime();
        dateBeginTime.setTime(Integer.parseInt(toHourMinutePair(startMinutes).first), Integer.parseInt(toHourMinutePair(startMinutes).second), 0, 0);
        MutableDateTime dateEndTime = new MutableDateTime();
        dateEndTime.setTime(Integer.parseInt(toHourMinutePair(endMinutes).first), Integer.parseInt(toHourMinutePair(endMinutes).second), 0, 0);
        DateTime dateBegin = dateBeginTime.toDateTime();
        DateTime dateEnd = dateEndTime.toDateTime();
        // Unboxes nightMode; setNight must have been called first.
        if (!nightMode)
        {
            // Day mode: start 10:00 and end 02:00 wrap, so the end becomes 14:00; otherwise, for
            // example 01:00 to 05:00, both move back 12 hours.
            if (dateBegin.getMillis() > dateEnd.getMillis())
            {
                dateEnd = dateEnd.plusHours(12);
            } else
            {
                dateBegin = dateBegin.plusHours(-12);
                dateEnd = dateEnd.plusHours(-12);
            }
        } else
        {
            // Night mode only moves a wrapped start back 12 hours: start 10:00 and end 06:00 give
            // 22:00 the previous day to 06:00.
            if (dateBegin.getMillis() > dateEnd.getMillis())
            {
                dateBegin = dateBegin.plusHours(-12);
            }
        }
        return new android.util.Pair<java.util.Date, java.util.Date>
                (dateBegin.toDate(), dateEnd.toDate());
    }
    // The dial counts 3600 steps per 12 hours: 300 per hour, 5 per minute
    private android.util.Pair<java.lang.String, java.lang.String> toHourMinutePair(int minutes)
    {
        // Floors to a 25-step bucket, that is 5 clock minutes, before splitting into hours and
        // minutes.
        int step = 25;
        int base = (minutes / step) * step;
        int hour = base / 300;
        java.lang.String hh = java.lang.String.format("%s", hour < 10
                ? "0" + hour : "" + hour);
        // The remainder within the hour is divided by 5 to get minutes: 1050 → hour 3, remainder
        // 150 → 30, so "03" and "30".
        int minute = (base - hour * 300) * 10 / 50;
        java.lang.String mm = java.lang.String.format("%s", minute < 10
                ? "0" + minute : "" + minute);
        return new android.util.Pair<java.lang.String, java.lang.String>(hh, mm);
    }
    /**
     * Forces a square view sized to the smaller of the width and height specs, then derives the
     * geometry from it.
     */
    @java.lang.Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        if (widthSize > heightSize) widthSize = heightSize;
        centerX = widthSize / 2;
        centerY = widthSize / 2;
        // The 8 px margin keeps the outermost strokes inside the view.
        radius = widthSize / 2 - 8;
        // updateDimensions needs the centre and radius set above.
        updateDimensions();
        setMeasuredDimension(widthSize, widthSize);
    }
    /**
     * Saves only the two angles alongside the superclass state; the step counts are rebuilt on
     * restore.
     */
    @java.lang.Override
    protected android.os.Parcelable onSaveInstanceState()
    {
        android.os.Bundle saveArc = new android.os.Bundle();
        saveArc.putParcelable(ARG_INSTANCE_STATUS, super.onSaveInstanceState());
        saveArc.putFloat(ARG_STATUS_RADIAN, endAngle);
        saveArc.putFloat(ARG_STATUS_RADIAN1, startAngle);
        return saveArc;
    }
    /**
     * Rebuilds the step counts from the saved angles so the listener-facing values match the
     * restored handles.
     */
    @java.lang.Override
    protected void onRestoreInstanceState(android.os.Parcelable state)
    {
        if (state instanceof android.os.Bundle)
        {
            android.os.Bundle saveArc = (android.os.Bundle) state;
            super.onRestoreInstanceState(saveArc.getParcelable(ARG_INSTANCE_STATUS));
            endAngle = saveArc.getFloat(ARG_STATUS_RADIAN);
            startAngle = saveArc.getFloat(ARG_STATUS_RADIAN1);
            startMinutes = angleToMinutes(startAngle);
            endMinutes = angleToMinutes(endAngle);
        } else
        {
            super.onRestoreInstanceState(state);
        }
    }
    /**
     * Places both handles from clock times, ignoring the date part, and notifies the listener; the
     * angles are the only state it writes besides the step counts.
     */
    public void setTimes(java.util.Date startTime, java.util.Date endTime)
    {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(startTime);
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        // Hours 12 to 23 fold to 0 to 11, so noon sits at the top of the dial like midnight.
        int hour = h >= 12 ? h - 12 : h;
        int minute = c.get(java.util.Calendar.MINUTE);
        // Each clock minute is 0.5° because a turn covers 720 minutes: 3:30 is 210 minutes, or
        // 105°, which becomes 1050 steps.
        startAngle = (float) ((hour * 60 + minute) * 0.5 * (PI / 180));
        startMinutes = angleToMinutes(startAngle);
        c = java.util.Calendar.getInstance();
        c.setTime(endTime);
        h = c.get(java.util.Calendar.HOUR_OF_DAY);
        hour = h >= 12 ? h - 12 : h;
        minute = c.get(java.util.Calendar.MINUTE);
        endAngle = (float) ((hour * 60 + minute) * 0.5 * (PI / 180));
        endMinutes = angleToMinutes(endAngle);
        // Callbacks fire start string, end string, then both step counts.
        if (timeChangedListener != null)
        {
            timeChangedListener.onStartTimeChanged(formatTime(startMinutes));
            timeChangedListener.onEndTimeChanged(formatTime(endMinutes));
            timeChangedListener.onTimeChanged(startMinutes, endMinutes);
        }
    }
    /**
     * Chooses how getSleepWakeupDates shifts the dial times by 12 hours, and redraws.
     */
    public void setNight(java.lang.Boolean status)
    {
        nightMode = status;
        invalidate();
    }
    /**
     * Plays a quiet click when either handle enters a new 25-step bucket, at most once per 50 ms.
     */
    private void playSoundOnChange(int startMinutes, int endMinutes)
    {
        long currentTime = java.util.Calendar.getInstance().getTimeInMillis();
        int startStep = startMinutes / 25;
        int endStep = endMinutes / 25;
        // Both the bucket change and the 50 ms gap must hold; a change inside the gap stays
        // pending and clicks on a later move.
        if ((startStep != lastStartStep || endStep != lastEndStep)
                && (currentTime - lastSoundTime > 50))
        {
            if (audioManager != null)
            {
                audioManager.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK, 0.03f);
                // The last buckets and time are recorded only after a click plays.
                lastStartStep = startStep;
                lastEndStep = endStep;
                lastSoundTime = currentTime;
            }
        }
    }
    /**
     * A null listener is ignored, so an existing listener stays in place.
     */
    public void setOnTimeChangedListener(CircleAlarmTimerView.OnTimeChangedListener listener)
    {
        if (listener != null)
        {
            timeChangedListener = listener;
        }
    }
    /**
     * onTimeChanged receives dial step counts (3600 per turn); the other two receive "HH:MM"
     * strings.
     */
    public interface OnTimeChangedListener
    {
        void onTimeChanged(int start, int end);
        void onStartTimeChanged(java.lang.String start);
        void onEndTimeChanged(java.lang.String end);
    }
    /**
     * Converts radians to a fraction of one turn for gradient stops: π gives 0.5.
     */
    private float toTurnFraction(float angle)
    {
        return (float)(angle / (PI * 2));
    }
}
