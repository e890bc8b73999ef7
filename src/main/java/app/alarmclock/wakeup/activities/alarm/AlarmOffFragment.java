/*
 * Shows the result screen after an alarm is handled, then closes the activity three seconds later.
 * The two argument booleans pick one of four layouts: microsleep repeated or off, and alarm
 * postponed or off. The delayed finish runs on the looper of a HandlerThread created in onCreate,
 * and onDestroy quits that looper.
 */
package app.alarmclock.wakeup.activities.alarm;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.alarmclock.wakeup.R;

public class AlarmOffFragment
  extends Fragment
{
  /**
   * Replaced in onCreate by a handler on the background thread's looper.
   */
  private Handler handler = new Handler();
  private boolean isMicrosleep;
  private boolean isPostponed;
  private Runnable finishRunnable = new Runnable()
  {
    public void run()
    {
      // From API 21, finishAndRemoveTask also removes the task from recents. Older versions only
      // finish.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        AlarmOffFragment.this.getActivity().finishAndRemoveTask();
      }
      else
      {
        AlarmOffFragment.this.getActivity().finish();
      }
    }
  };
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    

    // A missing key reads as false, which leads to the plain alarm-off layout.
    this.isMicrosleep = getArguments().getBoolean("AlarmActivity.ismicrosleep");
    this.isPostponed = getArguments().getBoolean("AlarmActivity.isposponed");
    
    // Close the alarm screen a few seconds after the result is shown
    HandlerThread thread = new HandlerThread("alarmoff_service");
    thread.start();
    this.handler = new Handler(thread.getLooper());
    // onStop removes the pending finish, so leaving before 3 seconds keeps the activity open.
    this.handler.postDelayed(this.finishRunnable, 3000L);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (this.isMicrosleep)
    {
      if (this.isPostponed) {
        return inflater.inflate(R.layout.fragment_microsleep_repeated, container, false);
      }
      return inflater.inflate(R.layout.fragment_microsleep_off, container, false);
    }
    if (this.isPostponed) {
      return inflater.inflate(R.layout.fragment_alarm_postponed, container, false);
    }
    return inflater.inflate(R.layout.fragment_alarm_off, container, false);
  }
  
  public void onStop()
  {
    super.onStop();
    this.handler.removeCallbacksAndMessages(null);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    // Quitting the looper ends the HandlerThread that onCreate started.
    this.handler.getLooper().quit();
  }
}
