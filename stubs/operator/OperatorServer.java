/*
 * Stand-in for the operator's provisioning and balance servers, which cannot be had here: one small
 * program on 127.0.0.1 that listens on UDP, TCP, TLS and HTTP, decrypts each request with the
 * app's own PacketStructure and ContinuousEncryption and answers from its config file
 * (operator.properties). It also runs the SIP switch stand-in (SwitchServer). It runs inside the
 * Robolectric host, started by the start command and by the tests.
 */
package operator;

import com.pritelor.provisioning.ContinuousEncryption;
import com.pritelor.provisioning.PacketStructure;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OperatorServer {
    final Properties config = new Properties();
    final InetAddress host = InetAddress.getLoopbackAddress();
    private final List<AutoCloseable> open = new ArrayList<AutoCloseable>();
    private HttpServer http;
    public SwitchServer sip;

    public OperatorServer(String configFile) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
            config.load(in);
        }
    }

    int port(String name) {
        return Integer.parseInt(config.getProperty("port." + name));
    }

    public OperatorServer start() throws Exception {
        final DatagramSocket udp = new DatagramSocket(port("udp"), host);
        open.add(udp);
        daemon(new Runnable() {
            public void run() {
                byte[] buffer = new byte[2048];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        udp.receive(p);
                        byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
                        if (reply != null) udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    } catch (Exception e) {
                        if (!udp.isClosed()) e.printStackTrace();
                    }
                }
            }
        });
        stream(new ServerSocket(port("tcp"), 50, host));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = config.getProperty("tls.password").toCharArray();
        try (FileInputStream in = new FileInputStream(config.getProperty("tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        stream(tls.getServerSocketFactory().createServerSocket(port("tls"), 50, host));
        http = HttpServer.create(new InetSocketAddress(host, port("http")), 0);
        http.createContext("/", exchange -> {
            byte[] reply = answer(readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, reply == null ? -1 : reply.length);
            if (reply != null) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        sip = new SwitchServer(this).start();
        return this;
    }

    public void stop() {
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        if (http != null) http.stop(0);
        if (sip != null) sip.stop();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "operator");
        t.setDaemon(true);
        t.start();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** TCP and TLS: each message carries a two-byte big-endian length first. */
    private void stream(final ServerSocket server) {
        open.add(server);
        daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] request = new byte[in.readUnsignedShort()];
                        in.readFully(request);
                        byte[] reply = answer(request);
                        if (reply == null) continue;
                        OutputStream out = s.getOutputStream();
                        out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
                        out.write(reply);
                        out.flush();
                    } catch (Exception e) {
                        if (!server.isClosed()) e.printStackTrace();
                    }
                }
            }
        });
    }

    /** Decrypts a request and builds the encrypted answer. */
    byte[] answer(byte[] request) {
        PacketStructure ps = new PacketStructure();
        byte[] data = Arrays.copyOf(request, request.length + 4);
        int length = ContinuousEncryption.decrypt(data, request.length);
        byte[] reply = new byte[4096];
        if (length < 4) {
            ps.prepareMessage(reply, 1024);
            ps.addAttribute(1283, 1, reply);
            return seal(reply);
        }
        String opcode = null, pin = null;
        int end = Math.min(length, ps.twoByteToInt(data, 2));
        for (int i = 4; i + 4 <= end; ) {
            int type = ps.twoByteToInt(data, i), len = ps.twoByteToInt(data, i + 2);
            String value = new String(data, i + 4, Math.min(len, end - i - 4), StandardCharsets.UTF_8);
            if (type == 0x201) opcode = value;
            if (type == 0x222) pin = value;
            i += 4 + len;
        }
        int requestType = ps.twoByteToInt(data, 0);
        if (requestType == 0x200) {
            ps.prepareMessage(reply, 3);
            String user = pin == null ? null : config.getProperty("user." + pin);
            if (user != null && opcode != null && config.getProperty("opcode." + opcode) != null) {
                ps.addAttribute(5, user.split(" ")[1].getBytes(StandardCharsets.UTF_8), reply);
            }
            return seal(reply);
        }
        String kind = opcode == null ? null : config.getProperty("opcode." + opcode);
        if (requestType != 0x100 || kind == null) {
            ps.prepareMessage(reply, 1024);
            ps.addAttribute(requestType != 0x100 ? 1283 : 1280, 1, reply);
            return seal(reply);
        }
        String key = "opcode." + opcode;
        ps.prepareMessage(reply, Integer.parseInt(kind));
        String[] sets = config.getProperty(key + ".sets", "").split(",");
        if (kind.equals("512")) {
            for (String set : sets) {
                int port = Integer.parseInt(set.substring(set.lastIndexOf(':') + 1));
                ps.addAttribute(22, 1, reply);
                ps.addAttribute(23, 1, reply);
                ps.addAttribute(25, set.substring(0, set.lastIndexOf(':')).getBytes(StandardCharsets.UTF_8), reply);
                ps.addAttribute(26, 0, reply);
                for (int type = 27; type <= 31; type++) ps.addAttribute(type, port, reply);
                ps.addAttribute(32, 1, reply);
                ps.addAttribute(33, 1, reply);
                ps.addAttribute(34, 1, reply);
                ps.addAttribute(35, 1, reply);
                ps.addAttribute(36, ("key" + port).getBytes(StandardCharsets.UTF_8), reply);
                ps.addAttribute(21, 1, reply);
            }
            ps.addAttribute(52, Integer.parseInt(config.getProperty(key + ".callmode", "12")), reply);
            ps.addAttribute(53, 12, reply);
        } else if (kind.equals("513")) {
            String set = sets[0];
            ps.addAttribute(1, set.substring(0, set.lastIndexOf(':')).getBytes(StandardCharsets.UTF_8), reply);
            ps.addAttribute(2, Integer.parseInt(set.substring(set.lastIndexOf(':') + 1)), reply);
        }
        if (!kind.equals("515")) {
            ps.addAttribute(3, host.getHostAddress().getBytes(StandardCharsets.UTF_8), reply);
            ps.addAttribute(4, port("udp"), reply);
            ps.addAttribute(5, 1, reply);
            String footer = config.getProperty(key + ".footer");
            if (footer != null) ps.addAttribute(14, footer.getBytes(StandardCharsets.UTF_8), reply);
            String h = host.getHostAddress();
            ps.addAttribute(100, (h + ":" + port("udp") + ":1:1;" + h + ":" + port("tcp") + ":2:1;" + h + ":"
                    + port("tls") + ":3:1;" + h + ":" + port("http") + ":4:1;").getBytes(StandardCharsets.UTF_8), reply);
        }
        ps.addAttribute(12, config.getProperty(key + ".brand", "").getBytes(StandardCharsets.UTF_8), reply);
        return seal(reply);
    }

    private static byte[] seal(byte[] message) {
        int length = ContinuousEncryption.encrypt(message, new PacketStructure().twoByteToInt(message, 2));
        return Arrays.copyOf(message, length);
    }
}
