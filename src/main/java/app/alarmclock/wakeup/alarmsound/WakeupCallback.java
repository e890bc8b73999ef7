package app.alarmclock.wakeup.alarmsound;

/**
 * The flashlight that blinks while an alarm rings: opened once, switched on and off, then released.
 */
public interface WakeupCallback
{
  void release();
  
  void open();
  
  void setLightOn(boolean on);
}
