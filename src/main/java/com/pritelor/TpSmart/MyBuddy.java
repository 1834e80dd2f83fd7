package com.pritelor.TpSmart;

import org.pjsip.pjsua2.Buddy;

/**
 * A buddy of an account; no presence subscription is made, so its status stays unknown.
 */
public class MyBuddy extends Buddy {
    public String getStatusText() {
        // Fixed placeholder, since no presence status is ever read.
        return "?";
    }
}
