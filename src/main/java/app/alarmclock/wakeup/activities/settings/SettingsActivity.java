package app.alarmclock.wakeup.activities.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.activities.base.SingleFragmentActivity;

/**
 * Hosts the settings screen as the single fragment supplied by createFragment, with the toolbar
 * set up after the base layout is inflated.
 */
public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar lookup only works after super.onCreate, which inflates the layout holding
        // it.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        a(toolbar);

        g().a(true);
        g().a(R.string.fragment_title_settings);
    }

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
