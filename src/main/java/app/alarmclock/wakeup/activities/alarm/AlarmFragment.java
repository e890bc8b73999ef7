/*
 * Runs the ringing-alarm screen: it works out which alarm is ringing, keeps a clock ticking, and
 * handles switch-off and postpone. onCreate gets the alarm from a saved "now ringing" preference
 * or from the fragment arguments. Only the argument path starts the ringtone service and the
 * auto-off timer. onCreateView needs that alarm to be set. Switching off or postponing updates the
 * repository first. showOffAnimation then stops the ringtone, plays a circular reveal from the
 * control that was used, and swaps in AlarmOffFragment with two booleans. For microsleep alarms, a
 * null UUID after dismiss means the alarm was deleted rather than repeated.
 */
package app.alarmclock.wakeup.activities.alarm;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;
import app.alarmclock.wakeup.services.AlarmScheduler;
import app.alarmclock.wakeup.services.RingtoneService;
import app.alarmclock.wakeup.views.AlarmSwitcherView;
import app.alarmclock.wakeup.views.DimensionUtils;
import app.alarmclock.wakeup.views.PostponeButtonView;

import java.util.Calendar;
import java.util.UUID;

import org.joda.time.DateTime;

public class AlarmFragment
  extends Fragment
{
  private AlarmSwitcherView alarmSwitcher;
  private ConstraintLayout rootLayout;
  private TextView timeView;
  private TextView ampmView;
  private Alarm alarm;
  private View alarmRevealView;
  private View microsleepRevealView;
  private AlarmRepository alarmRepository;
  private View repeatView;
  private View postponeView;
  private PostponeButtonView postponeButton;
  /**
   * Main-thread handler that holds only the auto-off runnable, so onStop can clear everything on
   * it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  // Postpones the alarm when nobody reacts within the auto-off time
  private Runnable autoOffRunnable = new Runnable()
  {
    public void run()
    {
      AlarmFragment.this.postpone();
      AlarmFragment.this.showOffAnimation();
    }
  };
  /**
   * Reposts itself every second until the view is destroyed; the view refreshes only while
   * attached.
   */
  private Runnable clockUpdater = new Runnable()
  {
    public void run()
    {
      if ((AlarmFragment.this.getActivity() != null) && (AlarmFragment.this.isAdded())) {
        AlarmFragment.this.updateClock();
      }
      AlarmFragment.this.timeView.postDelayed(AlarmFragment.this.clockUpdater, 1000L);
    }
  };
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.alarmRepository = AlarmRepository.getInstance(getActivity());
    
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    
    String nowRingingId = preferences.getString("nowringing_alarm_id", "");
    // A non-empty preference means an alarm is already ringing. That alarm is reused, and the
    // ringtone service and auto-off timer are not started again.
    if (!nowRingingId.equals(""))
    {
      // UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
      UUID uuid = UUID.fromString(nowRingingId);
      this.alarm = this.alarmRepository.getAlarm(uuid);
    }
    else
    {
      String uuid = getArguments().getString("AlarmActivity.alarmid");
      if ((uuid != null) && (!uuid.equals("")))
      {
        this.alarm = this.alarmRepository.getAlarm(UUID.fromString(uuid));
        
        Intent intent = RingtoneService.createIntent(getActivity(), uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          getActivity().startForegroundService(intent);
        } else {
          getActivity().startService(intent);
        }
        // The preference is read in minutes, so the default "10" gives 10 * 60 * 1000 = 600000 ms.
        // A non-numeric value makes parseInt throw.
        int milis = Integer.parseInt(preferences.getString("pref_auto_off_time", "10")) * 60 * 1000;
        this.handler.postDelayed(this.autoOffRunnable, milis);
        
        AlarmScheduler.scheduleAlarm(getActivity());
      }
    }
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v;
    // The alarm found in onCreate is needed here. The layout depends on whether it is a microsleep
    // alarm.
    if (this.alarm.isMicrosleep()) {
      v = inflater.inflate(R.layout.fragment_alarm_microsleep, container, false);
    } else {
      v = inflater.inflate(R.layout.fragment_alarm, container, false);
    }
    this.alarmSwitcher = ((AlarmSwitcherView)v.findViewById(R.id.alarmSwitcher));
    this.alarmSwitcher.setOnSwitchedOffListener(new AlarmSwitcherView.OnSwitchedOffListener()
    {
      public void onSwitchedOff()
      {
        AlarmFragment.this.dismiss();
        
        AlarmFragment.this.showOffAnimation();
      }
    });
    this.postponeButton = ((PostponeButtonView)v.findViewById(R.id.postponeButton));
    this.postponeButton.setOnClickListener(new PostponeButtonView.OnPostponeListener()
    {
      public void onPostpone()
      {
        AlarmFragment.this.postpone();
        
        AlarmFragment.this.showOffAnimation();
      }
    });
    this.timeView = ((TextView)v.findViewById(R.id.alarm_time));
    this.ampmView = ((TextView)v.findViewById(R.id.alarm_ampm));
    
    // Fills the clock right away so the text is not empty before the first tick. post then starts
    // the once-a-second loop on the next main-loop pass.
    updateClock();
    this.timeView.post(this.clockUpdater);
    if (this.alarm.getDescription() != null) {
      ((TextView)v.findViewById(R.id.alarm_description)).setText(this.alarm.getDescription());
    }
    this.rootLayout = ((ConstraintLayout)v.findViewById(R.id.alarm_viewgroup));
    this.alarmRevealView = v.findViewById(R.id.reveal_alarm_view);
    this.microsleepRevealView = v.findViewById(R.id.reveal_microleep_view);
    this.postponeView = v.findViewById(R.id.reveal_postpone_view);
    this.repeatView = v.findViewById(R.id.reveal_repeat_view);
    return v;
  }
  
  /**
   * In 24-hour mode, 14:05 shows as "14:05" with the am/pm view hidden. Otherwise "KK" gives hours
   * 00 to 11, so 14:05 shows "02:05" with "PM", and noon shows "00:00".
   */
  private void updateClock() {
    Calendar currentTime = Calendar.getInstance();
    if (DateFormat.is24HourFormat(getActivity()))
    {
      this.timeView.setText(DateFormat.format("HH:mm", currentTime).toString());
      this.ampmView.setVisibility(View.GONE);
    }
    else
    {
      this.timeView.setText(DateFormat.format("KK:mm", currentTime).toString());
      this.ampmView.setVisibility(View.VISIBLE);
      this.ampmView.setText(DateFormat.format("a", currentTime).toString().toUpperCase());
    }
  }
  
  /**
   * Microsleep alarms move their wakeup date to now plus their own minute value. Other alarms get
   * a postponed date of now plus the postpone preference: with the default 10 at 7:00, that is
   * 7:10. The postponed flag is set so showOffAnimation picks the postpone reveal.
   */
  private void postpone() {
    if (this.alarm.isMicrosleep())
    {
      DateTime dt = new DateTime().plusMinutes(this.alarm.getMicrosleepValue());
      this.alarm.setWakeupDate(dt.toDate());
      this.alarmRepository.updateAlarm(this.alarm);
    }
    else
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      int minutes = Integer.parseInt(preferences.getString("pref_postpone_time", "10"));
      DateTime postponeDate = new DateTime().plusMinutes(minutes);
      this.alarm.setPostponedDate(postponeDate.toDate());
      this.alarm.setPostponed(true);
      this.alarmRepository.updateAlarm(this.alarm);
    }
  }
  
  /**
   * Repeating microsleep alarms are moved forward again, and one-off microsleep alarms are
   * deleted. Other alarms lose their postponed flag and stay enabled only if they repeat.
   */
  private void dismiss() {
    if (this.alarm.isMicrosleep())
    {
      if (this.alarm.isRepeat())
      {
        DateTime dt = new DateTime().plusMinutes(this.alarm.getMicrosleepValue());
        this.alarm.setWakeupDate(dt.toDate());
        this.alarmRepository.updateAlarm(this.alarm);
      }
      else
      {
        // A one-off microsleep alarm is removed once switched off
        this.alarmRepository.deleteAlarm(this.alarm.getUuid());
        // The null UUID is the signal showOffAnimation and the off-screen arguments read as "not
        // repeated".
        this.alarm.setUuid(null);
      }
    }
    else
    {
      this.alarm.setPostponed(false);
      if (!this.alarm.isRepeat()) {
        this.alarm.setEnabled(false);
      }
      this.alarmRepository.updateAlarm(this.alarm);
    }
  }
  
  public void onStop()
  {
    super.onStop();
    // Clears every pending message on the handler, which here means the pending auto-off postpone.
    this.handler.removeCallbacksAndMessages(null);
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onDestroyView()
  {
    super.onDestroyView();
    // The clock runnable was posted on timeView, so it has to be removed from that same view to
    // stop the loop.
    this.timeView.removeCallbacks(this.clockUpdater);
  }
  
  private void stopRingtoneService() {
    Intent intent = new Intent(getActivity(), RingtoneService.class);
    getActivity().stopService(intent);
  }
  
  /**
   * The ringtone stops before the animation, so the sound ends as soon as the user acts.
   */
  private void showOffAnimation() {
    stopRingtoneService();
    
    Rect arrow = new Rect();
    Animator anim;
    View revealView;
    if (this.alarm.isMicrosleep())
    {
      // After dismiss, a microsleep alarm that still has a UUID was rescheduled, so the repeat
      // reveal is used.
      boolean repeat = this.alarm.getUuid() != null;
      revealView = repeat ? this.repeatView : this.microsleepRevealView;
      
      int centerY;
      int centerX;
      if (repeat)
      {
        this.postponeButton.getDrawingRect(arrow);
        this.rootLayout.offsetDescendantRectToMyCoords(this.postponeButton, arrow);
        centerY = (arrow.top + arrow.bottom) / 2;
        centerX = (arrow.right + arrow.left) / 2;
      }
      else
      {
        this.alarmSwitcher.getDrawingRect(arrow);
        this.rootLayout.offsetDescendantRectToMyCoords(this.alarmSwitcher, arrow);
        centerY = (arrow.top + arrow.bottom) / 2;
        // The switcher reveal starts at its vertical middle, 32 dp in from its right edge.
        // Postpone reveals start at the button's centre.
        centerX = arrow.right - (int)DimensionUtils.dpToPx(32, getActivity());
      }
      // The radius is the reveal view's diagonal, for example hypot(1080, 1920) about 2202, which
      // reaches every corner from any centre inside the view.
      anim = ViewAnimationUtils.createCircularReveal(
        revealView, centerX, centerY, 0.0F, (int)Math.hypot(revealView.getWidth(), revealView.getHeight()));
    }
    else
    {
      revealView = this.alarm.isPostponed() ? this.postponeView : this.alarmRevealView;
      int centerY;
      int centerX;
      if (this.alarm.isPostponed())
      {
        this.postponeButton.getDrawingRect(arrow);
        this.rootLayout.offsetDescendantRectToMyCoords(this.postponeButton, arrow);
        centerY = (arrow.top + arrow.bottom) / 2;
        centerX = (arrow.right + arrow.left) / 2;
      }
      else
      {
        this.alarmSwitcher.getDrawingRect(arrow);
        this.rootLayout.offsetDescendantRectToMyCoords(this.alarmSwitcher, arrow);
        centerY = (arrow.top + arrow.bottom) / 2;
        centerX = arrow.right - (int)DimensionUtils.dpToPx(32, getActivity());
      }
      anim = ViewAnimationUtils.createCircularReveal(
        revealView, centerX, centerY, 0.0F, (int)Math.hypot(revealView.getWidth(), revealView.getHeight()));
    }
    // The view is made visible before the animation starts so the circle is drawn as it grows.
    revealView.setVisibility(View.VISIBLE);
    anim.addListener(new Animator.AnimatorListener()
    {
      public void onAnimationStart(Animator animation) {}
      
      public void onAnimationEnd(Animator animation)
      {
        AlarmOffFragment offFragment = new AlarmOffFragment();
        Bundle args = new Bundle();
        if (AlarmFragment.this.alarm.isMicrosleep())
        {
          args.putBoolean("AlarmActivity.ismicrosleep", true);
          // For microsleep alarms, "postponed" here means repeated, which the UUID tells. For
          // other alarms it is the postponed flag.
          args.putBoolean("AlarmActivity.isposponed", AlarmFragment.this.alarm.getUuid() != null);
        }
        else
        {
          args.putBoolean("AlarmActivity.ismicrosleep", false);
          args.putBoolean("AlarmActivity.isposponed", AlarmFragment.this.alarm.isPostponed());
        }
        offFragment.setArguments(args);
        
        FragmentActivity activity = AlarmFragment.this.getActivity();
        // The fragment may be detached by the time the animation ends. In that case no replacement
        // is made.
        if (activity != null) {
          activity.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, offFragment, "AlarmOffFragmentTag").commit();
        }
      }
      
      public void onAnimationCancel(Animator animation) {}
      
      public void onAnimationRepeat(Animator animation) {}
    });
    anim.start();
  }
  
  /**
   * Back-button path, taking the same steps as the switch-off control.
   */
  public void dismissFromActivity() {
    dismiss();
    showOffAnimation();
  }
}
