package app.alarmclock.wakeup.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The ringing screen's postpone button; shows "Postpone" unless the layout gives a text.
 */
public class PostponeButtonView extends AppCompatButton {

    public PostponeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText()))
            setText("Postpone");
    }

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
