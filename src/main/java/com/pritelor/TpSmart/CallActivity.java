/*
 * Displays and controls the call held in MainActivity.currentCall, which onCreate reads once. It
 * publishes its own Handler in the static handler_ so that other code can post CALL_STATE messages
 * carrying a CallInfo, and showState redraws the screen from each one. On the disconnected state,
 * the first update that still owns handler_ clears it, writes the log row and schedules finish 1.5
 * s later.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The call screen for MainActivity.currentCall: its number and state, Answer while an incoming call
 * rings, Hang up always. When the call ends it shows the duration, records the call and closes.
 */
public class CallActivity extends Activity implements Handler.Callback {
    /**
     * Static slot for the Handler of the call screen that is showing. Both places that clear it
     * first compare it with handler, so an older screen never clears a newer one's slot.
     */
    public static Handler handler_;
    private final Handler handler = new Handler(this);
    private MyCall call;
    private TextView state;
    private Button answer;
    private String number = "";
    private boolean incoming;
    /**
     * Set when the activity object is created, so the logged start time is when this screen
     * opened, not when the call connected.
     */
    private final long started = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        call = MainActivity.currentCall;
        // With no current call, the screen finishes before handler_ is set, so no state messages
        // reach it.
        if (call == null) {
            finish();
            return;
        }
        setContentView(R.layout.call_activity);
        state = (TextView) findViewById(R.id.call_state);
        answer = (Button) findViewById(R.id.answer);
        handler_ = handler;
        CallInfo ci = call.getInfo();
        // Reduces the remote URI to its user part: for "<sip:1234@host>" the first replace drops
        // "<sip:" and the second drops everything from the first @, > or ;, leaving 1234.
        number = ci.getRemoteUri().replaceFirst("^.*?sip:", "").replaceFirst("[@>;].*$", "");
        // The UAS role means the far end sent the INVITE, so the call is incoming.
        incoming = ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS;
        ((TextView) findViewById(R.id.call_number)).setText(number);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                try {
                    call.answer(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    call.hangup(new CallOpParam());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        showState(ci);
    }

    @Override
    protected void onDestroy() {
        if (handler_ == handler) handler_ = null;
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message m) {
        // Only CALL_STATE messages that carry a CallInfo are handled here. Returning false passes
        // other messages on to the Handler's own handleMessage.
        if (m.what != MainActivity.MSG_TYPE.CALL_STATE || m.obj == null) return false;
        showState((CallInfo) m.obj);
        return true;
    }

    private void showState(CallInfo ci) {
        pjsip_inv_state s = ci.getState();
        // Answer is visible only for an incoming call that is still INCOMING or EARLY; once the
        // call is answered or ended, the button is hidden.
        answer.setVisibility(incoming && (s == pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                || s == pjsip_inv_state.PJSIP_INV_STATE_EARLY) ? View.VISIBLE : View.GONE);
        if (s == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            // In the EARLY state, a last status code of 180 reads Ringing; any other provisional
            // code, such as 183, reads Progress.
            state.setText(ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING ? "Ringing" : "Progress");
        } else if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            state.setText("Connected");
        } else if (s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            // MainActivity.timeDisconnect wins when it is set. For example, 95 seconds prints as
            // "Call ended 01:35".
            int seconds = MainActivity.timeDisconnect == null ? ci.getConnectDuration().getSec()
                    : MainActivity.timeDisconnect.getSec();
            state.setText(String.format("Call ended %02d:%02d", seconds / 60, seconds % 60));
            // A repeated DISCONNECTED update finds handler_ already cleared, so the call is
            // recorded and finish is scheduled only once per screen.
            if (handler_ == handler) {
                handler_ = null;
                CallLogsFragment.record(this, number, started, seconds, incoming);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
            }
        } else {
            state.setText(ci.getStateText());
        }
    }
}
