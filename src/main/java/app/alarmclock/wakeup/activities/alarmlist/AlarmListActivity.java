/*
 * Launcher activity whose single fragment is a new AlarmListFragment; it installs the layout's
 * toolbar as the action bar, inflates the alarm list menu into it and answers the settings item by
 * starting SettingsActivity.
 */
package app.alarmclock.wakeup.activities.alarmlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.activities.base.SingleFragmentActivity;
import app.alarmclock.wakeup.activities.settings.SettingsActivity;

/**
 * The launcher: shows the alarm list and opens the settings from its menu.
 */
public class AlarmListActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, since findViewById finds the toolbar only once a content view
        // holding it has been set.
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
    }

    @Override
    protected Fragment createFragment() {
        return new AlarmListFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alarm_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
