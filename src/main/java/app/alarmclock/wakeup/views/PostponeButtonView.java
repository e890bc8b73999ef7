/*
 * Button that adapts a one-method OnPostponeListener to a plain click listener.
 */
package app.alarmclock.wakeup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The ringing screen's postpone button.
 */
public class PostponeButtonView extends AppCompatButton {

    public PostponeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is an overload, not an override: it installs a View.OnClickListener that calls
     * onPostpone on each click, and a null listener throws NullPointerException only when the
     * button is clicked.
     */
    public void setOnClickListener(final OnPostponeListener listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPostpone();
            }
        });
    }

    public interface OnPostponeListener {
        void onPostpone();
    }
}
