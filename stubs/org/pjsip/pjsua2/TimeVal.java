/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): a duration in seconds and milliseconds. */
package org.pjsip.pjsua2;

public class TimeVal {
    private int sec;
    private int msec;

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public int getMsec() {
        return msec;
    }

    public void setMsec(int msec) {
        this.msec = msec;
    }
}
