/*
 * Drives call handling end to end under Robolectric, against the operator server that Harness
 * starts fresh for each test. Each test first registers the app (or fails to), then works the UI
 * as a user would: digits are pressed on the keypad page, the call screen is built from the intent
 * MainActivity starts, and progress is read from the call screen's state TextView. Results are
 * checked on both sides: in the app's statics and call log table, and in the SIP response codes
 * the operator keeps per call id.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    /**
     * Launches with valid credentials, then blocks until RegistrationTest.status reads ONLINE,
     * failing after 15 seconds.
     */
    private void online() throws Exception {
        main = Harness.launch("1000", "alice", "secret").get();
        Harness.await("ONLINE", 15, () -> RegistrationTest.status().equals("ONLINE"));
    }

    /**
     * For each digit, scans every touchable view under the keypad on pager page 1 and clicks each
     * one whose text equals that digit. A character with no matching key is skipped silently. The
     * call key is pressed once, after all digits.
     */
    private void dial(String number) {
        android.view.View pad = main.mSectionsPagerAdapter.getRegisteredFragment(1).getView();
        for (char c : number.toCharArray()) {
            for (android.view.View key : pad.findViewById(R.id.keys).getTouchables()) {
                if (((TextView) key).getText().toString().equals(String.valueOf(c))) key.performClick();
            }
        }
        pad.findViewById(R.id.call).performClick();
    }

    /**
     * The wait peeks rather than takes, so the intent stays queued until it is confirmed to target
     * CallActivity. The second call then consumes it and builds the call screen from exactly that
     * intent.
     */
    private CallActivity openCallScreen() throws Exception {
        Harness.await("call screen", 10, () -> {
            Intent next = Shadows.shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CallActivity.class.getName());
        });
        return Robolectric.buildActivity(CallActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String state(CallActivity call) {
        return ((TextView) call.findViewById(R.id.call_state)).getText().toString();
    }

    @Test
    public void outgoingCallRingsConnectsEndsAndIsRecorded() throws Exception {
        online();
        dial("5551");
        final CallActivity call = openCallScreen();
        assertEquals("5551", ((TextView) call.findViewById(R.id.call_number)).getText().toString());
        Harness.await("connected", 10, () -> state(call).equals("Connected"));
        // By the time the call reads Connected, pjsua2JNI.count must report at least one
        // SettingsTunnel_playRBT.
        assertTrue(pjsua2JNI.count("SettingsTunnel_playRBT") > 0);
        // Lets at least one second pass, so the logged duration checked below is at least 1. The
        // "00:0" prefix on the end text still requires a call under ten seconds.
        Harness.idle(1);
        call.findViewById(R.id.hangup).performClick();
        Harness.await("ended", 10, () -> state(call).startsWith("Call ended 00:0"));
        assertNull(MainActivity.currentCall);
        // Only the first row is read; an incoming value of 0 marks the outgoing call just made.
        Cursor c = CallLogsFragment.openDB(main).rawQuery("SELECT number, duration, incoming FROM call_logs", null);
        assertTrue(c.moveToFirst());
        assertEquals("5551", c.getString(0));
        assertTrue(c.getInt(1) >= 1);
        assertEquals(0, c.getInt(2));
        c.close();
        Harness.await("closed", 5, call::isFinishing);
    }

    @Test
    public void incomingCallRingsIsAnsweredAndHungUp() throws Exception {
        online();
        final String id = Harness.operator.sip.call("alice", "4455");
        final CallActivity call = openCallScreen();
        assertEquals("4455", ((TextView) call.findViewById(R.id.call_number)).getText().toString());
        // The operator must report 180 for this call id before the answer button is pressed, and
        // 200 after the app answers.
        Harness.await("180 at the switch", 5, () -> Harness.operator.sip.placed.get(id) == 180);
        call.findViewById(R.id.answer).performClick();
        Harness.await("connected", 10, () -> state(call).equals("Connected"));
        assertEquals(200, (int) Harness.operator.sip.placed.get(id));
        call.findViewById(R.id.hangup).performClick();
        Harness.await("ended", 10, () -> state(call).startsWith("Call ended"));
    }

    @Test
    public void callKeyIsRefusedWhileCallsAreBlocked() throws Exception {
        // A wrong password leaves registration at INVALID LOGIN, so calls stay blocked and the
        // keypad must only raise a toast.
        main = Harness.launch("1000", "alice", "wrong").get();
        Harness.await("INVALID LOGIN", 15, () -> RegistrationTest.status().equals("INVALID LOGIN"));
        dial("5551");
        assertEquals("Call cannot be made now", ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.currentCall);
        assertNull(Shadows.shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void secondIncomingCallDuringACallIsDropped() throws Exception {
        online();
        Harness.operator.sip.call("alice", "4455");
        openCallScreen();
        final MyCall first = MainActivity.currentCall;
        final String second = Harness.operator.sip.call("alice", "4455");
        // Any code of 300 or above is a final refusal in SIP. The first call must still be
        // MainActivity.currentCall afterwards.
        Harness.await("second call refused", 10, () -> Harness.operator.sip.placed.get(second) >= 300);
        assertEquals(first, MainActivity.currentCall);
    }
}
