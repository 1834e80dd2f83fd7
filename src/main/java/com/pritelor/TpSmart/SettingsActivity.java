/*
 * Shows the app's preference screen, keeps each entry's summary in step with its stored value, and
 * turns some edits into actions elsewhere in the app. onCreate builds the screen from XML and adds
 * a toolbar. While the activity is resumed it listens for preference changes: these set the
 * opcodeChange and callGetRegistered flags, or push the caller ID to SettingsTunnel at once.
 * onDestroy reads those flags. After an opcode change it posts message 0 to MainActivity.handler_;
 * otherwise it pushes audio levels and the debug flag to SettingsTunnel and, if credentials
 * changed, registers again. validate() gates leaving through Back or the toolbar arrow.
 */
package com.pritelor.TpSmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pritelor.provisioning.IncomingInformation;
import com.pritelor.provisioning.Transport_Type;

import org.pjsip.pjsua2.SettingsTunnel;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

    /**
     * Set once a non-empty opcode is saved; onDestroy then skips the usual apply-and-register
     * steps and only posts message 0 to MainActivity.handler_.
     */
    public boolean opcodeChange;
    /**
     * Static, so every instance shares it; it is set when the username or password changes and is
     * cleared at the end of the non-opcode branch of onDestroy.
     */
    static boolean callGetRegistered=false;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);


        // Climbs three parents up from the list view to reach the layout that receives the
        // toolbar; the cast requires that this ancestor be a LinearLayout.
        final LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        if (root != null) {
            // attachToRoot is false so that addView below decides the toolbar's position.
            final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
            root.addView(bar, 0); // insert at top
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The navigation arrow closes the screen only when validate() passes;
                    // otherwise its toast shows and the user stays on the screen.
                    if(validate()) finish();
                }
            });
            bar.setTitle(getTitle());
            bar.setTitleTextColor(Color.WHITE);
        }
        // Summaries are filled once here for every leaf; after this, onSharedPreferenceChanged
        // refreshes only the changed key.
        initSummary(getPreferenceScreen());
        initCursorPosition(getPreferenceScreen());
    }
    /**
     * Walks the preference tree recursively and gives each text preference a click listener that
     * moves the caret to the end of its stored text; null text leaves the caret alone.
     */
    private void initCursorPosition(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initCursorPosition(pGrp.getPreference(i));
            }
        } else if (p instanceof EditTextPreference) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    EditTextPreference editPref = (EditTextPreference)preference;
                    if(editPref.getText()!=null)
                        editPref.getEditText().setSelection(editPref.getText().length());
                    return true;
                }
            });
        }
    }

    /**
     * Runs for each saved change while the listener is registered, between onResume and onPause.
     * An opcode cleared to empty does nothing here. A non-empty one shows a dialog that Back and
     * outside touches can't dismiss, so YES is the only way out.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("pref_key_opcode".equals(key)) {
                if (!TextUtils.isEmpty(sharedPreferences.getString("pref_key_opcode", ""))) {
                    opcodeChange = true;
                    AlertDialog alert = new AlertDialog.Builder(SettingsActivity.this).create();
                    alert.setMessage("Opcode has changed. Please click YES to exit the app ");
                    alert.setButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends message what 0 to MainActivity's handler; because
                                    // opcodeChange is now true, onDestroy also posts this same
                                    // message.
                                    Message m = Message.obtain(MainActivity.handler_, 0);
                                    m.sendToTarget();
                                }
                            });
                    alert.show();
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                }
            }
            if ("pref_key_username".equals(key) || "pref_key_password".equals(key)) {
                // Only flags the change; registration waits until onDestroy, so several credential
                // edits lead to a single getRegistered call.
                callGetRegistered=true;
            }
            if ("pref_key_callerid".equals(key)) {
                String callerId = sharedPreferences.getString("pref_key_callerid", "");
                // An empty caller ID falls back to the username, e.g. a cleared caller ID with
                // username 1001 sends 1001 to SettingsTunnel.
                if(callerId==null|| callerId.equals("")){
                    callerId=sharedPreferences.getString("pref_key_username", "");
                }
                SettingsTunnel.setCallerId(callerId);
            }

            // findPreference returns null for keys not on this screen, and updatePrefSummary
            // ignores null because neither instanceof test matches.
            updatePrefSummary(findPreference(key));
        }
        catch(Exception e)
        {

        }
    }
    /**
     * An ACTION_OUTSIDE touch closes the screen directly, without the validate() check that Back
     * and the toolbar use.
     */
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("ng", "Inside Settttttttttdjfgvjb");
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            Log.d("ng", "Inside Settttttttttdjfgvjbfvjbjbttttt");
            finish();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so this activity handles no changes while it is
        // paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    /**
     * Recurses through groups so nested categories get summaries too; only leaves reach
     * updatePrefSummary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {

            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }
    /**
     * Lists show the chosen entry's label rather than its stored value. Text entries are matched
     * by their displayed title: a title containing the substring assword is masked, one containing
     * IVR keeps its existing summary, and any other shows the raw text.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            if (p.getTitle().toString().contains("assword")) {
                p.setSummary("******");
            } else if(p.getTitle().toString().contains("IVR")){
                // IVR entries keep their summary
            }else p.setSummary(editTextPref.getText());
        }
    }
    /**
     * The two branches exclude each other: after an opcode change only the handler message is
     * sent, otherwise current settings are applied to SettingsTunnel; super.onDestroy runs last in
     * both.
     */
    @Override
    protected void onDestroy() {
        if(opcodeChange) {
            Message m = Message.obtain(MainActivity.handler_, 0);
            m.sendToTarget();
        }else{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            double loudMic = getAudioLevel(SettingsActivity.this,"pref_key_mic_level");
            double loudSpeak = getAudioLevel(SettingsActivity.this, "pref_key_speaker_level");
            Log.d("ng", "LoudMic=  " + loudMic);
            Log.d("ng", "LoudSpeak=  " + loudSpeak);
            // Loudness is sent only when provisioning info exists and isBsEnabled is set; the
            // jitter setting below is sent regardless.
            if(Transport_Type.provInfo!=null && IncomingInformation.isBsEnabled) {
                SettingsTunnel.setLoudnessValue(loudMic, loudSpeak);
            }
            boolean value = sharedPreferences.getBoolean("pref_key_debug", false);
            // The debug checkbox maps to 1 when on and to 0 when off or never set.
            SettingsTunnel.setJitterAnalysis(value?1:0);
            // Steps run in a fixed order: clear lastRegStatus, refresh the shown status, then call
            // getRegistered.
            if(callGetRegistered){
                MainActivity.lastRegStatus=" ";
                MainActivity.updateRegistrationStatus();
                MainActivity.getRegistered();
            }
            // Cleared even when already false, so the next session starts with no pending
            // registration.
            callGetRegistered=false;

        }
        super.onDestroy();
    }

    /**
     * Checks username, then password, then opcode, each trimmed first; the first failure shows one
     * toast and returns false. Because of the trim, leading or trailing spaces pass ("  bob " is
     * accepted), while an inner space as in "bo b" is rejected.
     */
    public boolean validate(){
         String username = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim();
         String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();
         String opcode = getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode", "").trim();

        if(TextUtils.isEmpty(username)){
            Toast.makeText(getApplicationContext(), "Username can't be empty", Toast.LENGTH_SHORT).show();
        }else if(username.contains(" ")) {
            Toast.makeText(getApplicationContext(), "Space not allowed in Username", Toast.LENGTH_SHORT).show();
        }else   if(TextUtils.isEmpty(password)){
            Toast.makeText(getApplicationContext(), "Password can't be empty", Toast.LENGTH_SHORT).show();
        }else if(password.contains(" ")) {
            Toast.makeText(getApplicationContext(), "Space not allowed in Password", Toast.LENGTH_SHORT).show();
        }else  if(TextUtils.isEmpty(opcode)){
            Toast.makeText(getApplicationContext(), "Opcode can't be empty", Toast.LENGTH_SHORT).show();
        }else if(opcode.contains(" ")) {
            Toast.makeText(getApplicationContext(), "Space not allowed in Opcode", Toast.LENGTH_SHORT).show();
        }
        else return true;

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until all three fields are valid.
        if(validate()) {
            super.onBackPressed();
        }
    }
    /**
     * Maps a stored step to a gain of 1 + (step - 4) / 10, and a missing step defaults to 4. Step
     * 4 gives 1.0, step 0 gives 0.6 and step 10 gives 1.6, so each step changes the gain by 0.1;
     * dividing by 10.0 keeps the fraction instead of truncating it.
     */
    public static double getAudioLevel(Context context,String key) {
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        int step =sharedPreferences.getInt(key, 4);
        return (1 + ((step-4)/10.0));

    }
}
