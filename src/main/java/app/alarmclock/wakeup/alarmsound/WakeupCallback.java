package app.alarmclock.wakeup.alarmsound;

/**
 * Callbacks for when the alarm is snoozed, dismissed or its visibility changes.
 */
public abstract interface WakeupCallback
{
  public abstract void onSnoozed();
  
  public abstract void onDismissed();
  
  public abstract void onVisibilityChanged(boolean flag);
}
