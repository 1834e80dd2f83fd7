/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a media state change; the audio device and media are not here. */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
