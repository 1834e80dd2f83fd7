/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a call's role, UAC for a call made, UAS for a call taken. */
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC,
    PJSIP_ROLE_UAS
}
