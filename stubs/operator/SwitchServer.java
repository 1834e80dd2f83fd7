/*
 * Stand-in for the operator's SIP switch, which cannot be had here: over JAIN-SIP on 127.0.0.1.
 * REGISTER from a user of the config gets a 401 Digest challenge, then 200 with the right password
 * (the contact is remembered) or 403 with a wrong one; an unknown user gets 404. An INVITE from a
 * registered user rings (180) and is answered (200) a moment later, BYE ends it; an unregistered
 * caller gets 403. call(user, number) places a call from a number to a registered user.
 */
package operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import static org.pjsip.pjsua2.Endpoint.md5;

public class SwitchServer implements SipListener {
    private static final String REALM = "operator";
    private final OperatorServer operator;
    private final String host;
    private final int port;
    private final Timer timer = new Timer(true);
    /** user -> registered contact */
    public final Map<String, String> contacts = new ConcurrentHashMap<String, String>();
    private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
    private final Map<String, TimerTask> ringing = new ConcurrentHashMap<String, TimerTask>();
    /** Dialogs of the calls the switch placed, by Call-ID; the last status code each got. */
    public final Map<String, Integer> placed = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;

    SwitchServer(OperatorServer operator) {
        this.operator = operator;
        this.host = operator.host.getHostAddress();
        this.port = operator.port("sip");
    }

    SwitchServer start() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "switch-" + System.nanoTime());
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
        provider.addSipListener(this);
        stack.start();
        return this;
    }

    void stop() {
        timer.cancel();
        stack.stop();
    }

    private String password(String user) {
        String entry = operator.config.getProperty("user." + user);
        return entry == null ? null : entry.split(" ")[0];
    }

    private Response send(ServerTransaction st, Request request, int code, String tag) throws Exception {
        Response response = messages.createResponse(code, request);
        if (tag != null) ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        if (code / 100 == 2 && request.getMethod().equals(Request.INVITE)) response.addHeader(contact());
        st.sendResponse(response);
        return response;
    }

    private ContactHeader contact() throws Exception {
        SipURI uri = addresses.createSipURI("switch", host);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.ACK)) return;
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(request);
            String user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            if (method.equals(Request.REGISTER)) {
                register(st, request, user);
            } else if (method.equals(Request.INVITE)) {
                if (!contacts.containsKey(user)) {
                    send(st, request, Response.FORBIDDEN, "sw");
                    return;
                }
                final String tag = Long.toHexString(System.nanoTime());
                send(st, request, Response.RINGING, tag);
                final ServerTransaction invite = st;
                TimerTask answer = new TimerTask() {
                    public void run() {
                        try {
                            ringing.remove(callId);
                            send(invite, request, Response.OK, tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                ringing.put(callId, answer);
                timer.schedule(answer, 1000);
            } else if (method.equals(Request.CANCEL)) {
                send(st, request, Response.OK, null);
                TimerTask answer = ringing.remove(callId);
                if (answer != null) answer.cancel();
            } else if (method.equals(Request.BYE)) {
                send(st, request, Response.OK, null);
                if (placed.containsKey(callId)) placed.put(callId, Response.OK);
            } else {
                send(st, request, Response.OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(ServerTransaction st, Request request, String user) throws Exception {
        String password = password(user);
        if (password == null) {
            send(st, request, Response.NOT_FOUND, "sw");
            return;
        }
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        String nonce = nonces.get(user);
        if (auth == null || nonce == null || !nonce.equals(auth.getNonce())) {
            nonce = UUID.randomUUID().toString();
            nonces.put(user, nonce);
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            javax.sip.header.WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
            www.setRealm(REALM);
            www.setNonce(nonce);
            www.setAlgorithm("MD5");
            challenge.addHeader(www);
            st.sendResponse(challenge);
            return;
        }
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":"
                + md5(Request.REGISTER + ":" + auth.getURI()));
        if (!expected.equals(auth.getResponse())) {
            send(st, request, Response.FORBIDDEN, "sw");
            return;
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (request.getExpires() != null && request.getExpires().getExpires() == 0) contacts.remove(user);
        else contacts.put(user, contact.getAddress().getURI().toString());
        Response ok = messages.createResponse(Response.OK, request);
        ok.addHeader(contact);
        st.sendResponse(ok);
    }

    /** Places a call from the given number to a registered user; returns its Call-ID. */
    public String call(String user, String number) throws Exception {
        String contact = contacts.get(user);
        if (contact == null) throw new IllegalStateException(user + " is not registered");
        String callId = UUID.randomUUID() + "@" + host;
        List<ViaHeader> via = new ArrayList<ViaHeader>();
        via.add(headers.createViaHeader(host, port, "udp", null));
        Address from = addresses.createAddress("sip:" + number + "@" + host + ":" + port);
        Request invite = messages.createRequest(addresses.createURI(contact), Request.INVITE,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(from, Long.toHexString(System.nanoTime())),
                headers.createToHeader(addresses.createAddress("sip:" + user + "@" + host), null), via,
                headers.createMaxForwardsHeader(70));
        invite.addHeader(contact());
        ClientTransaction ct = provider.getNewClientTransaction(invite);
        placed.put(callId, 0);
        ct.sendRequest();
        return callId;
    }

    /** Ends a call the switch placed: CANCEL while it rings, BYE once answered. */
    public void hangup(String callId) throws Exception {
        Dialog dialog = dialogs.get(callId);
        if (dialog != null) dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!cseq.getMethod().equals(Request.INVITE) || !placed.containsKey(callId)) return;
        placed.put(callId, response.getStatusCode());
        try {
            if (response.getStatusCode() / 100 == 2) {
                Dialog dialog = event.getClientTransaction().getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                dialogs.put(callId, dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
