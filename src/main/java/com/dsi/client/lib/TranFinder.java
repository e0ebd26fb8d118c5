/*
 * Finds a device on the local network over UDP. It broadcasts the given device id to port 9001 and
 * takes the address that follows "is at:" in the reply. It is used as a Runnable: run() calls
 * findTran, stores the outcome for getOk, and getServerIp then returns the parsed address. When a
 * WifiManager is given, the packet goes to the subnet broadcast address taken from the DHCP info.
 * The wired constructor passes no WifiManager, so the packet goes to 255.255.255.255.
 */
package com.dsi.client.lib;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Sends an init to the shuttle (9001)
 */

public class TranFinder implements Runnable {
    /**
     * Sent as the raw bytes of every broadcast packet.
     */
    private String tranId;
    private WifiManager wifiManager;
    /**
     * Overwritten on each sendDid call with the address that call sent to.
     */
    private InetAddress broadcastAddr;
    /**
     * Stays null until a reply arrives; set to "" when the reply lacks the "is at:" marker.
     */
    private String serverIp;
    /**
     * Boxed so that getOk returns null until run has finished.
     */
    private Boolean result;



    /**
     * A non-null WifiManager selects the subnet broadcast in sendDid; null selects the all-ones
     * broadcast.
     */
    public TranFinder(String deviceId, WifiManager wm){
        tranId = deviceId;
        wifiManager = wm;
        Log.d("TF", String.format("Init TF with id: %s,  WifiManager %s",
                deviceId,
                wm==null? "null":wm.toString()
        ));
    }
    // ctor for wired connection
    public TranFinder(String deviceId){
        this(deviceId, null);
        Log.d("TF", String.format("Init TF with id: %s, WIRED", deviceId));
    }

    @Override
    public void run() {
        // Blocks for up to three tries, each waiting as long as 5000 ms for a reply.
        boolean ans = findTran();
        result = ans;
    }

    /**
     * Broadcasts the device id and waits for the tran to reply with its address.
     * Only a send failure or a timeout leads to another try.
     * @return true if the tran was found
     */
    protected boolean findTran() {
        DatagramSocket s = null;
        Utils.showThread("FIND TRAN", "check thread");
        int max_tries = 3;
        try {
            // Each try closes the previous try's socket and opens a fresh one, so a late reply to
            // an earlier try is not read.
            for (int num_tries=0; num_tries < max_tries; ++num_tries) {
                if (s != null) {
                    if (!s.isClosed()) {
                        Log.d("TF", "closing socket");
                        s.close();
                    }
                }
                s = new DatagramSocket();
                if (!sendDid(s, tranId)) {
                    Log.d("TF", "failed sendDid");
                    continue;
                }
                // The timeout is set only after the send succeeds, so a silent network makes
                // receive throw SocketTimeoutException and start the next try.
                s.setSoTimeout(5000);
                byte[] rcvBuf = new byte[300];
                DatagramPacket rcvPacket = new DatagramPacket(rcvBuf, rcvBuf.length);
                try {
                    s.receive(rcvPacket);
                    // get info from payload
                    InetAddress serverAddr = rcvPacket.getAddress();
                    int serverPort = rcvPacket.getPort();
                    String rcvStr = new String(rcvPacket.getData(), 0, rcvPacket.getLength());
                    String msg = String.format("rcvd from %s an %s: %s", serverAddr, serverPort, rcvStr);
                    Log.d("TF", msg);
                    int overHead = "is at:".length();
                    int targetIpPos = msg.indexOf("is at:");
                    String targetIp = "";
                    if (targetIpPos != -1) {
                        targetIp = msg.substring(targetIpPos + overHead).trim();
                        Log.d("TF", "tran found at " + targetIp);
                    }
                    serverIp = targetIp;
                    if (!serverIp.isEmpty()) {
                        s.close();
                        return true;
                    }
                } catch (SocketTimeoutException e2) {
                    Log.e("TF", "Timeout reached!!! try: " + (num_tries + 1));
                    s.close();
                    continue;
                }
                // a reply without an address ends the search
                break;
            }
            Log.e("TF", "unable to find device");
            return false;
        } catch (Exception e) {
            System.out.println("Socket error " + e);
            return false;
        }finally {
            // Closes whatever socket the last try left open, on every exit path.
            if ((s != null) && !s.isClosed()) {
                Log.d("TF", "closing socket");
                s.close();
            }else {
                Log.e("TF", "socket already closed");
            }
        }
    }

    private boolean sendDid(DatagramSocket sock, String did) {
        int DSI_SERVIER_PORT = 9001;

        try {
            // Broadcast must be enabled on the socket before a packet can be sent to a broadcast
            // address.
            sock.setBroadcast(true);
        } catch (SocketException ex) {
            Log.e("TF", "failed initialize", ex);
            return false;
        }
        byte[] sndBuf = did.getBytes();
        DatagramPacket sndPacket = new DatagramPacket(sndBuf, sndBuf.length);
        byte[] quads = new byte[4]; // 192.168.1.255
        if (wifiManager != null) {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            for (int k = 0; k < 4; ++k) {
                // Byte k of the int becomes octet k, so the lowest-order byte of the DHCP value
                // becomes the first octet.
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
        }else { // wire ethernet connection
            for(int k = 0; k < 4; ++k){
                quads[k] = (byte)0xff;
            }
        }
        try {
            broadcastAddr = InetAddress.getByAddress(quads);
        }catch (UnknownHostException ex){
            Log.e("TF", "failed broadcast", ex);
            return false;
        }
        Log.d("TF", String.format("broadcastAddr: %s did %s", broadcastAddr.toString(), did));
        sndPacket.setAddress(broadcastAddr);
        sndPacket.setPort(DSI_SERVIER_PORT);
        try{
            sock.send(sndPacket);
        }catch (Exception e){
            Log.d("TF", "error", e);
            return false;
        }
        return true;
    }

    protected String getServerIp() {
        return serverIp;
    }

    /**
     * Returns null while run has not completed, and otherwise the value findTran returned.
     */
    public Boolean getOk() {
        return result;
    }
}
