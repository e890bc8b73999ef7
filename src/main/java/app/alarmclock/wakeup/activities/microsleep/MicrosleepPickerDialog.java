/*
 * Lets the user pick a microsleep length from twelve options, 5 to 60 minutes in steps of 5, and
 * reports it to a target fragment through onActivityResult. The choice lives in the default
 * SharedPreferences under one key: the click handler writes it, highlightCurrentOption reads it to
 * mark the current row, and the OK button reads it to build the result. Tapping the option that is
 * already stored sends an OK result at once. Cancel or back sends RESULT_CANCELED with 0.
 */
package app.alarmclock.wakeup.activities.microsleep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alarmclock.wakeup.R;

/**
 * Serves as the click listener for every option row; highlightCurrentOption attaches it.
 */
public class MicrosleepPickerDialog extends DialogFragment implements View.OnClickListener {
    private AudioManager audioManager;
    private View dialogView;

    public static MicrosleepPickerDialog newInstance() {
        Bundle args = new Bundle();
        MicrosleepPickerDialog fragment = new MicrosleepPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Kept only for the click sound in onClick, which skips the sound when this lookup yields
        // null.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Must be inflated before highlightCurrentOption runs, because that method looks up the
        // option rows inside this view.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_microsleep_picker, null);

        highlightCurrentOption();

        return new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.MirosleepDialogStyle).setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the stored value rather than a field, so OK returns the last tapped
                // option, or 0 if nothing has been stored yet.
                int sleeptime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("app.alarmclock.wakeup.microsleep_key", 0);
                sendResult(Activity.RESULT_OK, sleeptime);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(Activity.RESULT_CANCELED, 0);
            }
        }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendResult(Activity.RESULT_CANCELED, 0);
    }

    /**
     * Passes the minutes as an Intent extra to the target fragment and then closes the dialog.
     * With no target fragment it returns early and the dialog stays open.
     */
    private void sendResult(int resultCode, int time) {
        if (getTargetFragment() == null) {
            return;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("app.alarmclock.wakeup.time", time);

        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, resultIntent);

        dismiss();
    }

    @Override
    public void onClick(View view) {

        // Stays 0 if the clicked view matches none of the option ids, and that 0 is then stored.
        int sleepTime = 0;

        switch (view.getId()) {
            case R.id.microsleep5:
                sleepTime = 5;
                break;
            case R.id.microsleep10:
                sleepTime = 10;
                break;
            case R.id.microsleep15:
                sleepTime = 15;
                break;
            case R.id.microsleep20:
                sleepTime = 20;
                break;
            case R.id.microsleep25:
                sleepTime = 25;
                break;
            case R.id.microsleep30:
                sleepTime = 30;
                break;
            case R.id.microsleep35:
                sleepTime = 35;
                break;
            case R.id.microsleep40:
                sleepTime = 40;
                break;
            case R.id.microsleep45:
                sleepTime = 45;
                break;
            case R.id.microsleep50:
                sleepTime = 50;
                break;
            case R.id.microsleep55:
                sleepTime = 55;
                break;
            case R.id.microsleep60:
                sleepTime = 60;
                break;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before the new value is written, so it still holds the previous choice for the
        // confirm check below. For example, with 15 stored, tapping 15 again leaves
        // globalMicroSleep and sleepTime both at 15, and the result is sent.
        Integer globalMicroSleep = preferences.getInt("app.alarmclock.wakeup.microsleep_key", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("app.alarmclock.wakeup.microsleep_key", sleepTime);
        editor.apply();

        highlightCurrentOption();

        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, .05f);
        }

        // Tapping the already selected option confirms it
        if (sleepTime == globalMicroSleep) {
            sendResult(Activity.RESULT_OK, sleepTime);
        }
    }

    /**
     * Prepares every row: it attaches the click listener, writes the number text, resets the plain
     * look, and highlights the row whose minutes equal the stored value. A stored 0 matches no
     * row.
     */
    private void highlightCurrentOption() {
        int[] timerIds = {R.id.microsleep5, R.id.microsleep10, R.id.microsleep15, R.id.microsleep20,
                R.id.microsleep25, R.id.microsleep30, R.id.microsleep35, R.id.microsleep40, R.id.microsleep45,
                R.id.microsleep50, R.id.microsleep55, R.id.microsleep60};

        int currentValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("app.alarmclock.wakeup.microsleep_key", 0);

        for (int i = 0, length = timerIds.length; i < length; i++) {
            // Relies on timerIds being in ascending order, so index 0 gives 5 and index 11 gives
            // 60, keeping each id paired with its label.
            int time = (i + 1) * 5;

            LinearLayout layout = (LinearLayout) dialogView.findViewById(timerIds[i]);
            layout.setOnClickListener(this);
            // Expects each row's first child to be the number text and its second child the
            // minutes label.
            TextView tvNumber = (TextView) layout.getChildAt(0);
            TextView tvMinutes = (TextView) layout.getChildAt(1);
            tvNumber.setText(String.valueOf(time));

            // Every row is reset before the match check so that the previously highlighted row
            // loses its highlight.
            tvNumber.setTextColor(getResources().getColor(R.color.colorWhite));
            tvMinutes.setTextColor(getResources().getColor(R.color.colorWhite));
            layout.setBackground(null);

            if (time == currentValue) {
                layout.setBackground(getResources().getDrawable(R.drawable.microsleep_item_background_active));
                tvNumber.setTextColor(getResources().getColor(R.color.day_color));
                tvMinutes.setTextColor(getResources().getColor(R.color.day_color));
            }
        }
    }
}
