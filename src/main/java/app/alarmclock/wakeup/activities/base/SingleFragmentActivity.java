package app.alarmclock.wakeup.activities.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v7.app.c;

import app.alarmclock.wakeup.R;

public abstract class SingleFragmentActivity
  extends c
{
  /**
   * Adds the fragment only on first creation; after recreation the manager has already restored
   * it, and adding again would stack a duplicate.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    m fm = f();
    Fragment fragment = fm.a(R.id.fragment_container);
    if (fragment == null)
    {
      fragment = createFragment();
      fm.a()
        .a(R.id.fragment_container, fragment)
        .b();
    }
  }
  
  protected abstract Fragment createFragment();
}
