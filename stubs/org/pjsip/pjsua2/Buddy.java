/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a presence buddy; presence is not carried by the stand-in. */
package org.pjsip.pjsua2;

/**
 * This class is empty, unlike pjsua2's Buddy, which subscribes to presence.
 */
public class Buddy {
}
