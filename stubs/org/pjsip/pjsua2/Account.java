/*
 * Stand-in for pjsua2 (pjsip's Java binding, served by no registry): an account. create and modify
 * send a REGISTER to the configured registrar through the first proxy, answer a 401 or 407 with
 * the configured Digest credentials and report the outcome to onRegState as pjsip does: the status
 * code and reason phrase, or 408 "Request Timeout" when no final answer comes.
 */
package org.pjsip.pjsua2;

import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.address.SipURI;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Account {
    static final int EXPIRES = 300;

    Endpoint ep;
    AccountConfig config;
    private final String tag = Long.toHexString(System.nanoTime());
    private String sipCallId;
    private long cseq;
    private ClientTransaction pending;
    private boolean challenged;
    private TimerTask timeout;

    public void create(AccountConfig cfg) throws Exception {
        ep = Endpoint.instance();
        sipCallId = ep.newSipCallId();
        ep.accounts.add(this);
        modify(cfg);
    }

    public void modify(AccountConfig cfg) throws Exception {
        config = cfg;
        if (cfg.getRegConfig().getRegistrarUri().isEmpty()) return;
        synchronized (this) {
            challenged = false;
            send(null);
        }
    }

    /**
     * Only takes the account off the endpoint's list and sends nothing, unlike pjsua2, where
     * deleting a registered account first unregisters it with a REGISTER whose Expires is 0.
     */
    public void delete() {
        if (ep != null) ep.accounts.remove(this);
    }

    String user() {
        try {
            return ((SipURI) ep.addresses.createURI(config.getIdUri())).getUser();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each REGISTER asks for EXPIRES seconds, but no refresh is scheduled once it succeeds, unlike
     * pjsua2, which re-registers on its own before the registration runs out.
     */
    private void send(Response challenge) throws Exception {
        String registrar = config.getRegConfig().getRegistrarUri();
        Request request = ep.request(Request.REGISTER, registrar, config.getIdUri(), tag, config.getIdUri(), sipCallId,
                ++cseq, config.getSipConfig().getProxies());
        request.addHeader(ep.headers.createExpiresHeader(EXPIRES));
        if (challenge != null) request.addHeader(ep.authorize(challenge, Request.REGISTER, registrar,
                config.getSipConfig().getAuthCreds()));
        final ClientTransaction ct = ep.provider.getNewClientTransaction(request);
        ct.setApplicationData(this);
        pending = ct;
        if (timeout != null) timeout.cancel();
        timeout = new TimerTask() {
            @Override
            public void run() {
                timedOut(ct);
            }
        };
        ep.timer.schedule(timeout, Endpoint.timeoutMs());
        ct.sendRequest();
    }

    void timedOut(ClientTransaction ct) {
        synchronized (this) {
            if (pending != ct) return;
            pending = null;
        }
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT, "Request Timeout", EXPIRES));
    }

    void onResponse(Response response, ClientTransaction ct) throws Exception {
        int code = response.getStatusCode();
        synchronized (this) {
            if (pending != ct || code < 200) return;
            boolean challenge = code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED;
            if (challenge && !challenged && !config.getSipConfig().getAuthCreds().isEmpty()) {
                challenged = true;
                send(response);
                return;
            }
            pending = null;
            timeout.cancel();
        }
        onRegState(new OnRegStateParam(pjsip_status_code.swigToEnum(code), response.getReasonPhrase(), EXPIRES));
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
