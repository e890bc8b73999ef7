package app.alarmclock.wakeup.activities.alarm;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.WindowManager;

import app.alarmclock.wakeup.R;

import java.util.Iterator;

public class AlarmActivity
  extends AppCompatActivity
{
  private PowerManager.WakeLock wakeLock;
  private PowerManager powerManager;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.powerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
    // The wake lock is taken only when the power service exists, so the release in onDestroy
    // checks the same condition, and releases it only while its 20 minutes have not run out.
    if (this.powerManager != null) {
      // Bright screen lock that wakes the device, held for at most 20 minutes
      this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "alarmclock:alarmactivity");
      this.wakeLock.acquire(1200000L);
    }
    // Show over the lock screen, turn the screen on and go fullscreen
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    setContentView(R.layout.activity_fragment);
    FragmentManager fm = getSupportFragmentManager();
    
    Fragment alarmFragment = fm.findFragmentById(R.id.fragment_container);
    
    // Stays empty when there are no extras; the fragment then falls back to the now-ringing id.
    String alarmId = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      alarmId = extras.getString("AlarmActivity.alarmid");
    }
    // A fragment restored after recreation keeps its own arguments, so a new id is only applied on
    // first creation.
    if (alarmFragment == null)
    {
      alarmFragment = new AlarmFragment();
      Bundle args = new Bundle();
      args.putString("AlarmActivity.alarmid", alarmId);
      alarmFragment.setArguments(args);
      
      fm.beginTransaction()
        .add(R.id.fragment_container, alarmFragment)
        .commit();
    }
    Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().hide();
  }
  
  protected void onDestroy()
  {
    if (this.powerManager != null && this.wakeLock.isHeld()) {
      this.wakeLock.release();
    }
    super.onDestroy();
  }
  
  /**
   * Back counts as a dismiss, so every alarm fragment shown first records the dismissal and plays
   * its closing animation.
   */
  public void onBackPressed()
  {
    FragmentManager fm = getSupportFragmentManager();
    Iterator<Fragment> iterator = fm.getFragments().iterator();
    while (iterator.hasNext())
    {
      Fragment fragment = iterator.next();
      if ((fragment instanceof AlarmFragment)) {
        ((AlarmFragment)fragment).dismissFromActivity();
      }
    }
    super.onBackPressed();
  }
}
