/*
 * Brings the pjsua2 library up and down and keeps the accounts it created. init must run first: it
 * stores the observer, then creates, initialises and starts the endpoint with one UDP transport.
 * isAppInit is set only when every one of those steps succeeds. addAcc creates an account and
 * lists it, returning null on failure. deinit deletes each listed account before destroying the
 * endpoint.
 */
package com.pritelor.TpSmart;

import android.util.Log;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.util.ArrayList;

/**
 * Owns the pjsua2 endpoint with its UDP SIP transport, created once per process, and its accounts.
 */
public class MyApp {
    public static boolean isAppInit = false;
    public static Endpoint ep;
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    public void init(MyAppObserver obs, String appDir) {
        observer = obs;
        try {
            ep = new Endpoint();
            ep.libCreate();
            ep.libInit(new EpConfig());
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
            ep.libStart();
            isAppInit = true;
        } catch (Exception e) {
            Log.e("ng", "SIP init failed: " + Log.getStackTraceString(e));
        }
    }

    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            Log.e("ng", "Account creation failed: " + Log.getStackTraceString(e));
            // A failed account is never added to accList, so deinit does not delete it.
            return null;
        }
        accList.add(acc);
        return acc;
    }

    public void deinit() {
        for (MyAccount acc : accList) {
            acc.delete();
        }
        accList.clear();
        ep.libDestroy();
        ep.delete();
        ep = null;
        isAppInit = false;
    }
}
