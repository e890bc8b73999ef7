package app.alarmclock.wakeup.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Conversions between dp and px using the display density.
 */
public class DimensionUtils {

    public static float dpToPx(int dp, Context context) {
        return convertDpToPx(dp, context);
    }

    public static float convertDpToPx(float dp, Context context) {
        // E.g. 4 dp at density 2.75 gives 11 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1080 px at density 2.625 gives about 411 dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * The view's text size in px, shrunk in proportion when its current text is wider than
     * maxWidth; never larger than the current size.
     */
    public static float getFittingTextSize(TextView view, float maxWidth) {
        // Measures with a copy, so the view's own paint is not changed.
        Paint paint = new Paint(view.getPaint());
        float size = view.getTextSize();
        paint.setTextSize(size);
        float width = paint.measureText(view.getText().toString());
        if (width > maxWidth) {
            // Shrinks by the overflow ratio, e.g. text 300 px wide at size 40 with maxWidth 240
            // gives 32.
            size = size * maxWidth / width;
        }
        return size;
    }
}
