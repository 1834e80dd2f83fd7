/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): the local SIP port; 0 picks a free one. */
package org.pjsip.pjsua2;

public class TransportConfig {
    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
