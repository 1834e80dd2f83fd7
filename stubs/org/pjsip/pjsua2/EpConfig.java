/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): endpoint settings; none is read by the stand-in. */
package org.pjsip.pjsua2;

public class EpConfig {
}
