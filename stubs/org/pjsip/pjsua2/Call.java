/*
 * Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a call. makeCall sends an
 * INVITE through the account's proxy, with its credentials when challenged; answer, hangup and the
 * far end's responses, ACK, BYE and CANCEL move it through pjsip's states, each reported to
 * onCallState. No media is carried.
 */
package org.pjsip.pjsua2;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    private static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED",
            "DISCONNCTD"};

    private final Account account;
    private final Endpoint ep;
    private final int id;
    private final boolean incoming;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastCode;
    private String remoteUri = "";
    private Request invite;
    private ServerTransaction serverTx;
    private ClientTransaction clientTx;
    private Dialog dialog;
    private final String tag;
    private boolean challenged;
    private long connectedAt;
    private long endedAt;

    public Call(Account account, int callId) {
        this.account = account;
        this.ep = Endpoint.instance();
        this.tag = ep.newTag();
        Object[] in = ep.incoming.remove(callId);
        incoming = in != null;
        if (incoming) {
            id = callId;
            serverTx = (ServerTransaction) in[0];
            invite = (Request) in[1];
            dialog = serverTx.getDialog();
            remoteUri = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
            ep.calls.put(sipCallId(), this);
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        } else {
            id = ep.nextCallId();
        }
    }

    private String sipCallId() {
        return ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId();
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() {
        TimeVal duration = new TimeVal();
        if (connectedAt > 0) {
            long ms = (endedAt > 0 ? endedAt : System.currentTimeMillis()) - connectedAt;
            duration.setSec((int) (ms / 1000));
            duration.setMsec((int) (ms % 1000));
        }
        return new CallInfo(state, STATE_TEXT[state.ordinal()], pjsip_status_code.swigToEnum(lastCode), remoteUri,
                duration, incoming ? pjsip_role_e.PJSIP_ROLE_UAS : pjsip_role_e.PJSIP_ROLE_UAC);
    }

    /**
     * prm is ignored, so no call settings or extra headers from it reach the INVITE, unlike
     * pjsua2, which applies its call options and the headers in its txOption.
     */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        remoteUri = dstUri;
        invite = ep.request(Request.INVITE, dstUri, account.config.getIdUri(), tag, dstUri, ep.newSipCallId(), 1,
                account.config.getSipConfig().getProxies());
        ep.calls.put(sipCallId(), this);
        sendInvite();
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0);
    }

    private void sendInvite() throws Exception {
        clientTx = ep.provider.getNewClientTransaction(invite);
        clientTx.setApplicationData(this);
        clientTx.sendRequest();
    }

    public void answer(CallOpParam prm) throws Exception {
        int code = prm.getStatusCode().swigValue();
        ep.respond(serverTx, invite, code, tag);
        setState(code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY : code < 300
                ? pjsip_inv_state.PJSIP_INV_STATE_CONNECTING : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
    }

    public void hangup(CallOpParam prm) throws Exception {
        pjsip_inv_state s = state;
        if (s == pjsip_inv_state.PJSIP_INV_STATE_NULL || s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        boolean established = s == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                || s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        int code = prm.getStatusCode() == null ? 0 : prm.getStatusCode().swigValue();
        if (established) {
            Request bye = dialog.createRequest(Request.BYE);
            ClientTransaction ct = ep.provider.getNewClientTransaction(bye);
            dialog.sendRequest(ct);
            code = Response.OK;
        } else if (incoming) {
            code = code >= 300 ? code : Response.DECLINE;
            ep.respond(serverTx, invite, code, tag);
        } else {
            try {
                ep.provider.getNewClientTransaction(clientTx.createCancel()).sendRequest();
            } catch (Exception notYetProceeding) {
                // nothing came back yet: the INVITE transaction ends on its own timer
            }
            code = Response.REQUEST_TERMINATED;
        }
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
    }

    public void delete() {
        try {
            hangup(new CallOpParam());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (invite != null) ep.calls.remove(sipCallId());
    }

    void onResponse(Response response, ClientTransaction ct) throws Exception {
        int code = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        if (ct != clientTx || !method.equals(Request.INVITE) || code == Response.TRYING) return;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            if (code / 100 == 2) {
                Dialog d = ct.getDialog();
                d.sendAck(d.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                d.sendRequest(ep.provider.getNewClientTransaction(d.createRequest(Request.BYE)));
            }
            return;
        }
        if (code < 200) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
        } else if (code < 300) {
            dialog = ct.getDialog();
            dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code);
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code);
        } else if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !challenged) {
            challenged = true;
            Request retry = (Request) invite.clone();
            CSeqHeader cseq = (CSeqHeader) retry.getHeader(CSeqHeader.NAME);
            cseq.setSeqNumber(cseq.getSeqNumber() + 1);
            retry.removeHeader(javax.sip.header.ViaHeader.NAME);
            retry.addHeader(ep.headers.createViaHeader(ep.host, ep.port, "udp", null));
            retry.addHeader(ep.authorize(response, Request.INVITE, ((SipURI) invite.getRequestURI()).toString(),
                    account.config.getSipConfig().getAuthCreds()));
            invite = retry;
            sendInvite();
        } else {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
        }
    }

    void timedOut(ClientTransaction ct) {
        if (ct == clientTx && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TIMEOUT);
        }
    }

    void acked() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, lastCode);
        }
    }

    void remoteEnded(boolean cancelled) throws Exception {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        if (cancelled) ep.respond(serverTx, invite, Response.REQUEST_TERMINATED, tag);
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, cancelled ? Response.REQUEST_TERMINATED : Response.OK);
    }

    private void setState(pjsip_inv_state next, int code) {
        synchronized (this) {
            if (next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && connectedAt == 0) {
                connectedAt = System.currentTimeMillis();
            }
            if (next == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) endedAt = System.currentTimeMillis();
            state = next;
            if (code > 0) lastCode = code;
        }
        onCallState(new OnCallStateParam());
    }

    public void onCallState(OnCallStateParam prm) {
    }

    /**
     * Nothing in this class calls it, as no media is set up, unlike pjsua2, which calls it when a
     * call's media changes state, such as when audio becomes active.
     */
    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
