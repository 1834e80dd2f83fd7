/*
 * Robolectric tests of SIP registration. Each test launches with opcode 1000 or 1001 and waits for
 * the status text on the register menu item's action view. It then checks MainActivity flags, the
 * latest dialog, the next started activity, or the contacts that Harness.operator's switch has
 * recorded. status() is shared with SettingsTest.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    static String status() {
        // registerItem stays null until the menu exists, so an empty string lets awaits start
        // polling right after launch.
        if (MainActivity.registerItem == null) return "";
        return ((TextView) MenuItemCompat.getActionView(MainActivity.registerItem).findViewById(R.id.online_status))
                .getText().toString();
    }

    @Test
    public void validCredentialsRegisterOnline() throws Exception {
        Harness.launch("1000", "alice", "secret");
        Harness.await("ONLINE", 15, () -> status().equals("ONLINE"));
        assertFalse(MainActivity.stopCallMaking);
        // The switch records registered users by name, so alice must appear as a key.
        assertTrue(Harness.operator.sip.contacts.containsKey("alice"));
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        Harness.launch("1000", "alice", "wrong");
        Harness.await("INVALID LOGIN", 15, () -> status().equals("INVALID LOGIN"));
        // The dialog text must match exactly, not just by prefix.
        assertEquals("Invalid Username/Password",
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A failed login must block call making.
        assertTrue(MainActivity.stopCallMaking);
    }

    @Test
    public void missingCredentialsOpenTheSettings() throws Exception {
        final MainActivity activity = Harness.launch("1000", "", "").get();
        Harness.await("settings", 10, () -> {
            // peekNextStartedActivity does not consume the intent, so repeated polls keep seeing
            // the same one.
            Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SettingsActivity.class.getName());
        });
    }

    @Test
    public void timeoutMovesToTheNextSignallingSetAndSavesIt() throws Exception {
        final MainActivity activity = Harness.launch("1001", "alice", "secret").get();
        // This await allows 20 rather than 15, leaving room for a timeout before the next set
        // succeeds.
        Harness.await("ONLINE", 20, () -> status().equals("ONLINE"));
        assertEquals("5070", MainActivity.port);
        // A default of 0 makes a missing saved value fail this assertion, rather than pass by
        // chance.
        assertEquals(5070, PreferenceManager.getDefaultSharedPreferences(activity).getInt(MainActivity.bs_sig_port_start, 0));
    }
}
