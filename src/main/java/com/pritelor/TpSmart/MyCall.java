package com.pritelor.TpSmart;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * A call of MyAccount; each state change goes to the observer.
 */
public class MyCall extends Call {
    public MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The state parameter is not passed on; the observer only receives the call.
        MyApp.observer.notifyCallState(this);
    }
}
