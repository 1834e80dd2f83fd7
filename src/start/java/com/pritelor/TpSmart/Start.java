/*
 * Runs Session under JUnit as a console program, exiting with 0 on success or 1 after printing the
 * first failure's trace. Session stores the preferences, starts OperatorServer, registers
 * ContactsProvider and gives Wi-Fi this machine's address before launching MainActivity. Each
 * input line is split into a command word and an argument and applied to the top screen. settle
 * then advances the main looper and tracks opened and finished activities, and show prints the
 * state. The loop stops at end of input or once show reports the app ended.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import contacts.ContactsProvider;
import operator.OperatorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, as the launcher would, and lets a user drive it
 * from standard input with the commands that the README lists: a user's gestures, and what Android
 * itself sends. The operator stand-in runs beside it and the contacts stand-in is the phone's
 * contacts. After each command the screen is printed, then the calls that the app made on the
 * tunnel stand-in during it. The opcode, username and password of the system properties of the same
 * names are stored first, as a user would have entered them earlier.
 */
public class Start {
    public static void main(String[] args) {
        // The interactive session is the single test in Session, so the Robolectric runner sets up
        // the Android environment before it starts.
        Result result = JUnitCore.runClasses(Session.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
            System.exit(1);
        }
        // System.exit ends the process even if non-daemon threads are still running.
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * Activity controllers in launch order; the top of the deque is the screen that commands
         * act on, and follow pushes and pops it.
         */
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        /**
         * Number of toasts already reported, so show prints a toast only when a new one has
         * appeared.
         */
        private int toasts;
        private OperatorServer operator;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
            // The provisioning host is the loopback address, the same machine that the
            // OperatorServer started below runs on.
            prefs.putString("provisioning_host", "127.0.0.1");
            for (String key : new String[]{"opcode", "username", "password"}) {
                String value = System.getProperty(key, "");
                // Only non-empty properties are stored, under pref_key_ plus the name; for
                // example, -Dopcode=12 stores "12" as pref_key_opcode.
                if (!value.isEmpty()) prefs.putString("pref_key_" + key, value);
            }
            // commit writes synchronously, so the values are in place before MainActivity is
            // created.
            prefs.commit();
            operator = new OperatorServer(System.getProperty("operator.config", "stubs/operator/operator.properties")).start();
            // com.android.contacts is the authority behind the ContactsContract URIs, so
            // ContactsFragment's query reaches this provider.
            Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            // Sets this machine's address on the Wi-Fi info, then installs that info on the
            // manager so the app reads it from WifiManager.
            Shadows.shadowOf(wifiInfo).setInetAddress(ownAddress());
            Shadows.shadowOf(wifi).setConnectionInfo(wifiInfo);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup runs create, start, postCreate, resume and visible, as a start from the
            // launcher would.
            screens.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
            // One second lets the startup work posted to the main looper run before the first
            // screen is printed.
            settle(1);
            boolean running = show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (running && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                // The first word is the command and the rest of the line, split off once, is its
                // argument. args splits that argument again at spaces for the commands that take
                // several words.
                String[] words = line.split(" ", 2);
                String arg = words.length > 1 ? words[1] : "";
                String[] args = arg.split(" ");
                // Commands act on whichever activity is on top when the line is read.
                Activity top = screens.peek().get();
                if (words[0].equals("tap") || words[0].equals("hold")) {
                    Runnable gesture = find(arg, words[0].equals("hold"));
                    if (gesture == null) System.out.println("no view " + arg);
                    else gesture.run();
                } else if (words[0].equals("type") && dialog() != null) {
                    View field = first(dialog().getWindow().getDecorView(), EditText.class);
                    if (field == null) field = first(dialog().getWindow().getDecorView(), SeekBar.class);
                    if (field instanceof EditText) ((EditText) field).setText(arg);
                    else if (field != null) ((SeekBar) field).setProgress(Integer.parseInt(arg));
                    else System.out.println("no field in the dialog");
                } else if (words[0].equals("type")) {
                    // Without a dialog, the first word names a view id: "type NAME 123" sets that
                    // EditText to 123, and an unknown id or a view that is not an EditText only
                    // prints a notice.
                    String[] parts = arg.split(" ", 2);
                    int id = top.getResources().getIdentifier(parts[0], "id", top.getPackageName());
                    View v = id == 0 ? null : top.findViewById(id);
                    if (v instanceof EditText) ((EditText) v).setText(parts.length > 1 ? parts[1] : "");
                    else System.out.println("no field " + parts[0]);
                } else if (words[0].equals("menu")) {
                    RoboMenuItem item = null;
                    for (int id : new int[]{R.id.action_settings, R.id.action_about_us, R.id.action_exit}) {
                        // Compares the argument, ignoring case, with the three menu titles from
                        // the string resources and builds a RoboMenuItem with the matching id.
                        if (top.getResources().getString(id == R.id.action_settings ? R.string.action_settings
                                : id == R.id.action_about_us ? R.string.action_about_us : R.string.action_exit)
                                .equalsIgnoreCase(arg)) item = new RoboMenuItem(id);
                    }
                    if (item == null) System.out.println("no menu item " + arg);
                    else top.onOptionsItemSelected(item);
                } else if (words[0].equals("back") && dialog() != null) {
                    // Back closes a showing dialog before it reaches the activity.
                    dialog().onBackPressed();
                } else if (words[0].equals("back")) {
                    top.onBackPressed();
                } else if (words[0].equals("call")) {
                    operator.sip.call(args[0], args.length > 1 ? args[1] : "switch");
                } else if (words[0].equals("wait")) {
                    settle(Double.parseDouble(arg));
                } else if (words[0].equals("boot")) {
                    // Sends the broadcast a device sends after booting, so any receiver the app
                    // registered for it runs.
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                } else if (words[0].equals("network") && args.length == 2) {
                    boolean on = args[1].equals("on");
                    // Any type word other than wifi means mobile, and any state word other than on
                    // means off.
                    int type = args[0].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                    NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                            : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                            on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
                    // The type name is set by reflection so that getTypeName returns WIFI or
                    // MOBILE, as it would on a device.
                    ReflectionHelpers.setField(network, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
                    // The active network is set, or cleared when off, before the broadcast, so a
                    // receiver that queries ConnectivityManager sees the same state the intent
                    // carries.
                    Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .setActiveNetworkInfo(on ? network : null);
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network)
                            .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
                } else if (words[0].equals("search")) {
                    // Sends ACTION_SEARCH with the query to MainActivity; NEW_TASK is required
                    // when starting an activity from the application context.
                    app.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(app, MainActivity.class)
                            .putExtra(SearchManager.QUERY, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (words[0].equals("dial")) {
                    app.startActivity(new Intent(app, MainActivity.class).putExtra("number_to_dial", arg)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Any unknown command word prints the list of commands.
                    System.out.println("commands: tap TEXT|ID, hold TEXT, type [ID] TEXT, menu TITLE, back, call USER [NUMBER],"
                            + " wait SECONDS, boot, network wifi|mobile on|off, search TEXT, dial NUMBER");
                }
                // Half a second after each command lets posted work and newly started activities
                // settle before the screen is printed.
                settle(0.5);
                running = show();
            }
            // Stops the operator once input ends or the app has ended.
            operator.stop();
        }

        /** This machine's first IPv4 address that is not the loopback, which the phone's Wi-Fi has. */
        private InetAddress ownAddress() throws Exception {
            // Interfaces and addresses are scanned in the order the system lists them; loopback is
            // the fallback when there is no other IPv4 address.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address;
                }
            }
            return InetAddress.getLoopbackAddress();
        }

        /**
         * Advances the paused main looper by 50 ms at a time, then sleeps 50 ms of real time so
         * other threads can run, until the deadline passes. Because this is a do-while, settle(0)
         * still advances the looper once.
         */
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
            // Intents started from the top activity are checked first, then those started from the
            // application context; at most one is opened per call.
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    // The named class is loaded and launched with setup, like the first screen.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(Robolectric.buildActivity(type, next).setup());
                    System.out.println("opened " + type.getSimpleName());
                } catch (ClassNotFoundException e) {
                    System.out.println("cannot open " + next.getComponent());
                }
            }
            // The first screen is never popped. Each finishing screen above it goes through pause,
            // stop and destroy, and the screen underneath is resumed.
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
            }
        }

        /** The dialog that shows, or null. */
        private Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog still returns a dialog after it has been dismissed, so only one that
            // is still showing counts.
            return d != null && d.isShowing() ? d : null;
        }

        /** The action mode that the action bar of the activity shows, or null. */
        private ActionMode actionMode(Activity activity) {
            // The action bar's current mode is read from its mActionMode field by reflection.
            return activity.getActionBar() == null ? null : ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        }

        /**
         * What a tap, or a long press (hold), on TEXT does: an item of the open action mode, then a
         * view of the open dialog, then of the screen, by id or by its text, buttons first. A list
         * row is tapped or long-pressed as a finger would, through its list.
         */
        private Runnable find(String text, boolean hold) {
            final Activity top = screens.peek().get();
            final ActionMode mode = actionMode(top);
            // Action mode items are matched only for taps; a hold skips them.
            for (int i = 0; mode != null && !hold && i < mode.getMenu().size(); i++) {
                final MenuItem item = mode.getMenu().getItem(i);
                if (text.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    return () -> mode.getMenu().performIdentifierAction(item.getItemId(), 0);
                }
            }
            View screen = top.getWindow().getDecorView();
            int id = top.getResources().getIdentifier(text, "id", top.getPackageName());
            // A view id matches directly only while no dialog shows, so a dialog's texts take
            // precedence over screen ids.
            if (dialog() == null && id != 0 && screen.findViewById(id) != null) return press(screen.findViewById(id), hold);
            List<View> roots = new ArrayList<>();
            if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
            roots.add(screen);
            for (View root : roots) {
                // In each root, buttons are searched before other text views, so a button and a
                // label with the same text resolve to the button.
                for (Class<? extends TextView> kind : List.of(Button.class, TextView.class)) {
                    Runnable gesture = target(root, text, kind, hold);
                    if (gesture != null) return gesture;
                }
            }
            return null;
        }

        private Runnable target(View v, String text, Class<? extends TextView> kind, boolean hold) {
            if (v.getVisibility() != View.VISIBLE) return null;
            // List rows are built fresh from the adapter and searched. A match is tapped through
            // performItemClick, so the list's item listener fires with the row's position and id.
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
                final AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; i < list.getCount(); i++) {
                    final View row = list.getAdapter().getView(i, null, list);
                    final int position = i;
                    final long rowId = list.getItemIdAtPosition(i);
                    if (target(row, text, kind, hold) == null) continue;
                    if (!hold) return () -> list.performItemClick(row, position, rowId);
                    // For a hold, a matching row is long-pressed only if the list has a long-click
                    // listener; otherwise the search moves on to the next row.
                    if (list.getOnItemLongClickListener() != null) {
                        return () -> list.getOnItemLongClickListener().onItemLongClick(list, row, position, rowId);
                    }
                }
                // A list's attached children are not searched, so only the rows from its adapter
                // count.
                return null;
            }
            // The whole text must match, ignoring case: "call" matches a button reading Call but
            // not one reading Call log.
            if (kind.isInstance(v) && text.equalsIgnoreCase(((TextView) v).getText().toString())) return press(v, hold);
            for (View child : children(v)) {
                Runnable gesture = target(child, text, kind, hold);
                if (gesture != null) return gesture;
            }
            return null;
        }

        /** A tap or long press on the view, which goes to it or to the nearest parent that takes it. */
        private Runnable press(View v, boolean hold) {
            while (!(hold ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
            // After the walk, v is the nearest view up the tree that takes the gesture, or the
            // outermost view reached if none does.
            return hold ? v::performLongClick : v::performClick;
        }

        /** The first view of the given kind that shows under v, or null. */
        private View first(View v, Class<? extends View> kind) {
            // Hidden views and everything under them are skipped.
            if (v.getVisibility() != View.VISIBLE) return null;
            if (kind.isInstance(v)) return v;
            for (View child : children(v)) {
                View found = first(child, kind);
                if (found != null) return found;
            }
            return null;
        }

        /** The children that show: of a pager, only its current page. */
        private List<View> children(View v) {
            List<View> shown = new ArrayList<>();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                // A ViewPager can keep neighbouring pages attached, so only the child whose layout
                // params position equals the current item counts. That position field is read by
                // reflection.
                if (!(v instanceof ViewPager) || ((ViewPager) v).getCurrentItem()
                        == (int) ReflectionHelpers.getField(child.getLayoutParams(), "position")) shown.add(child);
            }
            return shown;
        }

        /** Prints the screen and the tunnel's calls; prints "app ended" instead when the app has ended. */
        private boolean show() {
            // Runs of identical consecutive calls taken from the tunnel print once, with the
            // length of the run.
            List<String> calls = pjsua2JNI.takeCalls();
            // n counts the current run. For A, A, B, the first A is skipped with n at 2, so the
            // second A prints "(2 times)". n is then reset to 0, and the increment makes it 1 for
            // B, which prints without a count.
            for (int i = 0, n = 1; i < calls.size(); i++, n++) {
                if (i + 1 < calls.size() && calls.get(i).equals(calls.get(i + 1))) continue;
                System.out.println("tunnel: " + calls.get(i) + (n > 1 ? " (" + n + " times)" : ""));
                n = 0;
            }
            // Because follow pops finishing screens while more than one remains, a top screen that
            // is still finishing here is the last one left.
            if (ShadowProcess.wasKilled(Process.myPid()) || screens.peek().get().isFinishing()) {
                System.out.println("app ended");
                return false;
            }
            Activity top = screens.peek().get();
            StringBuilder out = new StringBuilder("== " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
            // Online status and balance are read from the register item's action view only when
            // that item exists and MainActivity's action bar is showing.
            if (top instanceof MainActivity && MainActivity.registerItem != null
                    && top.getActionBar() != null && top.getActionBar().isShowing()) {
                View status = MenuItemCompat.getActionView(MainActivity.registerItem);
                out.append("  [").append(((TextView) status.findViewById(R.id.online_status)).getText())
                        .append(" ").append(((TextView) status.findViewById(R.id.balance)).getText()).append("]");
            }
            System.out.println(out);
            print(top.getWindow().getDecorView(), "  ");
            if (dialog() != null) {
                System.out.println("  dialog:");
                print(dialog().getWindow().getDecorView(), "    ");
            }
            // Only the latest new toast is printed, even if several appeared since the last show.
            if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            return true;
        }

        private void print(View root, String indent) {
            List<String> lines = new ArrayList<>();
            describe(root, lines, false);
            for (String line : lines) System.out.println(indent + line);
        }

        /**
         * Adds a line for each text, field, check box and seek bar that shows under v; every row of
         * a list is one line of what it shows.
         */
        private void describe(View v, List<String> lines, boolean inRow) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; i < list.getCount(); i++) {
                    List<String> row = new ArrayList<>();
                    describe(list.getAdapter().getView(i, null, list), row, true);
                    lines.add("row: " + String.join(" | ", row));
                }
                return;
            }
            // A check box without a label prints as [x] or [ ]; one with text falls through to the
            // TextView branch below.
            if (v instanceof CompoundButton && ((CompoundButton) v).getText().length() == 0) {
                lines.add(((CompoundButton) v).isChecked() ? "[x]" : "[ ]");
            } else if (v instanceof SeekBar) {
                // Inside a list row, a seek bar prints without its prefix.
                lines.add((inRow ? "" : "seek bar: ") + ((SeekBar) v).getProgress() + " of " + ((SeekBar) v).getMax());
            } else if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText)) {
                TextView t = (TextView) v;
                // Password fields print through their transformation, so the text appears masked
                // as it does on screen.
                CharSequence text = t.getTransformationMethod() instanceof PasswordTransformationMethod
                        ? t.getTransformationMethod().getTransformation(t.getText(), t) : t.getText();
                String kind = v instanceof Button ? "button" : v instanceof EditText ? "field" : "text";
                // Only ids from the app's own resources, whose top byte is 0x7f, get a #name;
                // framework ids such as android.R.id.text1, and views without an id, get none.
                String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
                String shown = text.length() > 0 ? text.toString() : "(empty)";
                // Inside a row only the text is added, so a call log row prints as, for example,
                // "row: 100 | Outgoing ..." with its texts joined.
                lines.add(inRow ? shown : kind + id + ": " + shown);
            }
            // Children are visited after the view itself, so a row lists its texts in layout
            // order.
            for (View child : children(v)) describe(child, lines, inRow);
        }
    }
}
