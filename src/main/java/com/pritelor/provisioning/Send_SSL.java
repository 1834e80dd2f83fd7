package com.pritelor.provisioning;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Runs one provisioning or balance exchange like Send_Tcp, with the same two-byte length framing,
 * over TLS. The server's certificate is checked against the JVM's trust store.
 */
class Send_SSL extends Send_Tcp {
    Send_SSL(byte[] info, String ip, int port, boolean isBalance) {
        super(info, ip, port, isBalance);
    }

    @Override
    Socket openSocket() throws IOException {
        // This socket handshakes on its first write, so TLS failures reach run()'s catch like
        // other I/O errors.
        return SSLSocketFactory.getDefault().createSocket(ip, port);
    }
}
