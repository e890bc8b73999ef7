/*
 * Shows the stored alarms as a RecyclerView list in which each row can expand into an editor for
 * repeat days, sound, ringtone, vibration, light and description, and every edit is written
 * straight back to AlarmRepository. The fragment keeps the in-memory alarms list that the adapter
 * reads, and reloads it from the repository after changes made through the dialogs. Drag
 * reordering is saved as 1-based order numbers once the drag ends. The time picker and microsleep
 * dialogs return through onActivityResult under request codes 0 and 1, the system ringtone picker
 * uses code 2, and permission answers use codes 3 and 4. The field editingPosition marks the one
 * expanded row, and each row runs its own once-per-second countdown on the main thread until it is
 * recycled.
 */
package app.alarmclock.wakeup.activities.alarmlist;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.WakeupUtils;
import app.alarmclock.wakeup.activities.alarmlist.animators.OvershootItemAnimator;
import app.alarmclock.wakeup.activities.microsleep.MicrosleepPickerDialog;
import app.alarmclock.wakeup.activities.settings.RingtonePreferences;
import app.alarmclock.wakeup.activities.timepicker.TimePickerDialog;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;
import app.alarmclock.wakeup.alarm.AlarmTimeCalculator;
import app.alarmclock.wakeup.views.DimensionUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class AlarmListFragment extends Fragment {
    private AlarmRepository alarmStorage;
    private RecyclerView recyclerView;
    private AlarmAdapter adapter;
    /**
     * In-memory copy of the stored alarms in display order. The adapter indexes it directly, so
     * every reassignment or edit must be followed by a notify call before RecyclerView sees it.
     */
    private List<Alarm> alarms;
    private LinearLayoutManager layoutManager;

    /**
     * UUID of the alarm whose ringtone entry was tapped. It is kept across the permission request
     * and the picker activity so that the result can be written to the right alarm.
     */
    private UUID pendingRingtoneAlarmId = null;
    /**
     * Adapter position of the single expanded row, or NO_POSITION when all rows are collapsed.
     * Each row compares its own adapter position with it in isExpanded.
     */
    private int editingPosition = RecyclerView.NO_POSITION;
    /**
     * Set by onMove during a drag and cleared when the drag ends, so that order numbers are
     * written once per drag rather than once per step.
     */
    private boolean orderChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is loaded here so that onActivityResult and the adapter have data before any
        // view exists. onResume reloads it each time the fragment comes back to the screen.
        alarmStorage = AlarmRepository.getInstance(getActivity());
        alarms = alarmStorage.getAlarms();

        // A broken default ringtone may only be unreadable without storage permission. The
        // permission is asked here, and the result under code 4 decides whether to fall back to
        // the bundled sound; with the permission held, the fallback is made at once.
        Uri uri= WakeupUtils.getDefaultRingtoneUri(getActivity());
        if(WakeupUtils.isUriBroken(getActivity(), uri)){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
            } else {
                RingtonePreferences.saveDefaultRingtone(getActivity(), WakeupUtils.getResourceUri(getActivity(), R.raw.budilnik));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);

        // The layout manager is kept in a field because row taps use it to scroll the tapped row
        // to the top.
        recyclerView = (RecyclerView) view.findViewById(R.id.alarm_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The overshoot interpolator is built with tension 1.0, and all four item animations are
        // given the same 200 ms duration.
        OvershootItemAnimator overshootItemAnimator = new OvershootItemAnimator(new OvershootInterpolator(1.0f));
        overshootItemAnimator.setRemoveDuration(200L);
        overshootItemAnimator.setMoveDuration(200L);
        overshootItemAnimator.setChangeDuration(200L);
        overshootItemAnimator.setAddDuration(200L);
        recyclerView.setItemAnimator(overshootItemAnimator);

        // The AlarmAdapter constructor turns on stable ids, which RecyclerView accepts only before
        // the adapter is attached; the next line attaches it.
        adapter = new AlarmAdapter();
        recyclerView.setAdapter(adapter);

        final ImageView emptyImage = (ImageView) view.findViewById(R.id.empty_recycler_img);
        // Only changes that alter the item count are observed. Moves leave the count unchanged, so
        // they cannot change whether the list is empty.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState();
            }

            void updateEmptyState() {
                // When the list becomes empty, the image is reset to transparent and fades in over
                // one second. It starts after a 200 ms delay, which equals the item-animation
                // durations set above.
                if (adapter.getItemCount() == 0) {
                    //Empty
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyImage.setAlpha(0f);
                    emptyImage.animate().setStartDelay(200).setDuration(1000).alpha(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            emptyImage.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    //Not Empty
                    emptyImage.setVisibility(View.GONE);
                }
            }
        });

        // SwipeDeleteCallback supplies the swipe and drag setup; only these three callbacks are
        // given here.
        ItemTouchHelper.Callback swipeAndDragHelperCallback = new SwipeDeleteCallback(getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe deletes the alarm from storage and from the list through removeAlarm,
                // with no undo step.
                final int position = viewHolder.getAdapterPosition();
                adapter.removeAlarm(position);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Each onMove step reorders only the in-memory list. Storage is updated once, in
                // onSelectedChanged, after the user lets go.
                orderChanged = true;
                adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // ACTION_STATE_IDLE arrives when the dragged row is released. If any move
                // happened, every alarm's order is written and the flag is reset for the next
                // drag.
                if(actionState == ItemTouchHelper.ACTION_STATE_IDLE && orderChanged) {
                    updateAlarmPositions();
                    orderChanged = false;
                }
            }
        };

        ItemTouchHelper swipeAndDragHelper = new ItemTouchHelper(swipeAndDragHelperCallback);
        swipeAndDragHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton addAlarmButton = (FloatingActionButton) view.findViewById(R.id.addAlarmButton);
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on fixed presets: 23:00 for sleep and 07:00 the next day for
                // wakeup, with night mode on. The null UUID marks the result as a new alarm in
                // onActivityResult.
                final DateTime sleepDateTime = new DateTime("2005-08-09T23:00:00");
                final DateTime wakeupDateTime = new DateTime("2005-08-10T07:00:00");

                showTimePickerDialog(sleepDateTime.toDate(), wakeupDateTime.toDate(), true, null);
            }
        });

        FloatingActionButton addMicrosleepButton = (FloatingActionButton) view.findViewById(R.id.addMicrosleepButton);
        addMicrosleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The microsleep dialog returns a number of minutes under request code 1.
                showMicrosleepDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateUI
        alarms = alarmStorage.getAlarms();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter recycles every row, which stops each row's countdown loop.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is tied to the time picker by setTargetFragment in showTimePickerDialog.
        if (requestCode == 0){
            // result of TimePickerDialog
            if (resultCode == Activity.RESULT_OK) {
                // All rows are collapsed first, because the reload below can shift positions and
                // editingPosition could otherwise point at another alarm.
                editingPosition = RecyclerView.NO_POSITION;

                // The picker returns the alarm's UUID (null for a new alarm), both dates and the
                // night flag as serializable extras under these keys.
                UUID alarmUUID = (UUID)data.getSerializableExtra("app.alarmclock.wakeup.time_pos");
                Date sleepDate = (Date)data.getSerializableExtra("app.alarmclock.sleep.time");
                Date wakeupDate = (Date)data.getSerializableExtra("app.alarmclock.wakeup.time");
                Boolean nightMode = (Boolean)data.getSerializableExtra("app.alarmclock.night");

                if (alarmUUID == null) {    // create new Alarm
                    // Each preference defaults to true when it has never been set, so new alarms
                    // start with sound, vibration and light unless the user changed the defaults.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

                    Alarm alarm = new Alarm();
                    alarm.setSound(sharedPref.getBoolean("pref_default_sound", true));
                    alarm.setVibrate(sharedPref.getBoolean("pref_default_vibro", true));
                    alarm.setLight(sharedPref.getBoolean("pref_default_light", true));
                    alarm.setWakeupDate(wakeupDate);
                    alarm.setSleepDate(sleepDate);
                    alarm.setEnabled(true);
                    alarm.setNight(nightMode.booleanValue());
                    alarmStorage.addAlarm(alarm);
                } else {                  // update existing Alarm
                    // The existing alarm is read again from storage by UUID, edited and written
                    // back. Saving a new time also re-enables it.
                    Alarm alarm = alarmStorage.getAlarm(alarmUUID);

                    alarm.setWakeupDate(wakeupDate);
                    alarm.setSleepDate(sleepDate);
                    alarm.setNight(nightMode.booleanValue());
                    alarm.setEnabled(true);
                    alarmStorage.updateAlarm(alarm);
                }

                // UpdateUI
                alarms = alarmStorage.getAlarms();
                // After the reload, order numbers are rewritten as 1..n in the list's current
                // order, so a newly added alarm is numbered wherever the repository placed it.
                updateAlarmPositions();
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 1){
            // result of MicrosleepPickerDialog
            if (resultCode == Activity.RESULT_OK) {
                editingPosition = RecyclerView.NO_POSITION;

                // Zero is also the default when the extra is missing. It is treated as no choice,
                // and nothing is created.
                int wakeupTime = data.getIntExtra("app.alarmclock.wakeup.time", 0);
                if (wakeupTime != 0){
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

                    // The wakeup time is now plus the chosen minutes; for example, 20 minutes
                    // picked at 14:05 rings at 14:25. No sleep date is set for a microsleep alarm.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, wakeupTime);

                    Alarm alarm = new Alarm();
                    alarm.setMicrosleep(true);
                    alarm.setMicrosleepValue(wakeupTime);
                    alarm.setWakeupDate(calendar.getTime());
                    alarm.setSound(sharedPref.getBoolean("pref_default_sound", true));
                    alarm.setVibrate(sharedPref.getBoolean("pref_default_vibro", true));
                    alarm.setLight(sharedPref.getBoolean("pref_default_light", true));
                    alarm.setNight(false);
                    alarm.setEnabled(true);
                    alarmStorage.addAlarm(alarm);

                    alarms = alarmStorage.getAlarms();
                    updateAlarmPositions();
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 2){
            if (resultCode == Activity.RESULT_OK) {
                // Code 2 comes from pickRingtone. The UUID saved when the ringtone entry was
                // tapped selects the alarm to change.
                if(pendingRingtoneAlarmId != null) {
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI leaves the alarm unchanged.
                    if (ringtoneUri != null){
                        // The URI is stored as a string together with the title resolved now, so
                        // that rows can show the name later through getRingtoneTitle.
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                        Alarm alarm = alarmStorage.getAlarm(pendingRingtoneAlarmId);
                        alarm.setRingtone(ringtoneUri.toString());
                        alarm.setRingtoneTitle(ringtone.getTitle(getActivity()));
                        alarmStorage.updateAlarm(alarm);

                        alarms = alarmStorage.getAlarms();
                        // Only the row at editingPosition is rebound.
                        adapter.notifyItemChanged(editingPosition);
                    }
                }
                // The pending UUID is cleared only for RESULT_OK; any other result leaves it until
                // the next tap overwrites it.
                pendingRingtoneAlarmId = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 follows a tap on a row's ringtone entry. On grant, the picker opens for
        // pendingRingtoneAlarmId, which was saved before the request.
        if(requestCode == 3){
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is handled the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                pickRingtone();
            } else {
                String msg = getResources().getString(R.string.permission_denied);
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
            // Code 3 is fully handled here, so the super call at the end is skipped for it.
            return;
        }
        if(requestCode == 4){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // check default ringtone again
                Uri uri= WakeupUtils.getDefaultRingtoneUri(getActivity());
                if(WakeupUtils.isUriBroken(getActivity(), uri)){
                    uri = WakeupUtils.getResourceUri(getActivity(), R.raw.budilnik);
                    RingtonePreferences.saveDefaultRingtone(getActivity(), uri);
                }
            } else {
                // Without the permission the current default cannot be checked, so the bundled
                // sound replaces it unconditionally.
                String msg = getResources().getString(R.string.permission_denied);
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
                Uri uri;
                uri = WakeupUtils.getResourceUri(getActivity(), R.raw.budilnik);
                RingtonePreferences.saveDefaultRingtone(getActivity(), uri);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * HELPERS
     */
    private void showTimePickerDialog(Date sleepDate, Date wakeupDate, Boolean nigtmode, UUID alarmUUID){
        FragmentManager fm = getFragmentManager();
        // Setting the target fragment with request code 0 routes the dialog's result to
        // onActivityResult. A null alarmUUID there creates an alarm, and a non-null one edits that
        // alarm.
        TimePickerDialog fragment = TimePickerDialog.newInstance(sleepDate, wakeupDate, nigtmode, alarmUUID);
        fragment.setTargetFragment(this, 0);   // request_code = 0
        fragment.show(fm, "DialogTime");
    }

    private void showMicrosleepDialog(){
        FragmentManager fm = getFragmentManager();
        MicrosleepPickerDialog fragment = MicrosleepPickerDialog.newInstance();
        fragment.setTargetFragment(this, 1);   // request_code = 1
        fragment.show(fm, "DialogMicrosleep");
    }

    private void pickRingtone(){
        // Requires pendingRingtoneAlarmId to name a stored alarm. Both the tap handler and the
        // code-3 permission answer set it before reaching here.
        Alarm alarm = alarmStorage.getAlarm(pendingRingtoneAlarmId);

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // TYPE_ALARM limits the system picker to alarm sounds. EXTRA_RINGTONE_EXISTING_URI
        // preselects the alarm's current ringtone when it has one.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.select_alarm_ringtone));
        String ringtone = alarm.getRingtone();
        if(ringtone != null)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
        startActivityForResult(intent, 2);
    }

    private void updateAlarmPositions(){
        // Numbering starts at 1, so for a list [A, B, C] the orders become 1, 2 and 3. Each alarm
        // is written with updateRow rather than updateAlarm.
        int pos = 0;
        for(Alarm alarm: alarms){
            alarm.setOrder(++pos);
            alarmStorage.updateRow(alarm);
        }
    }

    /**
     * INNER CLASSES
     */
    public class AlarmAdapter extends RecyclerView.Adapter<AlarmItemViewHolder> {
        AlarmAdapter() {
            // Stable ids let RecyclerView match rows to alarms across notifyDataSetChanged calls;
            // the ids come from getItemId below.
            setHasStableIds(true);
        }

        @Override
        public AlarmItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View view;
            // View type 1 (microsleep) gets its own layout and holder. Every other value uses the
            // standard layout, which matches the 0 or 1 returned by getItemViewType.
            switch(viewType){
                case 0:
                    view = inflater.inflate(R.layout.list_item_alarm, parent, false);
                    return new AlarmViewHolder(view);

                case 1:
                    view = inflater.inflate(R.layout.list_item_alarm_microsleep, parent, false);
                    return new MicrosleepViewHolder(view);

                default:
                    view = inflater.inflate(R.layout.list_item_alarm, parent, false);
                    return new AlarmViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(AlarmItemViewHolder holder, int position) {
            // Binding reads from the fragment's alarms list, so the list and the adapter's
            // notifications must stay in step.
            Alarm alarm = alarms.get(position);
            holder.bind(alarm);
        }

        @Override
        public void onViewRecycled(AlarmItemViewHolder holder) {
            // Stopping the refresh loop here keeps a recycled holder from updating the countdown
            // of the alarm it showed before.
            holder.stopTimeLeftUpdates();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return alarms.size();
        }

        @Override
        public long getItemId(int position) {
            // getAlarmId, not the UUID, is used as the stable id, so it has to be unique among the
            // listed alarms.
            return alarms.get(position).getAlarmId();
        }

        @Override
        public int getItemViewType(int position) {
            // Microsleep alarms map to view type 1 and all others to 0. RecyclerView reuses a
            // holder only for rows of the same view type.
            return (alarms.get(position).isMicrosleep()?1:0);
        }

        public void removeAlarm(int position) {
            // The alarm is deleted from storage by UUID first, then removed from the in-memory
            // list at the same index.
            Alarm alarm = alarms.get(position);
            alarmStorage.deleteAlarm(alarm.getUuid());

            // The expanded state is dropped because every row after the removed one moves up by
            // one, which would put editingPosition on a different alarm.
            editingPosition = RecyclerView.NO_POSITION;
            alarms.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound, so that state derived from their
            // new adapter positions, such as isExpanded, is refreshed.
            notifyItemRangeChanged(position, adapter.getItemCount());
        }

        public void moveItem(int fromPosition, int toPosition) {
            // Example: moving from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts it
            // at index 2 to give [B, C, A]. Storage is not touched here.
            Alarm alarm = alarms.remove(fromPosition);
            alarms.add(toPosition, alarm);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    public abstract class AlarmItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The handler posts to the main looper, so countdown updates change views on the UI
         * thread. refreshTask holds this holder's one pending loop, or null when the loop is
         * stopped.
         */
        private final Handler refreshHandler = new Handler(Looper.getMainLooper());
        private Runnable refreshTask;

        final ConstraintLayout alarmLayout;
        private final RelativeLayout deleteButton;
        private final ImageView moreButton;
        private final ImageView moreIcon;
        private final RelativeLayout moreSettings;
        private final LinearLayout settingsInfo;

        final TextView wakeupTime;
        final TextView wakeupAmPm;
        private final TextView sleepTimeText;
        private final Switch activeSwitch;

        private LinearLayout timeDurationLayout;
        private final LinearLayout durationDaysLayout;
        private final TextView durationDaysText;
        private final LinearLayout durationHoursLayout;
        private final TextView durationHoursText;
        private final LinearLayout durationMinutesLayout;
        private final TextView durationMinutesText;
        private final LinearLayout durationSecondsLayout;
        private final TextView durationSecondsText;
        private final LinearLayout durationNowLayout;

        final CheckBox repeatCheckBox;
        private final LinearLayout weekdaysLayout;
        private final CheckBox soundCheckBox;
        private final RelativeLayout ringtoneLayout;
        private final TextView ringtoneText;
        private final CheckBox vibroCheckBox;
        private final CheckBox lightCheckBox;
        private final RelativeLayout descriptionLayout;
        private final TextView descriptionText;
        final RelativeLayout startAlarmButton;
        final TextView debugInfo;

        private final TextView weekdaysInfo;
        private final TextView descriptionInfo;
        private final TextView postponedInfo;
        private final View verticalDivider;

        AlarmItemViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once, here. Both holder subclasses use this constructor, so both
            // row layouts need every one of these ids.
            alarmLayout = (ConstraintLayout) itemView.findViewById(R.id.alarmlist_item);
            moreButton = (ImageView) itemView.findViewById(R.id.more_button);
            moreIcon = (ImageView) itemView.findViewById(R.id.more_icon);
            deleteButton = (RelativeLayout) itemView.findViewById(R.id.delete_button);
            moreSettings = (RelativeLayout) itemView.findViewById(R.id.more_settings);
            settingsInfo = (LinearLayout) itemView.findViewById(R.id.settings_info);

            // set wakeup time and active switch
            wakeupTime = (TextView) itemView.findViewById(R.id.wakeup_time);
            wakeupAmPm = (TextView) itemView.findViewById(R.id.wakeup_ampm);
            sleepTimeText = (TextView) itemView.findViewById(R.id.sleep_time_text);
            activeSwitch = (Switch) itemView.findViewById(R.id.active_switch);

            // set settings
            repeatCheckBox = (CheckBox) itemView.findViewById(R.id.alarm_settings_repeat_checkbox);
            weekdaysLayout = (LinearLayout) itemView.findViewById(R.id.alarm_settings_weekdays);
            // In Sunday-first locales, the child at index 6 is moved to the front.
            // updateWeekdayCheckBoxes and the click listener find boxes by id, so neither depends
            // on this order.
            if(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY){
                View view = weekdaysLayout.getChildAt(6);
                weekdaysLayout.removeViewAt(6);
                weekdaysLayout.addView(view, 0);
            }

            FragmentActivity activity = AlarmListFragment.this.getActivity();
            // The weekday labels are sized to fit. The screen width, minus seven 32-dp allowances,
            // is divided into seven parts. The text size getFittingTextSize returns for the first
            // box in one part is then applied to every box, so all labels match.
            float w = DimensionUtils.getScreenWidthDp(activity);
            float maxWidth = DimensionUtils.convertDpToPx(w, activity) - 7 * DimensionUtils.dpToPx(32, activity);
            float maxAvailibleWidth = maxWidth / 7.0f;
            float textSize = DimensionUtils.getFittingTextSize(((CheckBox)weekdaysLayout.getChildAt(0)), maxAvailibleWidth);
            for (int pos = 0; pos < weekdaysLayout.getChildCount(); pos++) {
                ((CheckBox)weekdaysLayout.getChildAt(pos)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            soundCheckBox = (CheckBox) itemView.findViewById(R.id.alarm_settings_sound_checkbox);
            ringtoneLayout = (RelativeLayout) itemView.findViewById(R.id.alarm_settings_select_ringtone);
            ringtoneText = (TextView) itemView.findViewById(R.id.alarm_settings_select_ringtone_text);
            vibroCheckBox = (CheckBox) itemView.findViewById(R.id.alarm_settings_vibro_checkbox);
            lightCheckBox = (CheckBox) itemView.findViewById(R.id.alarm_settings_light_checkbox);
            descriptionLayout = (RelativeLayout) itemView.findViewById(R.id.alarm_settings_description_btn);
            descriptionText = (TextView) itemView.findViewById(R.id.alarm_settings_description_text);
            startAlarmButton = (RelativeLayout) itemView.findViewById(R.id.alarm_settings_debug_startalarm_btn);
            debugInfo = (TextView) itemView.findViewById(R.id.alarm_settings_debug_info);

            // set info
            weekdaysInfo = (TextView) itemView.findViewById(R.id.settings_info_weekdays);
            descriptionInfo = (TextView) itemView.findViewById(R.id.settings_info_description);
            postponedInfo = (TextView) itemView.findViewById(R.id.settings_info_postponed);
            verticalDivider = itemView.findViewById(R.id.vertical_divider);

            // set time left
            timeDurationLayout = (LinearLayout) itemView.findViewById(R.id.timeduration);
            durationDaysLayout = (LinearLayout) itemView.findViewById(R.id.timeduration_days);
            durationDaysText = (TextView) itemView.findViewById(R.id.timeduration_days_value);
            durationHoursLayout= (LinearLayout) itemView.findViewById(R.id.timeduration_hours);
            durationHoursText = (TextView) itemView.findViewById(R.id.timeduration_hours_value);
            durationMinutesLayout = (LinearLayout) itemView.findViewById(R.id.timeduration_minutes);
            durationMinutesText = (TextView) itemView.findViewById(R.id.timeduration_minutes_value);
            durationSecondsLayout = (LinearLayout) itemView.findViewById(R.id.timeduration_seconds);
            durationSecondsText = (TextView) itemView.findViewById(R.id.timeduration_seconds_value);
            durationNowLayout = (LinearLayout) itemView.findViewById(R.id.timeduration_now);
        }

        /**
         * The base type returns 0. The subclasses return 0 and 1, matching the adapter's view
         * types.
         */
        public int getType() {
            return 0;
        }

        public void bind(final Alarm alarm){
            // An expanded row fades its settings panel in over 300 ms and hides the compact
            // summary; a collapsed row does the reverse. Both branches set every visibility and
            // background color, because a recycled holder may carry either state.
            if(isExpanded()) {
                moreSettings.setVisibility(View.VISIBLE);
                moreSettings.setAlpha(0.0f);
                ViewCompat.animate(moreSettings).alpha(1.0f).setDuration(300L).start();
                settingsInfo.setVisibility(View.GONE);
                moreIcon.setVisibility(View.GONE);
                moreButton.setImageResource(R.drawable.ic_arrow_drop_up);
                moreSettings.setBackgroundColor(AlarmListFragment.this.getResources().getColor(R.color.colorPrimaryDark));
                alarmLayout.setBackgroundColor(AlarmListFragment.this.getResources().getColor(R.color.colorPrimaryDark));
            } else {
                settingsInfo.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.VISIBLE);
                moreSettings.setVisibility(View.GONE);
                moreButton.setImageResource(R.drawable.ic_arrow_drop_down);
                moreSettings.setBackgroundColor(AlarmListFragment.this.getResources().getColor(R.color.colorPrimary));
                alarmLayout.setBackgroundColor(AlarmListFragment.this.getResources().getColor(R.color.colorPrimary));
            }
            moreSettings.setSelected(true);

            itemView.setActivated(isExpanded());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time,
                    // because rows above may have been added or removed since binding.
                    final int pos = getAdapterPosition();

                    // The previously expanded row is rebound so that it collapses.
                    // notifyItemChanged only schedules the rebind, so the bind that follows
                    // already sees the editingPosition assigned below.
                    if(editingPosition != RecyclerView.NO_POSITION){
                        adapter.notifyItemChanged(editingPosition);
                    }

                    bindRepeat(alarm);
                    adapter.notifyItemChanged(pos);

                    layoutManager.scrollToPositionWithOffset(pos, 0);
                    // This toggles expansion: tapping the expanded row collapses it, and tapping
                    // any other row expands that row instead. isExpanded is read before the
                    // assignment, so it still gives the old state.
                    editingPosition = (isExpanded())? RecyclerView.NO_POSITION : pos;
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button goes through the same removeAlarm path as a swipe.
                    adapter.removeAlarm(getAdapterPosition());
                }
            });

            // setActiveState styles the row from the stored enabled flag. startTimeLeftUpdates
            // runs one update at once and then starts the refresh loop, replacing any loop left
            // from an earlier bind of this holder.
            setActiveState(alarm.isEnabled());
            bindWakeupTime(alarm);
            startTimeLeftUpdates(alarm);
            bindRepeat(alarm);
            bindSound(alarm);
            bindVibro(alarm);
            bindLight(alarm);
            bindDescription(alarm);
            updateInfo(alarm);
            bindActiveSwitch(alarm);
            bindDebugInfo(alarm);
        }

        public boolean isExpanded() {
            // Expansion is not stored per alarm but derived from the position. Any change that
            // shifts positions must therefore reset or adjust editingPosition.
            return getAdapterPosition() == editingPosition;
        }

        public void onItemSelected(){
            itemView.setBackgroundColor(AlarmListFragment.this.getResources().getColor(R.color.colorPrimary));
        }

        public void onItemClear(){
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        public void stopTimeLeftUpdates(){
            // Calling this when no loop is pending does nothing.
            if(refreshTask != null){
                refreshHandler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
        }

        /**
         * SETTINGS
         **/
        void setActiveState(Boolean value){
            // A disabled alarm greys out its time and hides its countdown label, divider and
            // countdown. The countdown loop itself keeps running.
            if(value) {
                wakeupTime.setTextColor(AlarmListFragment.this.getResources().getColor(R.color.colorAlarmOn));
                wakeupAmPm.setTextColor(AlarmListFragment.this.getResources().getColor(R.color.colorAlarmOn));
            } else {
                wakeupTime.setTextColor(AlarmListFragment.this.getResources().getColor(R.color.colorTextDisabled));
                wakeupAmPm.setTextColor(AlarmListFragment.this.getResources().getColor(R.color.colorTextDisabled));
            }

            sleepTimeText.setVisibility((value)? View.VISIBLE : View.GONE);

            weekdaysInfo.setEnabled(value);
            descriptionInfo.setEnabled(value);
            verticalDivider.setVisibility((value)? View.VISIBLE : View.GONE);
            timeDurationLayout.setVisibility((value)? View.VISIBLE : View.GONE);
        }

        void bindActiveSwitch(final Alarm alarm) {
            activeSwitch.setChecked(alarm.isEnabled());
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The previous bind's listener is still attached when setChecked runs above.
                    // The isPressed check keeps that change, and any other change not made by
                    // touch, from being saved. Turning an alarm off also clears its postponed flag
                    // before saving.
                    if(buttonView.isPressed()) {
                        alarm.setEnabled(isChecked);
                        setActiveState(isChecked);
                        if(!isChecked)
                            alarm.setPostponed(false);
                        alarmStorage.updateAlarm(alarm);
                        updateInfo(alarm);
                    }
                }
            });
        }

        void bindVibro(final Alarm alarm) {
            // The listener is removed before setChecked, so restoring the stored value during
            // rebinding does not fire the old listener and write to the alarm that listener
            // captured.
            vibroCheckBox.setOnCheckedChangeListener(null);
            vibroCheckBox.setChecked(alarm.isVibrate());
            vibroCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.setVibrate(isChecked);
                    alarmStorage.updateAlarm(alarm);
                }
            });
        }

        void bindLight(final Alarm alarm) {
            // Same remove, set and reattach order as bindVibro.
            lightCheckBox.setOnCheckedChangeListener(null);
            lightCheckBox.setChecked(alarm.isLight());
            lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.setLight(isChecked);
                    alarmStorage.updateAlarm(alarm);
                }
            });
        }

        void bindWakeupTime(final Alarm alarm){
            AlarmTimeCalculator calc = new AlarmTimeCalculator(alarm);
            // The device's 24-hour setting picks the format. "HH:mm" gives hours 00 to 23. "KK:mm"
            // gives 00 to 11, with the AM/PM marker uppercased in a separate view, so 19:30 shows
            // as 07:30 PM.
            if(DateFormat.is24HourFormat(AlarmListFragment.this.getActivity())){
                wakeupTime.setText(DateFormat.format("HH:mm", calc.getWakeupTime()).toString());
                wakeupAmPm.setVisibility(View.GONE);
            } else {
                wakeupTime.setText(DateFormat.format("KK:mm", calc.getWakeupTime()).toString());
                wakeupAmPm.setVisibility(View.VISIBLE);
                wakeupAmPm.setText(DateFormat.format("a", calc.getWakeupTime()).toString().toUpperCase());
            }

            // Microsleep rows never get this listener. Since holders are reused only within one
            // view type, a microsleep row never inherits one from a standard alarm either.
            if(!alarm.isMicrosleep()){
                wakeupTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePickerDialog(alarm.getSleepDate(), alarm.getWakeupDate(), alarm.isNight(), alarm.getUuid());
                    }
                });
            }
        }

        void startTimeLeftUpdates(final Alarm alarm){
            // One update runs at once, so the row does not show stale values until the first tick.
            updateTimeLeft(alarm);

            // The old callback is removed first, so that binding the same holder again still
            // leaves only one loop running.
            if(refreshTask != null) refreshHandler.removeCallbacks(refreshTask);
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    // While the fragment is detached the display is not updated, but the loop
                    // keeps rescheduling until stopTimeLeftUpdates is called, at the latest when
                    // the list's view is destroyed.
                    if(AlarmListFragment.this.getActivity() != null && AlarmListFragment.this.isAdded()) {
                        updateTimeLeft(alarm);
                    }

                    // Each run reschedules itself for the next whole second. At t = 12345678 ms
                    // the next tick is at 12346000, a delay of 322 ms, which keeps ticks aligned
                    // with the clock instead of drifting.
                    long t = Calendar.getInstance().getTimeInMillis();
                    long nextSecond = (t / 1000L * 1000L) + 1000L;
                    long delta = nextSecond - t;
                    refreshHandler.postDelayed(refreshTask, delta);
                }
            };
            refreshHandler.post(refreshTask);
        }

        void updateTimeLeft(final Alarm alarm){
            // AlarmTimeCalculator gives this alarm's effective sleep, wakeup and postpone moments.
            // Each is loaded into a clone of now, so all four Calendars share the same time zone.
            AlarmTimeCalculator calc = new AlarmTimeCalculator(alarm);
            Date sleepTime = calc.getSleepTime();
            Date wakeupTime = calc.getWakeupTime();
            Date postponeTime = calc.getPostponeTime();

            Calendar now = Calendar.getInstance();
            Calendar sleep = (Calendar) now.clone();
            Calendar wakeup = (Calendar) now.clone();
            Calendar postpone = (Calendar) now.clone();
            sleep.setTime(sleepTime);
            wakeup.setTime(wakeupTime);
            postpone.setTime(postponeTime);

            long s = sleep.getTimeInMillis();
            long f = wakeup.getTimeInMillis();
            long p = postpone.getTimeInMillis();
            long n = now.getTimeInMillis();
            long t;
            // The countdown target is chosen in this order: wakeup for a microsleep alarm, the
            // postpone time for a postponed alarm, sleep while sleep is still ahead, and wakeup
            // until it passes. After that the label is blank and the count is 0.
            if (alarm.isMicrosleep()) {
                sleepTimeText.setText(R.string.timeleft);
                t = f - n;
            } else if (alarm.isPostponed()) {
                sleepTimeText.setText(R.string.timebeforewakeup);
                t = p - n;
            }
            else if (n < s) {
                sleepTimeText.setText(R.string.timebeforesleep);
                t = s - n;
            } else if (now.after(sleep) && now.before(wakeup)) {
                sleepTimeText.setText(R.string.timebeforewakeup);
                t = f - n;
            } else {
                sleepTimeText.setText("");
                t = 0;
            }

            // Worked split: t = 90061000 ms gives 1 day, leaving 3661000; that gives 1 hour,
            // leaving 61000; that gives 1 minute, leaving 1000, which is 1 second.
            long days = t / 86400000L;
            long remainder = t % 86400000L;
            long hours = remainder / 3600000L;
            remainder = remainder % 3600000L;
            long mins = remainder / 60000L;
            remainder = remainder % 60000L;
            long secs = remainder / 1000L;

            // always show days if not null
            if (days != 0)
            {
                durationDaysLayout.setVisibility(View.VISIBLE);
                // Each unit is zero-padded to two digits, so 1 day shows as 01.
                durationDaysText.setText(String.format(Locale.getDefault(), "%1$02d", days));
            }
            else
            {
                durationDaysLayout.setVisibility(View.GONE);
            }

            // show hours if either hours or days are not null
            if (days == 0 && hours == 0)
            {
                durationHoursLayout.setVisibility(View.GONE);
            }
            else
            {
                durationHoursLayout.setVisibility(View.VISIBLE);
                durationHoursText.setText(String.format(Locale.getDefault(), "%1$02d", hours));
            }

            // show minutes if either minutes, hours or days are not null
            if (days == 0 && hours == 0 && mins == 0)
            {
                durationMinutesLayout.setVisibility(View.GONE);
            }
            else
            {
                durationMinutesLayout.setVisibility(View.VISIBLE);
                // For t = 125000 ms, days and hours are 0 and hidden. Minutes show as 02 and
                // seconds as 05, because the time left is under five minutes.
                durationMinutesText.setText(String.format(Locale.getDefault(), "%1$02d", mins));
            }

            // show seconds only if under 5 minutes or for microsleep
            if (days == 0 && hours == 0 && mins == 0 && secs == 0)
            {
                // Less than one second left, including t = 0 from the last countdown branch, shows
                // the now view instead of any number.
                durationSecondsLayout.setVisibility(View.GONE);
                durationNowLayout.setVisibility(View.VISIBLE);
            }
            else if (alarm.isMicrosleep() || (days == 0 && hours == 0 && mins < 5))
            {
                durationSecondsLayout.setVisibility(View.VISIBLE);
                durationSecondsText.setText(String.format(Locale.getDefault(), "%1$02d", secs));
                durationNowLayout.setVisibility(View.GONE);
            }
            else
            {
                durationSecondsLayout.setVisibility(View.GONE);
                durationNowLayout.setVisibility(View.GONE);
            }
        }

        void bindRepeat(final Alarm alarm) {
            // The same remove, set and reattach order as bindVibro keeps rebinding from firing an
            // old listener.
            repeatCheckBox.setOnCheckedChangeListener(null);
            repeatCheckBox.setChecked(alarm.isRepeat());

            // A microsleep alarm stores only the repeat flag, and its weekday row is always
            // hidden.
            if(alarm.isMicrosleep()){
                repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        alarm.setRepeat(isChecked);
                        alarmStorage.updateAlarm(alarm);
                    }
                });

                weekdaysLayout.setVisibility(View.GONE);
            } else {
                final CompoundButton.OnCheckedChangeListener repeatCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The default mask is applied only when no day is set, so an earlier
                        // choice of days survives unchecking and rechecking repeat.
                        if (isChecked && alarm.getRepeatWeekdays() == 0) {
                            alarm.setRepeatWeekdays(62);  // default will be monday-friday only
                        }
                        alarm.setRepeat(isChecked);
                        alarmStorage.updateAlarm(alarm);
                        //  show/hide weekdays list
                        weekdaysLayout.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
                        // The boxes are refreshed here because the mask may have just been set to
                        // the default.
                        updateWeekdayCheckBoxes(alarm);
                    }
                };

                repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);

                weekdaysLayout.setVisibility((alarm.isRepeat()) ? View.VISIBLE : View.GONE);

                WeekdayClickListener listener = new WeekdayClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click has already toggled the box, so isChecked is its new state.
                        // The values 1 to 7 follow the ids from Monday to Sunday.
                        CheckBox chk = (CheckBox) view;
                        Boolean c = chk.isChecked();
                        int id = view.getId();

                        switch (id) {
                            case R.id.alarm_settings_mon:
                                alarm.setRepeatWeekday(1, c);
                                break;

                            case R.id.alarm_settings_tue:
                                alarm.setRepeatWeekday(2, c);
                                break;

                            case R.id.alarm_settings_wed:
                                alarm.setRepeatWeekday(3, c);
                                break;

                            case R.id.alarm_settings_thu:
                                alarm.setRepeatWeekday(4, c);
                                break;

                            case R.id.alarm_settings_fri:
                                alarm.setRepeatWeekday(5, c);
                                break;

                            case R.id.alarm_settings_sat:
                                alarm.setRepeatWeekday(6, c);
                                break;

                            case R.id.alarm_settings_sun:
                                alarm.setRepeatWeekday(7, c);
                                break;
                        }
                        alarmStorage.updateAlarm(alarm);

                        // The repeat flag follows the mask: with no day left repeat is turned off,
                        // and with any day it is turned on. The checkbox is updated with its
                        // listener detached, so the repeat listener's saving and weekday-row
                        // visibility change do not run.
                        if (alarm.getRepeatWeekdays() == 0) {
                            alarm.setRepeat(false);
                            alarmStorage.updateAlarm(alarm);

                            repeatCheckBox.setOnCheckedChangeListener(null);
                            repeatCheckBox.setChecked(false);
                            repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);
                        } else {
                            alarm.setRepeat(true);
                            alarmStorage.updateAlarm(alarm);

                            repeatCheckBox.setOnCheckedChangeListener(null);
                            repeatCheckBox.setChecked(true);
                            repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);
                        }

                        //timeLeftUpdate
                        startTimeLeftUpdates(alarm);
                        // The countdown restarted above and this debug text both come from
                        // AlarmTimeCalculator, which reads the alarm just edited.
                        bindDebugInfo(alarm);
                    }
                };

                // One listener serves every weekday box and tells them apart by view id.
                for (int pos = 0; pos < weekdaysLayout.getChildCount(); pos++) {
                    CheckBox weekday = (CheckBox) weekdaysLayout.getChildAt(pos);
                    weekday.setOnClickListener(listener);
                }

                updateWeekdayCheckBoxes(alarm);
            }
        }

        /**
         * Boxes are matched by id, not by index, because the constructor may have moved one to the
         * front.
         */
        void updateWeekdayCheckBoxes(Alarm alarm){
            for (int pos = 0; pos < weekdaysLayout.getChildCount(); pos++) {
                CheckBox weekday = (CheckBox) weekdaysLayout.getChildAt(pos);
                switch (weekday.getId()) {
                    case R.id.alarm_settings_mon:
                        weekday.setChecked(alarm.isRepeatWeekday(1));
                        break;

                    case R.id.alarm_settings_tue:
                        weekday.setChecked(alarm.isRepeatWeekday(2));
                        break;

                    case R.id.alarm_settings_wed:
                        weekday.setChecked(alarm.isRepeatWeekday(3));
                        break;

                    case R.id.alarm_settings_thu:
                        weekday.setChecked(alarm.isRepeatWeekday(4));
                        break;

                    case R.id.alarm_settings_fri:
                        weekday.setChecked(alarm.isRepeatWeekday(5));
                        break;

                    case R.id.alarm_settings_sat:
                        weekday.setChecked(alarm.isRepeatWeekday(6));
                        break;

                    case R.id.alarm_settings_sun:
                        weekday.setChecked(alarm.isRepeatWeekday(7));
                        break;
                }
            }
        }

        void bindSound(final Alarm alarm) {
            soundCheckBox.setOnCheckedChangeListener(null);
            // Same remove, set and reattach order as the other checkboxes.
            soundCheckBox.setChecked(alarm.isSound());
            soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.setSound(isChecked);
                    alarmStorage.updateAlarm(alarm);
                    ringtoneLayout.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
                }
            });

            // The ringtone entry is visible only while sound is on, both at bind time and when the
            // sound box is toggled.
            ringtoneLayout.setVisibility(alarm.isSound()? View.VISIBLE : View.GONE);
            ringtoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The UUID is stored before the permission request, because the answer arrives
                    // in onRequestPermissionsResult under code 3 with no reference to this row.
                    pendingRingtoneAlarmId = alarm.getUuid();                 //save alarm
                    if (ContextCompat.checkSelfPermission(AlarmListFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        AlarmListFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    } else {
                        pickRingtone();
                    }
                }
            });

            // getRingtoneTitle falls back to the default ringtone's title when the alarm has none
            // stored.
            ringtoneText.setText(getRingtoneTitle(alarm));
        }

        void bindDescription(final Alarm alarm) {
            descriptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog style follows the alarm type, so microsleep rows and standard
                    // rows get different dialog styles.
                    int style = (alarm.isMicrosleep()) ? R.style.MirosleepDialogStyle : R.style.TimePickerDialogStyle;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(AlarmListFragment.this.getActivity(), style);
                    dialog.setTitle(AlarmListFragment.this.getString(R.string.alarm_settings_description));

                    final EditText text = new EditText(dialog.getContext());
                    text.setText(alarm.getDescription());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    dialog.setView(text);

                    dialog.setPositiveButton(AlarmListFragment.this.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = text.getText().toString();
                            // An empty entry stores null. Both this handler and the bind code then
                            // show the label text in place of a description.
                            if(value.equals("")){
                                alarm.setDescription((String)null);
                                descriptionText.setText(AlarmListFragment.this.getText(R.string.alarm_settings_description));
                            } else {
                                alarm.setDescription(value);
                                descriptionText.setText(value);
                            }
                            alarmStorage.updateAlarm(alarm);
                        }
                    });

                    dialog.setNegativeButton(AlarmListFragment.this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            });

            //updateDescription
            String desc = alarm.getDescription();
            if(desc == null)
                descriptionText.setText(AlarmListFragment.this.getText(R.string.alarm_settings_description));
            else
                descriptionText.setText(desc);
        }

        void updateInfo(Alarm alarm) {
            // Weekday and postponed summaries apply only to standard alarms; microsleep rows hide
            // both. The description line is shown only when a description is stored.
            if (!alarm.isMicrosleep())
            {
                weekdaysInfo.setVisibility((alarm.isRepeat()) ? View.VISIBLE : View.GONE);
                weekdaysInfo.setText(getWeekdaysText(alarm));
                postponedInfo.setVisibility((alarm.isPostponed()) ? View.VISIBLE : View.GONE);
                postponedInfo.setText(getPostponedText(alarm));
            }
            else
            {
                weekdaysInfo.setVisibility(View.GONE);
                postponedInfo.setVisibility(View.GONE);
            }
            descriptionInfo.setVisibility((alarm.getDescription() == null) ? View.GONE : View.VISIBLE);
            descriptionInfo.setText(alarm.getDescription());
        }

        String getWeekdaysText(Alarm alarm){
            // Sunday goes first in Sunday-first locales and last otherwise. For example, Monday,
            // Wednesday and Sunday in a Monday-first locale give monday_short, wednesday_short and
            // sunday_short joined by ", ". An alarm with no days gives an empty string.
            boolean sundayFirst = Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;

            String output = "";
            // The empty-string checks below decide whether a separator is needed before the next
            // day.
            if (sundayFirst && alarm.isRepeatWeekday(7))
                output += AlarmListFragment.this.getString(R.string.sunday_short);
            if (alarm.isRepeatWeekday(1))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.monday_short);
            if (alarm.isRepeatWeekday(2))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.tuesday_short);
            if (alarm.isRepeatWeekday(3))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.wednesday_short);
            if (alarm.isRepeatWeekday(4))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.thursday_short);
            if (alarm.isRepeatWeekday(5))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.friday_short);
            if (alarm.isRepeatWeekday(6))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.saturday_short);
            if (!sundayFirst && alarm.isRepeatWeekday(7))
                output += (output.equals("") ? "" : ", ") + AlarmListFragment.this.getString(R.string.sunday_short);

            return output;
        }

        String getPostponedText(Alarm alarm){
            AlarmTimeCalculator calc = new AlarmTimeCalculator(alarm);
            // Uses the same 24-hour or 12-hour choice as bindWakeupTime but shows no AM/PM marker.
            // The result is the postponed_to string, a space and the time.
            String timeFormat = DateFormat.is24HourFormat(AlarmListFragment.this.getActivity()) ? "HH:mm" : "KK:mm";
            String time = DateFormat.format(timeFormat, calc.getPostponeTime()).toString();
            return AlarmListFragment.this.getString(R.string.postponed_to) + " " + time;
        }

        String getRingtoneTitle(Alarm alarm) {
            // A stored title wins; otherwise the default ringtone's title comes from WakeupUtils.
            String name = alarm.getRingtoneTitle();
            if(name != null)
                return name;

            return WakeupUtils.getRingtoneTitle(AlarmListFragment.this.getActivity());
        }

        void bindDebugInfo(final Alarm alarm){
            AlarmTimeCalculator calc = new AlarmTimeCalculator(alarm);
            // Date.toString prints the date, time and time zone in the JVM's default format.
            String sleepTime = calc.getSleepTime().toString();
            String wakeupTime = calc.getWakeupTime().toString();

            String debug = "";
            debug += "sleep: "+ sleepTime +"\n";
            debug += "wakeup: "+ wakeupTime;
            if(alarm.isPostponed()){
                debug += "\npostpone: "+ calc.getPostponeTime().toString();
            }

            debugInfo.setText(debug);

            startAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start button moves the alarm's times just past now. A microsleep alarm
                    // wakes 3 s from now; a standard alarm sleeps in 2 s and wakes 5 s after that,
                    // 7 s from now. The alarm is then enabled and saved.
                    Calendar calendar = Calendar.getInstance();
                    if(alarm.isMicrosleep()){
                        calendar.add(Calendar.SECOND, 3);
                        alarm.setWakeupDate(calendar.getTime());
                    } else {
                        calendar.add(Calendar.SECOND, 2);
                        alarm.setSleepDate(calendar.getTime());
                        calendar.add(Calendar.SECOND, 5);
                        alarm.setWakeupDate(calendar.getTime());
                    }
                    alarm.setEnabled(true);
                    alarmStorage.updateAlarm(alarm);

                    // The row's expansion is then toggled and rebound exactly as a row tap does
                    // it.
                    final int pos = getAdapterPosition();
                    if(editingPosition != RecyclerView.NO_POSITION){
                        adapter.notifyItemChanged(editingPosition);
                    }
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                    editingPosition = (isExpanded())? RecyclerView.NO_POSITION : pos;
                    adapter.notifyItemChanged(pos);
                }
            });
        }
    }

    /**
     * Holder for standard alarms, view type 0; all binding comes from the base class.
     */
    private class AlarmViewHolder extends AlarmItemViewHolder{
        AlarmViewHolder(View itemView) {
            super(itemView);
        } // end AlarmViewHolder()

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Holder for microsleep alarms, view type 1. It uses the base class's binding on the
     * microsleep layout.
     */
    private class MicrosleepViewHolder extends AlarmItemViewHolder{
        MicrosleepViewHolder(View itemView) {
            super(itemView);
        } // end MicrosleepViewHolder()

        @Override
        public int getType() {
            return 1;
        }
    }
}
