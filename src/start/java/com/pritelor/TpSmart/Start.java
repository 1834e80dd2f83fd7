package com.pritelor.TpSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import operator.OperatorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app under Robolectric, its host here, as the launcher would, and lets a user drive it
 * from standard input: tap TEXT|ID, type ID TEXT, menu TITLE, back, wait SECONDS, and call USER,
 * which has the switch stand-in call a registered user. The operator stand-in runs beside it. The screen is
 * printed after each command. The opcode, username and password of the system properties of the
 * same names are stored first, as a user would have entered them earlier.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private int toasts;
        private OperatorServer operator;

        @Test
        public void run() throws Exception {
            android.content.SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            prefs.putString("provisioning_host", "127.0.0.1");
            for (String key : new String[]{"opcode", "username", "password"}) {
                String value = System.getProperty(key, "");
                if (!value.isEmpty()) prefs.putString("pref_key_" + key, value);
            }
            prefs.commit();
            operator = new OperatorServer(System.getProperty("operator.config", "stubs/operator/operator.properties")).start();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            screens.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
            settle(1);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                String[] words = line.split(" ", 2);
                String arg = words.length > 1 ? words[1] : "";
                Activity top = screens.peek().get();
                if (words[0].equals("tap")) {
                    View v = find(top, arg);
                    if (v == null && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
                        for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                            Button button = d.getButton(b);
                            if (button != null && arg.equalsIgnoreCase(button.getText().toString())) v = button;
                        }
                    }
                    while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    if (v == null) System.out.println("no view " + arg);
                    else v.performClick();
                } else if (words[0].equals("type")) {
                    String[] parts = arg.split(" ", 2);
                    View v = find(top, parts[0]);
                    if (v instanceof EditText) ((EditText) v).setText(parts.length > 1 ? parts[1] : "");
                    else System.out.println("no field " + parts[0]);
                } else if (words[0].equals("menu")) {
                    RoboMenuItem item = null;
                    for (int id : new int[]{R.id.action_settings, R.id.action_about_us, R.id.action_exit}) {
                        if (top.getResources().getString(id == R.id.action_settings ? R.string.action_settings
                                : id == R.id.action_about_us ? R.string.action_about_us : R.string.action_exit)
                                .equalsIgnoreCase(arg)) item = new RoboMenuItem(id);
                    }
                    if (item == null) System.out.println("no menu item " + arg);
                    else top.onOptionsItemSelected(item);
                } else if (words[0].equals("back")) {
                    top.onBackPressed();
                } else if (words[0].equals("call")) {
                    operator.sip.call(arg);
                } else if (words[0].equals("wait")) {
                    settle(Double.parseDouble(arg));
                } else {
                    System.out.println("commands: tap TEXT|ID, type ID TEXT, menu TITLE, back, call USER, wait SECONDS");
                }
                settle(0.5);
                print();
            }
            operator.stop();
        }

        private void settle(double seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            do {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                follow();
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
        }

        /** Opens the activities the app started and drops those that finished. */
        private void follow() {
            Activity top = screens.peek().get();
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(Robolectric.buildActivity(type, next).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("cannot open " + next.getComponent());
                }
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
            }
        }

        private View find(Activity activity, String key) {
            int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
            View root = activity.getWindow().getDecorView();
            if (id != 0 && root.findViewById(id) != null) return root.findViewById(id);
            View button = findText(root, key, Button.class);
            return button != null ? button : findText(root, key, TextView.class);
        }

        private View findText(View v, String text, Class<? extends TextView> kind) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (kind.isInstance(v) && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = findText(((ViewGroup) v).getChildAt(i), text, kind);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private void print() {
            Activity top = screens.peek().get();
            StringBuilder out = new StringBuilder("== " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
            if (top instanceof MainActivity && MainActivity.registerItem != null
                    && top.getActionBar() != null && top.getActionBar().isShowing()) {
                View status = MenuItemCompat.getActionView(MainActivity.registerItem);
                out.append("  [").append(((TextView) status.findViewById(R.id.online_status)).getText())
                        .append(" ").append(((TextView) status.findViewById(R.id.balance)).getText()).append("]");
            }
            System.out.println(out);
            texts(top.getWindow().getDecorView(), "  ");
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("  dialog:");
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "    ");
            }
            if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }

        private void texts(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String kind = v instanceof Button ? "button" : v instanceof EditText ? "field" : "text";
                String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
                System.out.println(indent + kind + id + ": " + ((TextView) v).getText());
            } else if (v instanceof EditText) {
                System.out.println(indent + "field #" + v.getResources().getResourceEntryName(v.getId()) + ": (empty)");
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
