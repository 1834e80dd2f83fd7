/*
 * Robolectric tests of system events: the boot receiver, a Wi-Fi broadcast and startup with no
 * network. They use the Robolectric application context directly. Only the last two use Harness,
 * and they call reset rather than start and stop. Results are read from the started activities,
 * from pjsua2JNI's recorded calls and from the latest alert dialog.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new StartAppAtBootReceiver().onReceive(context, boot);
        // Without the autostart preference, the boot broadcast must start nothing.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_autostart", true).commit();
        new StartAppAtBootReceiver().onReceive(context, boot);
        // getNextStartedActivity consumes the intent, so this sees only the start caused by the
        // second broadcast.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void wifiComingBackRebindsTheMediaSocket() throws Exception {
        Harness.reset();
        // An empty opcode and empty credentials are enough here, because only the network receiver
        // is under test.
        Harness.launch("", "", "");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        Shadows.shadowOf(info).setInetAddress(java.net.InetAddress.getByName("10.1.2.3"));
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        // DISCONNECTED is sent before CONNECTED so that Wi-Fi is seen to come back, not merely to
        // be present.
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[]{
                NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED}) {
            NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                    state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // The type name is set by reflection so that the info reports WIFI by name.
            ReflectionHelpers.setField(network, "mTypeName", "WIFI");
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
            // Lets the receiver handle each broadcast before the next one is sent.
            Harness.idle(0.1);
        }
        assertEquals("10.1.2.3", pjsua2JNI.last("SettingsTunnel_updateMediaSocket")[0]);
    }

    @Test
    public void noNetworkAtStartShowsAnAlert() throws Exception {
        Harness.reset();
        // A null active network makes the device look offline at launch.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Harness.launch("", "", "");
        assertTrue(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("No network connection"));
    }
}
