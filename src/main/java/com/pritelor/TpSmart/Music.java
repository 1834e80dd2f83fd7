package com.pritelor.TpSmart;

import org.pjsip.pjsua2.SettingsTunnel;

/**
 * The local ringback: plays the tone through the tunnel while MainActivity.progress says the far
 * end is ringing.
 */
public class Music implements Runnable {
    @Override
    public void run() {
        // The flag is re-read once a second, so stopping can lag up to a second; an interrupt ends
        // the loop at once.
        while (MainActivity.progress) {
            SettingsTunnel.playRBT();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
