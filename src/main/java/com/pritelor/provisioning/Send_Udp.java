/*
 * Sends one datagram request and waits for one datagram reply, in the same two modes as the TCP
 * sender. The socket, request packet and 1024-byte reply packet are built once in the constructor
 * and reused for every pass of run, which closes the socket when it leaves. Provisioning mode
 * makes one exchange, publishing incInfo through Transport_Type.provInfo on success and handing
 * the request back to Transport_Type on failure. Balance mode makes up to three spaced exchanges
 * through processBalanceInformation.
 */
package com.pritelor.provisioning;

import android.os.Message;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

class Send_Udp implements Runnable {
    DatagramSocket udp_socket;
    DatagramPacket packet;
    byte[] info;
    int port;
    String ip;
    byte receiveBuffer[];
    DatagramPacket packet_recv;
    IncomingInformation incInfo;
    int getPort[];
    long timeBalanceStart,timeBalanceEnd;
    boolean isBalance = false;
    /**
     * Unlike the TCP sender, a setup failure here does not fall back to another transport: it sets
     * networkOff, picks a reason text from the exception message, and notifies
     * MainActivity.handler_ only when that message is non-null.
     */
    public Send_Udp(byte[] info, String ip, int port, boolean isBalance) {
        try {
            this.info = info;
            this.udp_socket = new DatagramSocket();
            this.packet = new DatagramPacket(info, info.length);
            this.ip = ip;
            this.port = port;
            this.receiveBuffer = new byte[1024];
            // Replies longer than the 1024-byte buffer are cut to its size by
            // DatagramSocket.receive.
            this.packet_recv = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // Each receive waits at most 3500 ms before raising SocketTimeoutException.
            udp_socket.setSoTimeout(3500);
            incInfo = new IncomingInformation();
            this.isBalance = isBalance;
        } catch (Exception e) {
            Transport_Type.networkOff=true;
            if(e.getMessage()!=null) {
                if (e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES"))
                    Transport_Type.networReasonSet = "Permission Denied. Please check your permission settings";
                else
                    Transport_Type.networReasonSet = "Check your Settings";
                Message m1 = Message.obtain(MainActivity.handler_,0);
                m1.sendToTarget();
            }
            Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void run() {
        Log.d("ng" , "Hello 2");
        long diffTime = 0;
        for (int balanceIndex = 0; balanceIndex < 3; balanceIndex++) {
            try {
                // The address is resolved on every pass, so a host-name lookup failure reaches the
                // catch like any send error.
                packet.setAddress(InetAddress.getByName(ip));
                packet.setPort(port);
                if(isBalance) {
                    // Balance requests are spaced 2s, 3s, then 5s apart, minus the previous round-trip time
                    long balanceStartGap =2*1000;
                    if(balanceIndex == 0)
                        balanceStartGap = 2*1000;
                    else if(balanceIndex == 1)
                        balanceStartGap = 3*1000;
                    else if(balanceIndex == 2)
                        balanceStartGap = 5*1000; Transport_Type.balanceThreadRunning = 1;
                    Log.d("ng" , "Hello 3");
                    Log.d("ng", "Hello 4");

                    Thread.sleep(Math.max(0, balanceStartGap - diffTime));
                    timeBalanceStart = System.currentTimeMillis();
                    udp_socket.send(packet);
                    // In balance mode a missing reply makes receive throw after 3500 ms; the catch
                    // drops it and the next pass starts with diffTime left from the last
                    // successful exchange.
                    udp_socket.receive(packet_recv);
                    incInfo.processBalanceInformation(packet_recv.getData(), packet_recv.getLength());
                    Log.d("ng", "Index= " + balanceIndex);
                    timeBalanceEnd = System.currentTimeMillis();
                    diffTime = timeBalanceEnd - timeBalanceStart;
                    if(Transport_Type.balanceSlotRestart == 1) {
                        Transport_Type.balanceSlotRestart = 0;
                        // Same restart rule as the TCP sender: index 0 plus the loop increment
                        // resumes at the 3000 ms gap with no round trip subtracted.
                        diffTime = balanceIndex = 0;
                    }
                }
                else {
                    udp_socket.send(packet);
                    udp_socket.receive(packet_recv);
                    Log.d("ng", "Provisioning Received packet successfully Bytes:" + packet_recv.getLength());
                    Transport_Type.showInit = false;
                    Transport_Type.provInfo = incInfo;
                    incInfo.processInformation(packet_recv.getData(), packet_recv.getLength());
                    break;
                }
            } catch (SocketTimeoutException s) {
                // In provisioning mode a timeout closes the socket, hands the request back and
                // ends run; in balance mode, or once networkOff is set, it is ignored and the loop
                // goes on.
                if (!isBalance && !Transport_Type.networkOff) {
                    if (udp_socket != null) {
                        try {
                            udp_socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(s));
                    if(Transport_Type.updateDetails) {
                        new Transport_Type().sendData(info);
                    }
                    else {
                        new Transport_Type().sendInformation(info);
                    }
                    break;
                }
            }
            catch (Exception e) {
                // The general catch acts exactly like the timeout catch, differing only in which
                // exception is logged.
                if (!isBalance && !Transport_Type.networkOff) {
                    if (udp_socket != null) {
                        try {
                            udp_socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                    if(Transport_Type.updateDetails) {
                        new Transport_Type().sendData(info);
                    }
                    else {
                        new Transport_Type().sendInformation(info);
                    }
                    break;
                }
            }

        }
        // Closes the socket once the loop ends, however it ended.
        if (udp_socket != null) {
            udp_socket.close();
        }

        // Same end-of-loop cleanup as the TCP sender: the running flag and any pending restart
        // request are cleared.
        if(isBalance) {
            Transport_Type.balanceThreadRunning = 0;
            if(Transport_Type.balanceSlotRestart == 1) {
                Transport_Type.balanceSlotRestart = 0;
            }
        }
    }
}
