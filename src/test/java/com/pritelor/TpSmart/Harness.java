/*
 * Resets app statics, starts and stops the operator server around each test, writes preferences,
 * launches MainActivity and steps the main looper while real time passes. Tests call start before
 * each case and stop after it. start runs reset first, so statics left by an earlier test cannot
 * carry over. await and idle are how tests wait on work that finishes asynchronously.
 */
package com.pritelor.TpSmart;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pritelor.provisioning.IncomingInformation;
import com.pritelor.provisioning.Transport_Type;

import operator.OperatorServer;

import org.pjsip.pjsua2.pjsua2JNI;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the operator stand-in and the app as the launcher does, and clears the app's statics. */
class Harness {
    static OperatorServer operator;

    static void start() throws Exception {
        reset();
        operator = new OperatorServer("stubs/operator/operator.properties").start();
    }

    static void stop() {
        // destroyOnOpcodeChange runs only once MyApp.isAppInit is set, so a test whose app never
        // initialized skips it.
        if (MyApp.isAppInit) MainActivity.destroyOnOpcodeChange();
        operator.stop();
    }

    /**
     * Fields written through set are reached by reflection whatever their access; the rest are
     * assigned directly. stopCallMaking starts out true, so the call key stays refused unless the
     * app clears it, which callKeyIsRefusedWhileCallsAreBlocked relies on.
     */
    static void reset() throws Exception {
        for (String[] f : new String[][]{{"onceDone", "false"}, {"onceList", "false"}, {"updateDetails", "false"},
                {"showInit", "false"}, {"networkOff", "false"}}) {
            set(Transport_Type.class, f[0], Boolean.valueOf(f[1]));
        }
        set(Transport_Type.class, "once", 1);
        set(Transport_Type.class, "mode", 0);
        set(Transport_Type.class, "countIndex", 0);
        set(Transport_Type.class, "balanceThreadRunning", 0);
        Transport_Type.provInfo = null;
        set(IncomingInformation.class, "stopProcess", false);
        IncomingInformation.balance = null;
        IncomingInformation.isBsEnabled = false;
        MainActivity.app = null;
        MainActivity.currentCall = null;
        MainActivity.stopCallMaking = true;
        MainActivity.stopRegProcess = false;
        MainActivity.lastRegStatus = "";
        set(MainActivity.class, "brandName", "");
        set(MainActivity.class, "rtpIncorrect", false);
        pjsua2JNI.clear();
    }

    /**
     * Writes static fields only, since the target object passed is null.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Takes key, value pairs; an odd count throws at keyValues[i + 1]. commit writes
     * synchronously, so an activity launched next sees the values.
     */
    static void prefs(String... keyValues) {
        android.content.SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (keyValues.length == 0 || !keyValues[0].equals("provisioning_host")) e.putString("provisioning_host", "127.0.0.1");
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
    }

    static ActivityController<MainActivity> launch(String opcode, String username, String password) {
        prefs("pref_key_opcode", opcode, "pref_key_username", username, "pref_key_password", password);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity from creation through to resumed and visible before the
        // controller is returned.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    static void await(String what, double seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // The condition is tested before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(0.05);
        }
    }

    static void idle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // The do-while always runs at least one 50 ms step, so idle(0) still advances. Each step
        // moves the looper clock 50 ms and sleeps 50 ms of real time, so work on other threads can
        // progress.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
