/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): transport types; the stand-in carries SIP over UDP. */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP
}
