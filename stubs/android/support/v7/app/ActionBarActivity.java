/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose support action bar is the framework action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(this);
        }
        return supportActionBar;
    }
}
