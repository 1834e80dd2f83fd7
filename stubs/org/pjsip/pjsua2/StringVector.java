/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a list of strings. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
