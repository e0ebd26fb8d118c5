// Stand-in for the felhr UsbSerial library's UsbSerialDevice: serial over a USB device's bulk
// endpoints (CDC line coding for the line settings). write() goes out with bulkTransfer on the
// bulk OUT endpoint; a thread reads the bulk IN endpoint with bulkTransfer and hands each chunk
// to the read callback. Under Robolectric a run feeds the device's bytes through bulk IN
// transfers (the tests' ShadowUsbIn.present) and reads what was written with
// shadowOf(connection).readOutgoingData(buffer).
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice {

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile boolean reading;

    private int baudRate = 9600;
    private int dataBits = UsbSerialInterface.DATA_BITS_8;
    private int stopBits = UsbSerialInterface.STOP_BITS_1;
    private int parity = UsbSerialInterface.PARITY_NONE;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice(device, connection);
    }

    /** Claims the first interface with a bulk IN and a bulk OUT endpoint. */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            if (in != null && out != null && connection.claimInterface(intf, true)) {
                usbInterface = intf;
                inEndpoint = in;
                outEndpoint = out;
                setLineCoding();
                return true;
            }
        }
        return false;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    public void setFlowControl(int flowControl) {
        // only FLOW_CONTROL_OFF is offered: nothing to send
    }

    /** CDC SET_LINE_CODING: baud rate (little endian), stop bits, parity, data bits. */
    private void setLineCoding() {
        if (usbInterface == null) {
            return;
        }
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), coding, coding.length, 1000);
    }

    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        reading = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
                while (reading) {
                    int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 100);
                    if (n > 0 && reading) {
                        callback.onReceivedData(Arrays.copyOf(buffer, n));
                    }
                }
            }
        }, "UsbSerialDevice-read");
        reader.setDaemon(true);
        reader.start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, 1000);
    }

    public void close() {
        reading = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
