/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a call state change; the state itself is read with Call.getInfo. */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
