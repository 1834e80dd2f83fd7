/*
 * Robolectric tests of the settings screen, the about screen and the exit paths. setUp launches
 * with opcode 1000 and waits until the status reads ONLINE, so every test starts from a registered
 * app. Tests change default SharedPreferences directly, drive SettingsActivity or MainActivity,
 * press dialog buttons, and check toasts, finishing state, the recorded pjsua2JNI calls and,
 * through ShadowProcess, whether the process was killed.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        main = Harness.launch("1000", "alice", "secret").get();
        Harness.await("ONLINE", 15, () -> RegistrationTest.status().equals("ONLINE"));
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    private void edit(String key, String value) {
        // commit applies the change synchronously, so any preference change listener has already
        // run before the next step.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, value).commit();
    }

    @Test
    public void settingsValidateOnLeavingAndChangedCredentialsRegisterAgain() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Three parents up from the preference list is the root whose first child must be the
        // Toolbar.
        ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        // The password summary is masked, not shown.
        assertEquals("******", String.valueOf(settings.findPreference("pref_key_password").getSummary()));

        edit("pref_key_username", "");
        settings.onBackPressed();
        // An empty username keeps the screen open with a toast on back.
        assertEquals("Username can't be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        edit("pref_key_username", "bob");
        // A password containing a space is rejected on back in the same way.
        edit("pref_key_password", "hunter 2");
        settings.onBackPressed();
        assertEquals("Space not allowed in Password", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        edit("pref_key_password", "hunter2");
        // Clearing the caller id must make setCallerId receive the username, bob.
        edit("pref_key_callerid", "");
        assertEquals("bob", pjsua2JNI.last("SettingsTunnel_setCallerId")[0]);
        settings.onBackPressed();
        // Only once all values are valid does back finish the activity.
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        // Ending the settings lifecycle must have produced a setLoudnessValue call.
        assertTrue(pjsua2JNI.last("SettingsTunnel_setLoudnessValue") != null);
        // The changed credentials must lead to a new registration as bob that ends ONLINE.
        Harness.await("bob registered", 15, () -> Harness.operator.sip.contacts.containsKey("bob")
                && RegistrationTest.status().equals("ONLINE"));
    }

    @Test
    public void changedOpcodeAsksToExitAndExits() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Changing the opcode alone, with no back press, must raise the confirmation dialog.
        edit("pref_key_opcode", "2000");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(Shadows.shadowOf(alert).getMessage()).startsWith("Opcode has changed"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the Yes button run before the kill is checked.
        Harness.idle(0.2);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(MyApp.isAppInit);
        assertTrue(settings.opcodeChange);
    }

    @Test
    public void aboutShowsVersionAndFooter() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about_us));
        // getNextStartedActivity consumes the intent, which is then used to build AboutUsActivity.
        Intent about = Shadows.shadowOf(main).getNextStartedActivity();
        ViewGroup layout = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(AboutUsActivity.class, about).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("TpSmart Version 1.0", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("\u00A9 2026 Sample Voice", ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals("www.samplevoice.example", ((TextView) layout.getChildAt(2)).getText().toString());
    }

    @Test
    public void backAsksToExitAndYesEndsTheApp() throws Exception {
        main.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Back on the main screen asks for confirmation instead of leaving.
        assertEquals("Do you want to exit TpSmart?", String.valueOf(Shadows.shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle(0.2);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitFromTheMenuEndsTheApp() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        Harness.idle(0.2);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Exit from the menu must also clear the app's initialised flag, beyond finishing and
        // killing the process.
        assertFalse(MyApp.isAppInit);
    }
}
