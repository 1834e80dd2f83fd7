/*
 * Builds a dialpad whose twelve keys come from KEYS; each key appends its character to the number,
 * and the delete key removes the last character. setDialText works before or after the view
 * exists: before, the value waits in initialNumber until onCreateView shows it. The call key
 * builds a MyCall on MainActivity.account, stores it as MainActivity.currentCall and dials
 * sip:number@ip:port. Only after the dial succeeds does it open CallActivity, which reads
 * currentCall.
 */
package com.pritelor.TpSmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.pjsip.pjsua2.CallOpParam;

/**
 * The dialpad tab: keys fill the number, the call key calls it through the registered account.
 */
public class Dialpad extends Fragment {
    /**
     * Each character becomes one button, added to the grid in this order.
     */
    private static final String KEYS = "123456789*0#";
    private TextView number;
    private String initialNumber = "";

    public static Dialpad newInstance(String numberToDial) {
        Dialpad dialpad = new Dialpad();
        Bundle args = new Bundle();
        args.putString("number", numberToDial);
        dialpad.setArguments(args);
        return dialpad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad, container, false);
        number = (TextView) view.findViewById(R.id.dial_number);
        // A number passed to newInstance replaces initialNumber; without one, a value given
        // earlier to setDialText is kept.
        if (getArguments() != null && getArguments().getString("number") != null) {
            initialNumber = getArguments().getString("number");
        }
        number.setText(initialNumber);
        GridLayout keys = (GridLayout) view.findViewById(R.id.keys);
        for (int i = 0; i < KEYS.length(); i++) {
            final String key = KEYS.substring(i, i + 1);
            Button button = new Button(getActivity());
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    number.append(key);
                }
            });
            keys.addView(button);
        }
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = number.getText();
                // An empty field is left as it is, so pressing delete on it does nothing.
                if (text.length() > 0) number.setText(text.subSequence(0, text.length() - 1));
            }
        });
        view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall(number.getText().toString());
            }
        });
        return view;
    }

    public void setDialText(String numberToDial) {
        if (number != null) number.setText(numberToDial);
        else initialNumber = numberToDial;
    }

    private void makeCall(String numberToDial) {
        if (numberToDial.length() == 0) {
            Toast.makeText(getActivity(), "Enter a number to call", Toast.LENGTH_SHORT).show();
        } else if (MainActivity.stopCallMaking) {
            Toast.makeText(getActivity(), "Call cannot be made now", Toast.LENGTH_SHORT).show();
        } else {
            // A call id of -1 makes pjsua2 create a new call object rather than wrap an existing
            // call.
            MyCall call = new MyCall(MainActivity.account, -1);
            // currentCall is set before makeCall and cleared again if makeCall throws, so
            // CallActivity starts only for a call that was actually placed.
            MainActivity.currentCall = call;
            try {
                // For number 100 the URI is sip:100@IP:PORT, built from MainActivity.ip and
                // MainActivity.port. CallOpParam(true) fills in the library's default call
                // settings.
                call.makeCall("sip:" + numberToDial + "@" + MainActivity.ip + ":" + MainActivity.port, new CallOpParam(true));
            } catch (Exception e) {
                MainActivity.currentCall = null;
                Toast.makeText(getActivity(), "Call failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(getActivity(), CallActivity.class));
        }
    }
}
