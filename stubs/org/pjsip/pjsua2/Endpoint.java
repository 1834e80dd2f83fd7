/*
 * Stand-in for pjsua2 (pjsip's Java binding, served by no registry): the endpoint. SIP signalling
 * goes through JAIN-SIP, using only the javax.sip API, over one UDP listening point on the
 * loopback address. Transactions time out after 64 * T1 as in pjsip; T1 is 500 ms unless the
 * system property pjsua2.t1 (milliseconds) says otherwise. The audio device and media are not here.
 */
package org.pjsip.pjsua2;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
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
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint implements SipListener {
    private static Endpoint instance;
    private static final AtomicInteger stacks = new AtomicInteger();

    final String host = InetAddress.getLoopbackAddress().getHostAddress();
    final Timer timer = new Timer(true);
    final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    final Map<Integer, Object[]> incoming = new ConcurrentHashMap<Integer, Object[]>();
    private final AtomicInteger callIds = new AtomicInteger();
    SipStack stack;
    SipProvider provider;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    int port;

    public static Endpoint instance() {
        return instance;
    }

    static long timeoutMs() {
        return 64 * Long.getLong("pjsua2.t1", 500);
    }

    /**
     * Only records this object for instance(), whereas pjsua2's libCreate also creates the native
     * pjsua library.
     */
    public void libCreate() {
        instance = this;
    }

    /**
     * The EpConfig is never read, unlike pjsua2, which applies its user agent, log and media
     * settings.
     */
    public void libInit(EpConfig cfg) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + stacks.incrementAndGet() + "-" + System.nanoTime());
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
    }

    /**
     * The transport type is ignored and SIP always runs over UDP on the loopback address, whereas
     * pjsua2 binds the type and address asked for.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        port = cfg.getPort();
        if (port == 0) {
            DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(host));
            port = probe.getLocalPort();
            probe.close();
        }
        ListeningPoint point = stack.createListeningPoint(host, port, "udp");
        provider = stack.createSipProvider(point);
        provider.addSipListener(this);
        return 0;
    }

    public void libStart() throws Exception {
        stack.start();
    }

    public void libDestroy() {
        timer.cancel();
        stack.stop();
        if (instance == this) instance = null;
    }

    /**
     * An empty body here, while in pjsua2 delete frees the native endpoint object.
     */
    public void delete() {
    }

    int nextCallId() {
        return callIds.getAndIncrement();
    }

    String newTag() {
        return Long.toHexString(System.nanoTime());
    }

    Request request(String method, String requestUri, String fromUri, String fromTag, String toUri, String callId,
                    long cseq, List<String> proxies) throws Exception {
        List<ViaHeader> via = new ArrayList<ViaHeader>();
        via.add(headers.createViaHeader(host, port, "udp", null));
        Address from = addresses.createAddress(fromUri);
        Request request = messages.createRequest(addresses.createURI(requestUri), method,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(from, fromTag), headers.createToHeader(addresses.createAddress(toUri), null),
                via, headers.createMaxForwardsHeader(70));
        request.addHeader(contact(((SipURI) from.getURI()).getUser()));
        if (!proxies.isEmpty()) {
            Address route = addresses.createAddress(proxies.get(0));
            ((SipURI) route.getURI()).setLrParam();
            request.addHeader(headers.createRouteHeader(route));
        }
        return request;
    }

    String newSipCallId() {
        return UUID.randomUUID() + "@" + host;
    }

    javax.sip.header.ContactHeader contact(String user) throws Exception {
        SipURI uri = addresses.createSipURI(user, host);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    /** Answers a 401 or 407 challenge with an MD5 digest of the matching credential. */
    AuthorizationHeader authorize(Response challenge, String method, String uri, AuthCredInfoVector creds) throws Exception {
        boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader c = (WWWAuthenticateHeader) challenge.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        AuthCredInfo cred = null;
        for (AuthCredInfo a : creds) {
            if (a.getRealm().equals("*") || a.getRealm().equals(c.getRealm())) {
                cred = a;
                break;
            }
        }
        if (cred == null || c == null) return null;
        String ha1 = md5(cred.getUsername() + ":" + c.getRealm() + ":" + cred.getData());
        String ha2 = md5(method + ":" + uri);
        AuthorizationHeader auth = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        auth.setUsername(cred.getUsername());
        auth.setRealm(c.getRealm());
        auth.setNonce(c.getNonce());
        auth.setURI(addresses.createURI(uri));
        // The digest ignores any qop in the challenge and sends no cnonce or nonce count, whereas
        // pjsip answers qop=auth challenges with both.
        auth.setResponse(md5(ha1 + ":" + c.getNonce() + ":" + ha2));
        auth.setAlgorithm("MD5");
        if (c.getOpaque() != null) auth.setOpaque(c.getOpaque());
        return auth;
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    Response respond(ServerTransaction st, Request request, int code, String toTag) throws Exception {
        Response response = messages.createResponse(code, request);
        if (toTag != null && code != 100) ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(toTag);
        if (request.getMethod().equals(Request.INVITE) && code / 100 == 2) {
            response.addHeader(contact("pjsua"));
        }
        st.sendResponse(response);
        return response;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null && !method.equals(Request.ACK)) st = provider.getNewServerTransaction(request);
            Call call = calls.get(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
            if (method.equals(Request.INVITE)) {
                if (call != null || accounts.isEmpty()) {
                    respond(st, request, call != null ? 488 : 404, newTag());
                    return;
                }
                String user = ((SipURI) request.getRequestURI()).getUser();
                Account account = accounts.get(0);
                for (Account a : accounts) {
                    if (user != null && user.equals(a.user())) account = a;
                }
                respond(st, request, Response.TRYING, null);
                int id = nextCallId();
                incoming.put(id, new Object[]{st, request});
                account.onIncomingCall(new OnIncomingCallParam(id));
            } else if (method.equals(Request.ACK)) {
                if (call != null) call.acked();
            } else if (method.equals(Request.BYE) || method.equals(Request.CANCEL)) {
                respond(st, request, Response.OK, null);
                if (call != null) call.remoteEnded(method.equals(Request.CANCEL));
            } else {
                respond(st, request, method.equals(Request.OPTIONS) ? Response.OK : Response.METHOD_NOT_ALLOWED, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        if (ct == null) return;
        Object owner = ct.getApplicationData();
        try {
            if (owner instanceof Account) ((Account) owner).onResponse(event.getResponse(), ct);
            else if (owner instanceof Call) ((Call) owner).onResponse(event.getResponse(), ct);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        if (ct != null && ct.getApplicationData() instanceof Account) ((Account) ct.getApplicationData()).timedOut(ct);
        if (ct != null && ct.getApplicationData() instanceof Call) ((Call) ct.getApplicationData()).timedOut(ct);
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
