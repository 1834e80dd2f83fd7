/*
 * Sends the request bytes in one HTTP POST and collects the whole reply body. The reply is then
 * either parsed once as provisioning data or, for balance, fetched up to three times on a timed
 * schedule. Static flags in Transport_Type are shared with other code: balanceThreadRunning is 1
 * while balance polling runs, balanceSlotRestart restarts the schedule, and provInfo receives the
 * parsed provisioning object. An empty reply, or an error while the network is on, hands the bytes
 * to a new Transport_Type instead.
 */
package com.pritelor.provisioning;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one provisioning or balance exchange over HTTP: the request bytes are POSTed to
 * http://ip:port/ and the reply body is the response. Balance slots and fallbacks as in Send_Tcp.
 */
class Send_Http implements Runnable {
    String ip;
    int port;
    byte[] info;
    boolean isBalance;
    IncomingInformation incInfo = new IncomingInformation();
    /**
     * Wall-clock bounds of the last balance exchange; their difference is subtracted from the next
     * wait.
     */
    long timeBalanceStart, timeBalanceEnd;

    Send_Http(byte[] info, String ip, int port, boolean isBalance) {
        this.info = info;
        this.ip = ip;
        this.port = port;
        this.isBalance = isBalance;
    }

    private byte[] exchange() throws Exception {
        // The path is always /, and connecting and reading each time out after 5 s. Any I/O error,
        // including an HTTP error status surfacing from getInputStream, propagates to run.
        HttpURLConnection connection = (HttpURLConnection) new URL("http", ip, port, "/").openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(info);
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void fallBack() {
        // updateDetails decides which Transport_Type entry point receives the same request bytes.
        if (Transport_Type.updateDetails) {
            new Transport_Type().sendData(info);
        } else {
            new Transport_Type().sendInformation(info);
        }
    }

    @Override
    public void run() {
        long diffTime = 0;
        for (int balanceIndex = 0; balanceIndex < 3; balanceIndex++) {
            try {
                if (isBalance) {
                    // Balance requests are spaced 2s, 3s, then 5s apart, minus the previous round-trip time
                    long balanceStartGap = balanceIndex == 0 ? 2 * 1000 : balanceIndex == 1 ? 3 * 1000 : 5 * 1000;
                    Transport_Type.balanceThreadRunning = 1;
                    // For example, after a 600 ms round trip the second wait is 3000 - 600 = 2400
                    // ms; a round trip longer than the gap gives no wait at all.
                    Thread.sleep(Math.max(0, balanceStartGap - diffTime));
                    timeBalanceStart = System.currentTimeMillis();
                    byte[] reply = exchange();
                    incInfo.processBalanceInformation(reply, reply.length);
                    timeBalanceEnd = System.currentTimeMillis();
                    diffTime = timeBalanceEnd - timeBalanceStart;
                    if (Transport_Type.balanceSlotRestart == 1) {
                        Transport_Type.balanceSlotRestart = 0;
                        // Zeroing diffTime makes the next wait the full gap. The loop's increment
                        // then moves the index to 1, so the schedule continues with the 3 s gap.
                        diffTime = balanceIndex = 0;
                    }
                } else {
                    byte[] reply = exchange();
                    // An empty body counts as a failed exchange.
                    if (reply.length == 0) {
                        fallBack();
                        break;
                    }
                    Transport_Type.showInit = false;
                    Transport_Type.provInfo = incInfo;
                    incInfo.processInformation(reply, reply.length);
                    break;
                }
            } catch (Exception e) {
                // Balance errors are ignored and the next slot is tried. Provisioning errors while
                // networkOff is set are also swallowed and retried, up to three attempts in all.
                if (!isBalance && !Transport_Type.networkOff) {
                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                    fallBack();
                    break;
                }
            }
        }
        if (isBalance) {
            // Both flags end at 0 however the loop finished.
            Transport_Type.balanceThreadRunning = 0;
            Transport_Type.balanceSlotRestart = 0;
        }
    }
}
