package com.pritelor.TpSmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.pritelor.provisioning.ContinuousEncryption;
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

import java.util.Arrays;

/** The packet rules provisioning rests on, and the port choice of registration. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRulesTest {
    private final PacketStructure ps = new PacketStructure();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        MainActivity.conProv = RuntimeEnvironment.getApplication();
        MainActivity.handler_ = new Handler(Looper.getMainLooper());
    }

    @Test
    public void encryptionRoundTripsAndDecryptRejectsABrokenTrailer() {
        byte[] msg = new byte[256];
        ps.prepareMessage(msg, 0x100);
        ps.addAttribute(0x201, "1000".getBytes(), msg);
        byte[] plain = Arrays.copyOf(msg, ps.twoByteToInt(msg, 2));
        int sealed = ContinuousEncryption.encrypt(msg, plain.length);
        byte[] broken = Arrays.copyOf(msg, sealed);
        assertEquals(plain.length, ContinuousEncryption.decrypt(msg, sealed));
        assertArrayEquals(plain, Arrays.copyOf(msg, plain.length));
        broken[sealed - 2] = (byte) sealed; // a key length of 0 once the length XOR is taken off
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
        msg[end - 9 - 2] = 0x7f; // the last value claims 0x7f09 bytes
        int sealed = ContinuousEncryption.encrypt(msg, end);
        IncomingInformation info = new IncomingInformation();
        info.processInformation(Arrays.copyOf(msg, sealed), sealed);
        assertEquals(1, info.k);
        assertEquals("127.0.0.1", pjsua2JNI.last("SettingsTunnel_sendModesSettings")[8]);
        assertEquals(5070, pjsua2JNI.last("SettingsTunnel_sendModesSettings")[9]);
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
        info.bs_sig_port_end[0] = 5000;
        info.ctr = 1;
        Transport_Type.provInfo = info;
        IncomingInformation.isBsEnabled = true;
        MainActivity.accCfg = new AccountConfig();
        MainActivity.account = new MyAccount(MainActivity.accCfg);
        for (int i = 0; i < 20; i++) {
            MainActivity.getRegistered();
            int port = Integer.parseInt(MainActivity.port);
            assertTrue(port >= 5000 && port <= 6000);
        }
        assertEquals("sip:127.0.0.1:" + MainActivity.port, MainActivity.accCfg.getRegConfig().getRegistrarUri());
    }
}
