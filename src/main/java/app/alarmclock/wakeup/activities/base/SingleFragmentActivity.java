/*
 * Base for activities that show exactly one fragment. Subclasses provide it through
 * createFragment, and it is added only when the container is empty.
 */
package app.alarmclock.wakeup.activities.base;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;

import app.alarmclock.wakeup.R;

public abstract class SingleFragmentActivity
  extends AppCompatActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    FragmentManager fm = getSupportFragmentManager();
    Fragment fragment = fm.findFragmentById(R.id.fragment_container);
    // After recreation the fragment manager restores the earlier fragment, so a second copy is not
    // added.
    if (fragment == null)
    {
      fragment = createFragment();
      fm.beginTransaction()
        .add(R.id.fragment_container, fragment)
        .commit();
    }
  }
  
  protected abstract Fragment createFragment();
}
