/*
 * Hosts the settings screen: the base single-fragment activity is given a new SettingsFragment
 * through createFragment, while onCreate makes the layout's toolbar the action bar, with an up
 * arrow and the settings title.
 */
package app.alarmclock.wakeup.activities.settings;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.activities.base.SingleFragmentActivity;

public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.fragment_title_settings);
    }

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
