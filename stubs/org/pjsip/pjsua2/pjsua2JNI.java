/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): the native side of SettingsTunnel. The operator's
 * tunnel and the audio device cannot be had here, so each call only keeps the values it is given,
 * by method name, for the app and its tests to read back, and in the order of the calls for the
 * start command to print. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class pjsua2JNI {
    private static final Map<String, Object[]> kept = new ConcurrentHashMap<String, Object[]>();
    private static final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
    private static final List<String> calls = new ArrayList<String>();

    private static void keep(String name, Object... values) {
        kept.put(name, values);
        counts.merge(name, 1, Integer::sum);
        StringBuilder call = new StringBuilder(name.replaceFirst("^SettingsTunnel_", ""));
        for (Object value : values) call.append(' ').append(value);
        synchronized (calls) {
            calls.add(call.toString());
        }
    }

    /** The calls made since the last time this was asked, a line each: the method and its values. */
    public static List<String> takeCalls() {
        synchronized (calls) {
            List<String> taken = new ArrayList<String>(calls);
            calls.clear();
            return taken;
        }
    }

    /** The values of the last call of the named method, or null when it was never called. */
    public static Object[] last(String name) {
        return kept.get(name);
    }

    public static int count(String name) {
        return counts.getOrDefault(name, 0);
    }

    public static void clear() {
        kept.clear();
        counts.clear();
        takeCalls();
    }

    public static long new_SettingsTunnel() {
        keep("new_SettingsTunnel");
        // Always 1 here; a SWIG constructor returns the address of a new native object.
        return 1;
    }

    public static void delete_SettingsTunnel(long cPtr) {
        // Only recorded here; SWIG's delete frees the native object.
        keep("delete_SettingsTunnel", cPtr);
    }

    public static void SettingsTunnel_sendRTPSettings(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, String a11, int a12, String a13, int a14, String a15, int a16, String a17, int a18, int a19, int a20, int a21) {
        keep("SettingsTunnel_sendRTPSettings", a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21);
    }

    public static void SettingsTunnel_sendModesSettings(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, String bss_ip, int bss_port, int diff_ip) {
        keep("SettingsTunnel_sendModesSettings", a1, a2, a3, a4, a5, a6, a7, a8, bss_ip, bss_port, diff_ip);
    }

    public static void SettingsTunnel_setLoudnessValue(double mic, double speaker) {
        keep("SettingsTunnel_setLoudnessValue", mic, speaker);
    }

    public static void SettingsTunnel_setJitterAnalysis(int statistics) {
        keep("SettingsTunnel_setJitterAnalysis", statistics);
    }

    public static double SettingsTunnel_sendUploadBandwidth(double time) {
        keep("SettingsTunnel_sendUploadBandwidth", time);
        return 0;
    }

    public static double SettingsTunnel_sendDownloadBandwidth(double time) {
        keep("SettingsTunnel_sendDownloadBandwidth", time);
        return 0;
    }

    public static void SettingsTunnel_updateMediaSocket(String ip, int ipLen) {
        keep("SettingsTunnel_updateMediaSocket", ip, ipLen);
    }

    public static void SettingsTunnel_createSignalTunnelAgain() {
        keep("SettingsTunnel_createSignalTunnelAgain");
    }

    /** The caller ID last set, which the tunnel signs its calls with. */
    public static String SettingsTunnel_getUserName() {
        Object[] v = kept.get("SettingsTunnel_setCallerId");
        return v == null ? "" : (String) v[0];
    }

    public static void SettingsTunnel_setEncoderPtime(int ptime) {
        keep("SettingsTunnel_setEncoderPtime", ptime);
    }

    public static void SettingsTunnel_set_tunnel_version(int version) {
        keep("SettingsTunnel_set_tunnel_version", version);
    }

    public static void SettingsTunnel_sendGlobalSettings(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {
        keep("SettingsTunnel_sendGlobalSettings", a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    public static void SettingsTunnel_makeBsEnable(int enable) {
        keep("SettingsTunnel_makeBsEnable", enable);
    }

    /** One ringback tone period on the audio device, which is not here: it only counts. */
    public static int SettingsTunnel_playRBT() {
        keep("SettingsTunnel_playRBT");
        return 0;
    }

    public static void SettingsTunnel_exchangeDialerInfo(String imei, String version, String os, String network, int record, int capture) {
        keep("SettingsTunnel_exchangeDialerInfo", imei, version, os, network, record, capture);
    }

    public static void SettingsTunnel_setCallerId(String callerId) {
        keep("SettingsTunnel_setCallerId", callerId);
    }

    public static void SettingsTunnel_setPortsRangeOn(int port1, int port2) {
        keep("SettingsTunnel_setPortsRangeOn", port1, port2);
    }

    public static void SettingsTunnel_setPortsRangeOff(int p1, int p2, int p3, int p4, int p5) {
        keep("SettingsTunnel_setPortsRangeOff", p1, p2, p3, p4, p5);
    }

    public static void SettingsTunnel_setNewSigSettings(int perPortRegCount, int regInterval, int portSelection) {
        keep("SettingsTunnel_setNewSigSettings", perPortRegCount, regInterval, portSelection);
    }

    public static void SettingsTunnel_setDummySettings(int interval, int lengthStart, int lengthEnd) {
        keep("SettingsTunnel_setDummySettings", interval, lengthStart, lengthEnd);
    }
}
