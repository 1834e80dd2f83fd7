/*
 * Exercises provisioning pieces directly, without the operator server. It covers packets built
 * with PacketStructure and sealed with ContinuousEncryption, how IncomingInformation parses them
 * and cycles its settings sets, whether Information repeats its requests, FileManager round trips,
 * and the port MainActivity.getRegistered picks. Harness.reset clears statics before each test,
 * and pjsua2JNI.last shows what parsing passed to SettingsTunnel_sendModesSettings.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritelor.provisioning.ContinuousEncryption;
import com.pritelor.provisioning.FileManager;
import com.pritelor.provisioning.IncomingInformation;
import com.pritelor.provisioning.Information;
import com.pritelor.provisioning.PacketStructure;
import com.pritelor.provisioning.Transport_Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/** The packet rules provisioning rests on, and the port choice of registration. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRulesTest {
    private final PacketStructure ps = new PacketStructure();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Gives MainActivity's static context and handler the application and a main-looper
        // Handler before any provisioning object is made.
        MainActivity.conProv = RuntimeEnvironment.getApplication();
        MainActivity.handler_ = new Handler(Looper.getMainLooper());
    }

    @Test
    public void encryptionRoundTripsAndDecryptRejectsABrokenTrailer() {
        byte[] msg = new byte[256];
        ps.prepareMessage(msg, 0x100);
        ps.addAttribute(0x201, "1000".getBytes(), msg);
        // The packet length is read back from the two bytes at offset 2, so plain holds exactly
        // the built packet.
        byte[] plain = Arrays.copyOf(msg, ps.twoByteToInt(msg, 2));
        int sealed = ContinuousEncryption.encrypt(msg, plain.length);
        // Copied before decrypt because decrypt rewrites msg in place; the next check finds the
        // plain bytes in msg again.
        byte[] broken = Arrays.copyOf(msg, sealed);
        assertEquals(plain.length, ContinuousEncryption.decrypt(msg, sealed));
        assertArrayEquals(plain, Arrays.copyOf(msg, plain.length));
        broken[sealed - 2] = (byte) sealed; // a key length of 0 once the length XOR is taken off
        // decrypt reports the rejected trailer with -1 instead of a length.
        assertEquals(-1, ContinuousEncryption.decrypt(broken, sealed));
    }

    @Test
    public void anAttributeRunningPastThePacketEndsParsingAfterTheCompleteSets() {
        byte[] msg = new byte[512];
        ps.prepareMessage(msg, 512);
        ps.addAttribute(25, "127.0.0.1".getBytes(), msg);
        ps.addAttribute(22, 1, msg);
        ps.addAttribute(27, 5070, msg);
        ps.addAttribute(21, 1, msg);
        int end = ps.addAttribute(25, "127.0.0.9".getBytes(), msg);
        // end - 9 is where the 9-byte value starts, so end - 11 is the high byte of its two-byte
        // length.
        msg[end - 9 - 2] = 0x7f; // the last value claims 0x7f09 bytes
        int sealed = ContinuousEncryption.encrypt(msg, end);
        IncomingInformation info = new IncomingInformation();
        info.processInformation(Arrays.copyOf(msg, sealed), sealed);
        // Only one set is expected to come through, and the values sent on are that set's, not the
        // broken attribute's.
        assertEquals(1, info.k);
        assertEquals("127.0.0.1", pjsua2JNI.last("SettingsTunnel_sendModesSettings")[8]);
        assertEquals(5070, pjsua2JNI.last("SettingsTunnel_sendModesSettings")[9]);
    }

    @Test
    public void signallingSetsWrapWhenNoSetWasClosed() {
        IncomingInformation info = new IncomingInformation();
        // Twelve calls with no set closed must bring ctr back round to 1.
        for (int i = 0; i < 12; i++) info.setSettingsAgain(info);
        assertEquals(1, info.ctr);
    }

    @Test
    public void oneInformationBuildsTheSameRequestsAgain() {
        Harness.prefs("pref_key_opcode", "1000", "pref_key_username", "alice");
        Information information = new Information(RuntimeEnvironment.getApplication());
        byte[] first = information.createInformation();
        byte[] second = information.createInformation();
        // decrypt works in place and returns the plain length, so both requests are compared only
        // up to it.
        int length = ContinuousEncryption.decrypt(first, first.length);
        assertEquals(length, ContinuousEncryption.decrypt(second, second.length));
        assertArrayEquals(Arrays.copyOf(first, length), Arrays.copyOf(second, length));
        // The no-argument constructor serves the balance request. Two sendBalanceRequest calls
        // before createBalanceInfo must still yield a request that decrypts to a positive length.
        Information balance = new Information();
        balance.sendBalanceRequest();
        balance.sendBalanceRequest();
        byte[] request = balance.createBalanceInfo();
        assertTrue(ContinuousEncryption.decrypt(request, request.length) > 0);
    }

    @Test
    public void theSavedProvisioningListReadsBackWhole() throws Exception {
        // FileManager's Context constructor is not public, so it is opened by reflection.
        Constructor<FileManager> open = FileManager.class.getDeclaredConstructor(Context.class);
        open.setAccessible(true);
        FileManager files = open.newInstance(RuntimeEnvironment.getApplication());
        StringBuilder longList = new StringBuilder();
        for (int i = 0; i < 300; i++) longList.append("127.0.0.1:").append(5000 + i).append(":2:1;");
        // The short list is stored first, then the long one, and each must read back exactly as
        // stored.
        for (String list : new String[]{"127.0.0.1:5070:2:1;", longList.toString()}) {
            files.storeData(list);
            assertEquals(list, files.getFileData());
        }
    }

    @Test
    public void aReversedPortRangeStillPicksAPortInside() {
        new Information(RuntimeEnvironment.getApplication());
        Harness.prefs("pref_key_username", "alice", "pref_key_password", "secret");
        MainActivity.sharedpreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        IncomingInformation info = new IncomingInformation();
        info.bss_ip[0] = "127.0.0.1";
        info.bs_sig_range[0] = 1;
        info.bs_sig_port_start[0] = 6000;
        // The start of 6000 lies above the end of 5000, which makes the range reversed.
        info.bs_sig_port_end[0] = 5000;
        info.ctr = 1;
        Transport_Type.provInfo = info;
        IncomingInformation.isBsEnabled = true;
        MainActivity.accCfg = new AccountConfig();
        MainActivity.account = new MyAccount(MainActivity.accCfg);
        // Twenty calls are checked, so a single lucky pick cannot pass. Every port must lie in
        // 5000 to 6000 inclusive, whichever bound is larger.
        for (int i = 0; i < 20; i++) {
            MainActivity.getRegistered();
            int port = Integer.parseInt(MainActivity.port);
            assertTrue(port >= 5000 && port <= 6000);
        }
        // The registrar URI must be built from bss_ip[0] and the last port picked.
        assertEquals("sip:127.0.0.1:" + MainActivity.port, MainActivity.accCfg.getRegConfig().getRegistrarUri());
    }
}
