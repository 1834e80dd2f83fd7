/*
 * Checks the opcode entry screen that MainActivity shows when no opcode is saved. An empty submit
 * is refused with a toast and the entry view stays up. A typed opcode is saved to preferences,
 * after which the entry view hides and the progress bar shows.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpcodeScreenTest {
    @Test
    public void opcodeEntryRefusesEmptyAndSavesTypedOpcode() {
        // Only the host is written, leaving pref_key_opcode unset so the entry screen appears on
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("provisioning_host", "127.0.0.1").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View opcodeView = activity.findViewById(R.id.opcode_view);
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, opcodeView.getVisibility());

        // The opcode field is still empty here, so this submit must be refused.
        activity.findViewById(R.id.submit_opcode).performClick();
        assertEquals("Invalid Opcode", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, opcodeView.getVisibility());

        ((EditText) activity.findViewById(R.id.opcode)).setText("9999");
        activity.findViewById(R.id.submit_opcode).performClick();
        // The opcode is read back from the default preferences to confirm it was saved.
        assertEquals("9999", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_key_opcode", ""));
        assertEquals(View.GONE, opcodeView.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
