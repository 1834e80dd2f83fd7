package com.pritelor.TpSmart;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the SIP events of MyApp's accounts, calls and buddies on the SIP worker thread.
 */
public interface MyAppObserver {
    /**
     * code and reason are the registration result; expiration is the expiry reported with it.
     */
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    void notifyBuddyState(MyBuddy buddy);
}
