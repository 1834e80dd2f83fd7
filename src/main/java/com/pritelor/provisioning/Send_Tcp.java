/*
 * Sends one length-prefixed request over TCP and reads one length-prefixed reply, in one of two
 * modes chosen when the object is built. In provisioning mode a single exchange is tried. A full
 * reply is handed to an IncomingInformation and published through Transport_Type.provInfo. An
 * early end of stream or an error instead hands the same request back to Transport_Type through
 * sendData or sendInformation, chosen by Transport_Type.updateDetails. In balance mode up to three
 * spaced exchanges run, each reply going to processBalanceInformation, and the static flags
 * networkOff, balanceSlotRestart and balanceThreadRunning in Transport_Type coordinate this with
 * other code.
 */
package com.pritelor.provisioning;

import android.os.Message;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The socket and stream fields are replaced on each pass of run, while message_received keeps
 * whatever size the largest reply so far required.
 */
class Send_Tcp implements Runnable{
    String ip;
    int port;
    byte[] info;
    int send_len;
    IncomingInformation incInfo;
    Socket clientSocket;
    int ctr;
    boolean isBalance = false;
    Transport_Type type;
    OutputStream outToServer;
    InputStream input;
    /**
     * Starts at 1024 bytes and is replaced by a larger array when an announced reply length
     * exceeds it, so it never shrinks; replies are parsed from offset 0 up to the received count.
     */
    byte[] message_received;
    long timeBalanceStart,timeBalanceEnd;

    /**
     * Stores the request bytes and target without connecting, since the socket is opened only in
     * run. If setup throws, the request is handed straight back to Transport_Type, through
     * sendData when updateDetails is set and sendInformation otherwise.
     */
    Send_Tcp(byte[] info, String ip, int port,boolean isBalance) {
        try {
            this.ip = ip;
            this.port = port;
            this.info = info;
            this.message_received = new byte[1024];
            this.incInfo = new IncomingInformation();
            this.isBalance = isBalance;
            this.ctr = 1;
        } catch (Exception e) {
            Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
            if(Transport_Type.updateDetails) {
                new Transport_Type().sendData(info);
            }
            else {
                new Transport_Type().sendInformation(info);
            }
        }
    }
    /**
     * Connects a fresh socket on each call; run calls it once per pass and its finally block
     * closes it.
     */
    Socket openSocket() throws IOException {
        return new Socket(ip, port);
    }

    @Override
    public void run(){
        Log.d("ng" , "Hello 2");
        long diffTime = 0;
        // Three passes bound both modes: balance mode normally makes all three exchanges, while
        // provisioning mode leaves after its first exchange unless a non-permission exception
        // arrives with networkOff already set, in which case the exchange is retried on the next
        // pass.
        for (int balanceIndex = 0; balanceIndex < 3; balanceIndex++) {
            try {
                if(isBalance) {
                    // Balance requests are spaced 2s, 3s, then 5s apart, minus the previous round-trip time
                    long balanceStartGap =2*1000;
                    // The flag assignment written after the 5 s gap sits outside the else-if
                    // chain, so balanceThreadRunning is set to 1 on every pass, before the sleep.
                    if(balanceIndex == 0)
                        balanceStartGap = 2*1000;
                    else if(balanceIndex == 1)
                        balanceStartGap = 3*1000;
                    else if(balanceIndex == 2)
                        balanceStartGap = 5*1000; Transport_Type.balanceThreadRunning = 1;
                            // Subtracting the last round trip keeps requests on a fixed cadence;
                            // for example, a 3000 ms gap after a 400 ms round trip sleeps 2600 ms.
                            // A round trip longer than the gap skips the sleep.
                            Thread.sleep(Math.max(0, balanceStartGap - diffTime)); clientSocket = openSocket();
                            // Reads wait at most 5000 ms; a silent server raises
                            // SocketTimeoutException, which in balance mode the catch drops so the
                            // next pass begins.
                            clientSocket.setSoTimeout(5000);
                            outToServer = clientSocket.getOutputStream();
                            input = clientSocket.getInputStream();

                            int len;
                            int pacRecvLenTcp = 0;
                            timeBalanceStart = System.currentTimeMillis();
                            // Messages are framed with a two-byte big-endian length prefix
                            outToServer.write((byte) ((this.info.length >> 8) & 0xFF));
                            // Only the low 16 bits of the length are sent, so a prefix can
                            // describe at most 65535 bytes.
                            outToServer.write((byte) (this.info.length & 0xFF));
                            outToServer.write(this.info, 0, this.info.length);
                            outToServer.flush();
                            // The reply uses the same framing, its first byte being the high half
                            // of the length; in balance mode an end of stream here just ends the
                            // pass without parsing.
                            if ((len = input.read()) != -1) {
                                len = len & 0xFF;
                                if ((pacRecvLenTcp = input.read()) != -1) {
                                    // Combines the two bytes big-endian: for example 0x01 then
                                    // 0x2C give (1 << 8) | 44 = 300 bytes.
                                    len = (len << 8) | (pacRecvLenTcp & 0xFF);
                                    pacRecvLenTcp = 0;
                                    if (len > this.message_received.length) {
                                        this.message_received = new byte[len];
                                    }
                                    // A single read may return fewer bytes than asked, so this
                                    // keeps filling from the current offset until len bytes arrive
                                    // or the stream ends; with len 0 one zero-byte read runs and
                                    // the empty reply counts as complete.
                                    do {
                                        int ret = input.read(this.message_received, pacRecvLenTcp, (len - pacRecvLenTcp));
                                        if (ret < 0) {
                                            break;
                                        }
                                        pacRecvLenTcp += ret;
                                    } while (pacRecvLenTcp < len);

                                    Log.d("ng", "Packet Length received =  " + pacRecvLenTcp);
                                    // A reply shorter than its announced length is not parsed.
                                    if (pacRecvLenTcp >= len) {
                                        incInfo.processBalanceInformation(message_received, pacRecvLenTcp);
                                        Log.d("ng", "Index= " + balanceIndex);
                                        timeBalanceEnd = System.currentTimeMillis();
                                        // The round trip, measured from just before the request to
                                        // just after parsing, is what the next pass subtracts from
                                        // its gap.
                                        diffTime = timeBalanceEnd - timeBalanceStart;
                                        if(Transport_Type.balanceSlotRestart == 1) {
                                            Transport_Type.balanceSlotRestart = 0;
                                            // A restart sets balanceIndex to 0 and the loop
                                            // increment then makes it 1, so the schedule resumes
                                            // at the 3 s gap with diffTime 0: the next pass sleeps
                                            // the full 3000 ms, and passes continue until index 2
                                            // finishes.
                                            diffTime = balanceIndex = 0;
                                        }
                                    }
                                }
                            }
                }
                else{
                    int len;
                    int pacRecvLenTcp = 0;
                    clientSocket = openSocket();
                    clientSocket.setSoTimeout(5000);
                    outToServer = clientSocket.getOutputStream();
                    input = clientSocket.getInputStream();
                    outToServer.write((byte) ((this.info.length >> 8) & 0xFF));
                    outToServer.write((byte) (this.info.length & 0xFF));
                    outToServer.write(this.info, 0, this.info.length);
                    outToServer.flush();
                    Log.d("ng", "Tcp msg sent to server successfull");
                    // The server closing before sending any length byte counts as a failed
                    // exchange: the request is handed back to Transport_Type and run ends.
                    if((len = input.read())==-1){
                        if(Transport_Type.updateDetails) {
                            new Transport_Type().sendData(info);
                        }
                        else {
                            new Transport_Type().sendInformation(info);
                        }
                        break;
                    }
                    len = len & 0xFF;
                    if ((pacRecvLenTcp = input.read()) == -1) {
                        Log.d("ng", "Error 1");
                        if(Transport_Type.updateDetails) {
                            new Transport_Type().sendData(info);
                        }
                        else {
                            new Transport_Type().sendInformation(info);
                        }
                        break;
                    }
                    len = (len << 8) | (pacRecvLenTcp & 0xFF);
                    pacRecvLenTcp = 0;
                    if (len > this.message_received.length) {
                        this.message_received = new byte[len];
                    }
                    do {
                        int ret = input.read(this.message_received, pacRecvLenTcp, (len - pacRecvLenTcp));
                        if (ret < 0) {
                            break;
                        }
                        pacRecvLenTcp += ret;
                    } while (pacRecvLenTcp < len);
                    Log.d("ng", "Packet Length received =  " + pacRecvLenTcp);
                    // Unlike balance mode, a truncated reply here counts as a failure and triggers
                    // the same hand-back.
                    if (pacRecvLenTcp < len) {
                        Log.d("ng", "Error 1");
                        if(Transport_Type.updateDetails) {
                            new Transport_Type().sendData(info);
                        }
                        else {
                            new Transport_Type().sendInformation(info);
                        }
                        break;
                    }
                    // showInit is cleared and provInfo points at incInfo before processInformation
                    // runs, so the published object is the one being filled.
                    Transport_Type.showInit = false;
                    Transport_Type.provInfo = incInfo;
                    incInfo.processInformation(this.message_received, pacRecvLenTcp);

                    break;
                }
            } catch (Exception e) {
                // Permission errors are recognised only by the exception text; in either mode they
                // mark the network off, store the reason text, post message 0 to
                // MainActivity.handler_ and end the loop.
                if (e.getMessage()!=null&&(e.getMessage().contains("Permission denied") ||e.getMessage().contains("EACCES"))) {
                    Transport_Type.networkOff = true;
                    Transport_Type.networReasonSet = "Permission Denied. Please check your permission settings";
                    Message m1 = Message.obtain(MainActivity.handler_, 0);
                    m1.sendToTarget();
                    break;
                }
                // Other failures in provisioning mode hand the request back and stop; in balance
                // mode, or once networkOff is set, the error is dropped and the next pass runs.
                if(!isBalance && !Transport_Type.networkOff) {
                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                    if(Transport_Type.updateDetails) {
                        new Transport_Type().sendData(info);
                    }
                    else {
                        new Transport_Type().sendInformation(info);
                    }
                    break;
                }
            } finally {
                // Every pass closes its socket here, also one left early or by an exception.
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        // Balance mode clears the running flag here, and any restart request still pending when
        // the loop ends is dropped.
        if(isBalance) {
            Transport_Type.balanceThreadRunning = 0;
            if(Transport_Type.balanceSlotRestart == 1) {
                Transport_Type.balanceSlotRestart = 0;
            }
        }
    }
}
