/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a snapshot of a call. */
package org.pjsip.pjsua2;

/**
 * Holds only six of the values pjsua2's CallInfo reports, with no public constructor or setters,
 * so the id, account, local URI and total duration are not here.
 */
public class CallInfo {
    final pjsip_inv_state state;
    final String stateText;
    final pjsip_status_code lastStatusCode;
    final String remoteUri;
    final TimeVal connectDuration;
    final pjsip_role_e role;

    CallInfo(pjsip_inv_state state, String stateText, pjsip_status_code lastStatusCode, String remoteUri,
             TimeVal connectDuration, pjsip_role_e role) {
        this.state = state;
        this.stateText = stateText;
        this.lastStatusCode = lastStatusCode;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
        this.role = role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public pjsip_role_e getRole() {
        return role;
    }
}
