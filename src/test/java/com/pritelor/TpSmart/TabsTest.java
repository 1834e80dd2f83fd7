/*
 * Robolectric tests of the main screen's tabs, using tab indexes 0, 1 and 2 as the call log, the
 * dialpad and the contacts. setUp starts Harness and registers ContactsProvider. open() saves
 * opcode 2000, builds MainActivity with the given intent and waits for the title. Tests record
 * calls through CallLogsFragment.record, click or long-press list items, and check the list counts
 * and the dialpad text.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // Registers the provider under the contacts authority so that contact queries reach it.
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    private void open(Intent intent) throws Exception {
        // The opcode must be saved before the activity is built, because the build starts
        // provisioning.
        Harness.prefs("pref_key_opcode", "2000");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Harness.await("main screen", 10, () -> "Plain Switch".contentEquals(main.getTitle()));
    }

    private ListView list(int tab) {
        // Lists are read from the fragments the pager adapter has registered, so the tab's
        // fragment must already exist.
        return (ListView) main.mSectionsPagerAdapter.getRegisteredFragment(tab).getView().findViewById(android.R.id.list);
    }

    private String dialText() {
        return ((TextView) main.mSectionsPagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.dial_number))
                .getText().toString();
    }

    @Test
    public void callLogListsCallsAndTapsFillTheDialpad() throws Exception {
        CallLogsFragment.record(RuntimeEnvironment.getApplication(), "+1 (555) 12-34", 1000, 61, false);
        CallLogsFragment.record(RuntimeEnvironment.getApplication(), "*1#", 2000, 5, true);
        open(new Intent(Intent.ACTION_MAIN));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_key_ivr", "*1#").commit();
        main.getActionBar().setSelectedNavigationItem(0);
        ListView calls = list(0);
        assertEquals(2, calls.getAdapter().getCount());
        Shadows.shadowOf(calls).performItemClick(1);
        // Position 1 holds the first recorded number, which reaches the dialpad with only its
        // digits: +1 (555) 12-34 becomes 15551234.
        assertEquals("15551234", dialText());
        Shadows.shadowOf(calls).performItemClick(0);
        // *1#, saved as pref_key_ivr just above, must reach the dialpad unchanged.
        assertEquals("*1#", dialText());
    }

    @Test
    public void longPressDeletesTheEntryAndTabSelectionRefreshes() throws Exception {
        CallLogsFragment.record(RuntimeEnvironment.getApplication(), "5551", 1000, 61, false);
        open(new Intent(Intent.ACTION_MAIN));
        CallLogsFragment logs = (CallLogsFragment) main.mSectionsPagerAdapter.getRegisteredFragment(0);
        ListView calls = list(0);
        // A long press on the only entry must start an action mode on the fragment.
        calls.getOnItemLongClickListener().onItemLongClick(calls, null, 0, 0);
        assertNotNull(logs.mMode);
        // Running the action mode's first menu item must delete the entry and end the mode.
        logs.mMode.getMenu().performIdentifierAction(logs.mMode.getMenu().getItem(0).getItemId(), 0);
        assertEquals(0, list(0).getAdapter().getCount());
        assertNull(logs.mMode);

        CallLogsFragment.record(RuntimeEnvironment.getApplication(), "5552", 3000, 1, true);
        // Selecting the tab again must reload the list and show the newly recorded call.
        main.getActionBar().setSelectedNavigationItem(0);
        assertEquals(1, list(0).getAdapter().getCount());
    }

    @Test
    public void searchIntentFiltersContactsAndATapFillsTheDialpad() throws Exception {
        // The search extra ali must narrow the contacts tab to a single row.
        open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ali"));
        ListView contacts = list(2);
        assertEquals(1, contacts.getAdapter().getCount());
        Shadows.shadowOf(contacts).performItemClick(0);
        assertEquals("15551234567", dialText());
    }

    @Test
    public void numberToDialFillsTheDialpad() throws Exception {
        open(new Intent(Intent.ACTION_MAIN).putExtra("number_to_dial", "4321"));
        assertEquals("4321", dialText());
        // The contacts tab must hold 4 rows, and the same 4 after leaving and reselecting it, so a
        // reload must not duplicate them.
        assertEquals(4, list(2).getAdapter().getCount());
        main.getActionBar().setSelectedNavigationItem(0);
        main.getActionBar().setSelectedNavigationItem(2);
        Harness.idle(0.1);
        assertEquals(4, list(2).getAdapter().getCount());
    }
}
