/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): the id of a call that came in. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
