/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): an account's identity, registrar, credentials and proxies. */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final RegConfig regConfig = new RegConfig();
    private final SipConfig sipConfig = new SipConfig();
    private final NatConfig natConfig = new NatConfig();

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public RegConfig getRegConfig() {
        return regConfig;
    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    public NatConfig getNatConfig() {
        return natConfig;
    }

    public static class RegConfig {
        private String registrarUri = "";

        public String getRegistrarUri() {
            return registrarUri;
        }

        public void setRegistrarUri(String registrarUri) {
            this.registrarUri = registrarUri;
        }
    }

    public static class SipConfig {
        private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
        private final StringVector proxies = new StringVector();

        public AuthCredInfoVector getAuthCreds() {
            return authCreds;
        }

        public StringVector getProxies() {
            return proxies;
        }
    }

    public static class NatConfig {
        private boolean iceEnabled;

        /**
         * The flag is stored but never read in this stub. In pjsip it turns on ICE for the
         * account's media.
         */
        public void setIceEnabled(boolean iceEnabled) {
            this.iceEnabled = iceEnabled;
        }
    }
}
