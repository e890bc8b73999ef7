/*
 * Shows a circular picker for a sleep time and a wake time plus a day/night toggle, and returns
 * the chosen times to a target fragment through onActivityResult. It starts from the Dates, night
 * flag and alarm UUID given to newInstance. The circle view reports each end as an "H:mm" string,
 * which is stored and turned back into Dates by parseTimeInputs, shifted by 12 hours according to
 * the toggle. Each time or toggle change re-parses the inputs and redraws the labels. Only OK
 * attaches the times, night flag and alarm UUID; cancel and back send an Intent without extras.
 */
package app.alarmclock.wakeup.activities.timepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.views.CircleAlarmTimerView;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class TimePickerDialog extends DialogFragment {
    private TextView sleepTimeLabel;
    private TextView wakeTimeLabel;
    private TextView sleepAmPmLabel;
    private TextView wakeAmPmLabel;
    private CircleAlarmTimerView circleTimerView;
    private RadioButton dayButton;
    private RadioButton nightButton;

    private ImageView sunIcon;
    private ImageView moonIcon;

    /**
     * Start out as the argument values and are replaced by parseTimeInputs once both string inputs
     * exist.
     */
    private Date wakeTime;
    private Date sleepTime;
    /**
     * Latest strings from the circle view. Parsing is skipped until both are non-null.
     */
    private String wakeTimeInput;
    private String sleepTimeInput;
    private UUID alarmId;
    /**
     * The radio button listeners also write this field so that it follows the night button.
     */
    private Boolean night;

    public static TimePickerDialog newInstance(Date sleepTime, Date wakeTime, Boolean night, UUID alarmId) {
        Bundle args = new Bundle();
        args.putSerializable("wakeupdate", wakeTime);
        args.putSerializable("sleepdate", sleepTime);
        args.putSerializable("night", night);
        args.putSerializable("alarmid", alarmId);

        TimePickerDialog fragment = new TimePickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        wakeTime = (Date) getArguments().getSerializable("wakeupdate");
        sleepTime = (Date) getArguments().getSerializable("sleepdate");
        alarmId = (UUID) getArguments().getSerializable("alarmid");
        night = (Boolean) getArguments().getSerializable("night");
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_time, null);

        sleepTimeLabel = (TextView) dialogView.findViewById(R.id.sleeptime_value);
        wakeTimeLabel = (TextView) dialogView.findViewById(R.id.wakeuptime_value);
        sleepAmPmLabel = (TextView) dialogView.findViewById(R.id.sleeptime_ampm);
        wakeAmPmLabel = (TextView) dialogView.findViewById(R.id.wakeuptime_ampm);

        circleTimerView = (CircleAlarmTimerView) dialogView.findViewById(R.id.circletimerview);
        circleTimerView.setOnTimeChangedListener(new CircleAlarmTimerView.OnTimeChangedListener() {
            @Override
            public void onStartTimeChanged(String sleepTime) {
                // Null strings are ignored, so the previous input is kept.
                if (sleepTime != null) {
                    sleepTimeInput = sleepTime;
                    refreshTimeLabels();
                }
            }

            @Override
            public void onEndTimeChanged(String wakeTime) {
                if (wakeTime != null) {
                    wakeTimeInput = wakeTime;
                    refreshTimeLabels();
                }
            }

            @Override
            public void onTimeChanged(int sleepTime, int wakeTime) {
            }
        });
        circleTimerView.setTimes(sleepTime, wakeTime);

        dayButton = (RadioButton) dialogView.findViewById(R.id.dayRadioButton);
        dayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the other button to the opposite state makes the two act as a pair.
                // CompoundButton calls a listener only when the state actually changes, so the two
                // listeners stop after one round.
                nightButton.setChecked(!isChecked);

                night = nightButton.isChecked();
                circleTimerView.setNight(night);
                refreshTimeLabels();
                updateIconColors();
            }
        });

        nightButton = (RadioButton) dialogView.findViewById(R.id.nightRadioButton);
        nightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayButton.setChecked(!isChecked);

                night = nightButton.isChecked();
                circleTimerView.setNight(night);

                refreshTimeLabels();
                updateIconColors();
            }
        });

        // Looked up before the initial setChecked below, because the listeners it fires call
        // updateIconColors on these icons.
        sunIcon = (ImageView) dialogView.findViewById(R.id.sunIcon);
        moonIcon = (ImageView) dialogView.findViewById(R.id.moonIcon);

        // night is unboxed here, so the "night" argument must be non-null. Checking a button fires
        // its listener, which syncs the other button, the circle view, the labels and the icons.
        if (night) {
            nightButton.setChecked(true);
        } else {
            dayButton.setChecked(true);
        }

        updateIconColors();

        refreshTimeLabels();

        /*
          Create a {@link Dialog} with custom View.
         */
        return new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.TimePickerDialogStyle).setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendResult(Activity.RESULT_CANCELED);
    }

    /**
     * The MULTIPLY filter tints the icon of the active mode with the highlight colour and dims the
     * other icon.
     */
    private void updateIconColors() {
        if (night) {
            sunIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorTextDisabled),
                    PorterDuff.Mode.MULTIPLY);
            moonIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorWakeUpTimeText),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            sunIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorWakeUpTimeText),
                    PorterDuff.Mode.MULTIPLY);
            moonIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorTextDisabled),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Returns silently when there is no target fragment. For OK, the inputs are parsed once more
     * so the extras carry the latest circle position.
     */
    private void sendResult(int resultCode) {
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();

        if (resultCode == Activity.RESULT_OK) {
            parseTimeInputs();

            i.putExtra("app.alarmclock.wakeup.time", wakeTime);
            i.putExtra("app.alarmclock.sleep.time", sleepTime);
            i.putExtra("app.alarmclock.night", nightButton.isChecked());
            i.putExtra("app.alarmclock.wakeup.time_pos", alarmId);
        }

        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }

    /**
     * Rebuilds both Dates on the current date from "H:mm" strings, with seconds and milliseconds
     * zeroed, then shifts them by 12 hours according to the toggle.
     */
    private void parseTimeInputs() {
        // Also covers calls from the circle listener, which is registered before nightButton is
        // looked up.
        if (sleepTimeInput == null || wakeTimeInput == null || nightButton == null) {
            return;
        }

        String[] splitSleepTime = sleepTimeInput.split(":");
        String[] splitWakeTime = wakeTimeInput.split(":");

        MutableDateTime sleepTimeHolder = new MutableDateTime();
        sleepTimeHolder.setTime(Integer.parseInt(splitSleepTime[0]), Integer.parseInt(splitSleepTime[1]), 0, 0);

        MutableDateTime wakeTimeHolder = new MutableDateTime();
        wakeTimeHolder.setTime(Integer.parseInt(splitWakeTime[0]), Integer.parseInt(splitWakeTime[1]), 0, 0);

        DateTime sleepDateTime = sleepTimeHolder.toDateTime();
        DateTime wakeDateTime = wakeTimeHolder.toDateTime();

        // Day mode: if sleep is later than wake, only wake moves 12 hours later, so 11:00 and 2:00
        // become 11:00 and 14:00 today. Otherwise both move 12 hours earlier, so 1:00 and 3:00
        // become 13:00 and 15:00 the previous day. Equal times also take this second branch.
        if (!nightButton.isChecked()) {
            if (sleepDateTime.getMillis() > wakeDateTime.getMillis()) {
                wakeDateTime = wakeDateTime.plusHours(12);
            } else {
                sleepDateTime = sleepDateTime.plusHours(-12);
                wakeDateTime = wakeDateTime.plusHours(-12);
            }
        } else {
            // Night mode: only sleep moves back, and only when it is later than wake, so 10:30 and
            // 7:00 become 22:30 the previous day and 7:00 today.
            if (sleepDateTime.getMillis() > wakeDateTime.getMillis()) {
                sleepDateTime = sleepDateTime.plusHours(-12);
            }
        }

        sleepTime = sleepDateTime.toDate();
        wakeTime = wakeDateTime.toDate();
    }

    /**
     * Re-parses first so the labels match the latest inputs. Until both inputs exist, the labels
     * show the argument Dates.
     */
    void refreshTimeLabels() {
        parseTimeInputs();

        if (DateFormat.is24HourFormat(getActivity())) {
            sleepAmPmLabel.setVisibility(View.GONE);
            wakeAmPmLabel.setVisibility(View.GONE);

            sleepTimeLabel.setText(DateFormat.format("HH:mm", sleepTime).toString());
            wakeTimeLabel.setText(DateFormat.format("HH:mm", wakeTime).toString());
        } else {
            sleepAmPmLabel.setVisibility(View.VISIBLE);
            wakeAmPmLabel.setVisibility(View.VISIBLE);

            // KK gives the hour as 00 to 11, with AM/PM in its own label. For example, 13:05 shows
            // as 01:05 PM and 12:00 as 00:00 PM.
            sleepTimeLabel.setText(DateFormat.format("KK:mm", sleepTime).toString());
            wakeTimeLabel.setText(DateFormat.format("KK:mm", wakeTime).toString());

            sleepAmPmLabel.setText(DateFormat.format("a", sleepTime).toString());
            wakeAmPmLabel.setText(DateFormat.format("a", wakeTime).toString());
        }
    }
}
