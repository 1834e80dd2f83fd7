/*
 * Robolectric tests that drive provisioning end to end through Harness. Each test either launches
 * MainActivity with an opcode and credentials or calls the transport directly, then polls with
 * Harness.await until the expected state appears. It then checks the window title, the latest
 * alert dialog, static flags on MainActivity and MyApp, the provisioned values in
 * Transport_Type.provInfo, and the arguments recorded for pjsua2JNI calls. setUp and tearDown wrap
 * every test in Harness.start and Harness.stop.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritelor.provisioning.Information;
import com.pritelor.provisioning.Transport_Type;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog gives null until some dialog has been shown, and that null is
        // passed through, so await can poll this until a dialog appears.
        return d == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    /** Provisions with the opcode and returns the message of the dialog that answer brings. */
    private static String dialogFor(String opcode) throws Exception {
        // The credentials are fixed here, so these tests vary only the opcode.
        Harness.launch(opcode, "alice", "secret");
        Harness.await("dialog", 10, () -> dialogText() != null);
        return dialogText();
    }

    @Test
    public void validOpcodeOverUdpProvisionsTheTunnelAndShowsTheBalance() throws Exception {
        // launch returns a handle whose get() yields the started MainActivity, which the later
        // title and view checks need.
        final MainActivity activity = Harness.launch("1000", "alice", "secret").get();
        Harness.await("brand title", 10, () -> "Sample Voice".contentEquals(activity.getTitle()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        // last returns the argument array of the most recent recorded call under that name.
        Object[] modes = pjsua2JNI.last("SettingsTunnel_sendModesSettings");
        assertEquals("127.0.0.1", modes[8]);
        assertEquals(5070, modes[9]);
        // Successful provisioning must leave appfile.txt in the files directory, the same file the
        // list tests below write by hand.
        assertTrue(new File(activity.getFilesDir(), "appfile.txt").exists());
        // The balance is read from the action view of the register menu item, polled for up to 15
        // until it reads $12.50.
        Harness.await("balance", 15, () -> "$12.50".contentEquals(((TextView) android.support.v4.view.MenuItemCompat
                .getActionView(MainActivity.registerItem).findViewById(R.id.balance)).getText()));
    }

    @Test
    public void unknownOpcodeShowsTheInvalidOpcodeDialog() throws Exception {
        // startsWith is used, so the dialog may carry more text after this heading.
        assertTrue(dialogFor("4040").startsWith("Invalid Opcode!"));
        assertTrue(MainActivity.stopRegProcess);
    }

    @Test
    public void expiredBrandShowsTheMainScreenWithoutRegistering() throws Exception {
        final MainActivity activity = Harness.launch("3000", "alice", "secret").get();
        Harness.await("brand title", 10, () -> "Expired Voice".contentEquals(activity.getTitle()));
        // The assertion is about something not happening, which await cannot wait for, so pending
        // work is run first.
        Harness.idle(1);
        assertFalse(MyApp.isAppInit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void provisioningListReachesTcpTlsAndHttp() throws Exception {
        for (String[] entry : new String[][]{{"52973", "2"}, {"8443", "3"}, {"8081", "4"}}) {
            // Each transport gets a fresh harness, so no state from the previous entry carries
            // over.
            Harness.reset();
            File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "appfile.txt");
            FileOutputStream out = new FileOutputStream(list);
            out.write(("127.0.0.1:" + entry[0] + ":" + entry[1] + ":1;").getBytes());
            out.close();
            Harness.prefs("provisioning_host", "127.0.0.2");
            final MainActivity activity = Harness.launch("2000", "", "").get();
            Harness.await("title over " + entry[1], 10, () -> "Plain Switch".contentEquals(activity.getTitle()));
            assertEquals("127.0.0.1", Transport_Type.provInfo.bss_ip[0]);
            assertEquals(5070, Transport_Type.provInfo.switch_port);
            // The app is torn down only if it got initialised, so the next loop iteration can
            // launch again.
            if (MyApp.isAppInit) MainActivity.destroyOnOpcodeChange();
        }
    }

    @Test
    public void aShortTcpReplyMovesToTheNextSavedEntryAndAnEntryOutOfOrderIsSkipped() throws Exception {
        // Port 0 lets the system choose a free loopback port, and the backlog is 1 because a
        // single connection is served.
        ServerSocket shortReply = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = shortReply.accept()) {
                s.getInputStream().read(new byte[1024]);
                // Under the two-byte big-endian length framing, 0,100 announces 100 bytes but only
                // 2 follow, so the reply is short.
                s.getOutputStream().write(new byte[]{0, 100, 1, 2});
            } catch (IOException ignored) {
            }
        }).start();
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appfile.txt"));
        // The first entry targets the short-reply socket. The other two share port 52973 and
        // differ only in the last field, 2 and then 1.
        out.write(("127.0.0.1:" + shortReply.getLocalPort() + ":2:2;127.0.0.1:52973:2:2;127.0.0.1:52973:2:1;").getBytes());
        out.close();
        Harness.prefs("pref_key_opcode", "1000");
        // No activity is launched in this test, so the static context and a main-looper handler
        // are assigned directly before the transport is used.
        MainActivity.conProv = RuntimeEnvironment.getApplication();
        MainActivity.handler_ = new Handler(Looper.getMainLooper());
        byte[] request = new Information(RuntimeEnvironment.getApplication()).createInformation();
        // sendInformation runs off the main thread so that the join below can bound it.
        Thread send = new Thread(() -> new Transport_Type().sendInformation(request));
        send.start();
        send.join(5000);
        // The thread must have ended within the 5000 ms join, so the short reply must not hang the
        // send.
        assertFalse(send.isAlive());
        // Provisioning must still complete through a later saved entry, which is seen once
        // provInfo.k is positive.
        Harness.await("provisioning", 10, () -> Transport_Type.provInfo != null && Transport_Type.provInfo.k > 0);
        assertEquals("127.0.0.1", Transport_Type.provInfo.bss_ip[0]);
        shortReply.close();
    }

    @Test
    public void outOfRangePortShowsIncorrectSettings() throws Exception {
        assertTrue(dialogFor("1002").startsWith("Incorrect Settings"));
        // With the invalid port setting, the app must not get initialised.
        assertFalse(MyApp.isAppInit);
    }

    @Test
    public void unknownCallModeShowsIncorrectCallSettings() throws Exception {
        assertTrue(dialogFor("1003").startsWith("Incorrect call settings"));
        // The bad call mode must block call making.
        assertTrue(MainActivity.stopCallMaking);
    }

    @Test
    public void savedSignallingSetIsTriedFirst() throws Exception {
        // Harness.prefs takes key/value pairs, here the saved address and encryption key.
        Harness.prefs(MainActivity.BSS_IP, "127.0.0.1", MainActivity.enc_key, "key5070");
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // All five saved signalling ports get the same value, 5070, so the port seen later can
        // only come from this saved set.
        for (String key : new String[]{MainActivity.bs_sig_port_start, MainActivity.bs_sig_port_end,
                MainActivity.bs_sig_port3, MainActivity.bs_sig_port4, MainActivity.bs_sig_port5}) {
            e.putInt(key, 5070);
        }
        // commit writes the values synchronously, before the launch reads them.
        e.putInt(MainActivity.enc_type, 1).putInt(MainActivity.bs_sig_app_mode, 1).putInt(MainActivity.signallingChildCount, 1)
                .putInt(MainActivity.signallingPacketsPerChild, 1).putInt(MainActivity.signallingMode, 1)
                .putInt(MainActivity.tp_mode, 1).commit();
        Harness.launch("1001", "", "");
        Harness.await("provisioning", 10, () -> Transport_Type.provInfo != null && Transport_Type.provInfo.ctr > 0);
        // With the saved set present, ctr is expected to be exactly 2.
        assertEquals(2, Transport_Type.provInfo.ctr);
        // The tunnel mode settings must carry the saved port 5070 at position 9.
        assertEquals(5070, pjsua2JNI.last("SettingsTunnel_sendModesSettings")[9]);
    }
}
