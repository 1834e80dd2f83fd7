package com.pritelor.TpSmart;

/**
 * Implemented by the activity that hosts the lists: a tapped entry hands its number over to dial.
 */
public interface OnCallRequestListener {
    /**
     * The list fragments cast their activity to this, so the hosting activity must implement it.
     */
    void onCallRequest(String numberToDial);
}
