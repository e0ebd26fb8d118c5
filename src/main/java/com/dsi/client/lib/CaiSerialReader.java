/*
 * Drives a serial card reader through SerialCom. initReader creates and opens the port, configures
 * it, sends a fixed init command and accepts only a single ACK byte in reply. readCard reopens
 * that same port object, collects one frame and closes it, so initReader must have run first,
 * because serialPort is null until then. Both paths use readFrame, which polls until data starts,
 * then appends chunks into the shared readBuffer until a read returns zero.
 */
package com.dsi.client.lib;

import jp.co.casio.caios.framework.device.SerialCom;

public class CaiSerialReader {

	public static final String RS232_ENC_BLOCK = "ENC_BLOCK";
	public static final String RS232_KSN = "KSN";

	SerialCom serialPort;
	/**
	 * Reused for every frame; readFrame hands back a trimmed copy, so callers never hold this
	 * array and frames are capped at 2048 bytes.
	 */
	byte[] readBuffer = new byte[2048];
	boolean initialized = false;

	/**
	 * Sent unchanged by initReader.
	 */
	private static final byte[] initCommand = { 2, 83, 19, 1, 50, 3, 114 };

	protected static String getSerialStatus(SerialCom serialCom) {

		// getStatus fills six status bytes; each is logged with its index, followed by the low
		// byte of the return value.
		byte[] status = new byte[6];
		int rvStatus = serialCom.getStatus(status);

		StringBuilder sb = new StringBuilder("Status " + rvStatus);
		for (int i = 0; i < status.length; i++) {
			sb.append(String.format(" - %d: %02X ", i, status[i]));
		}
		sb.append(String.format(" %02x", (byte) (rvStatus & 0xff)));

		return sb.toString();
	}

	public boolean isInit() {
		if (serialPort != null) {
			if (initialized)
				return true;
		}
		return false;
	}

	private static String bytesToHex(byte[] ba) {
		StringBuilder hex = new StringBuilder(ba.length * 2);
		for (byte b : ba) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public boolean initReader() {

		System.out.println("initialize");

		
		serialPort = new SerialCom();

		// establish communication with the reader
		int rvOpen = serialPort.open(1, 1, "localhost");
		if (rvOpen != 0) {
			System.out.println("failure on open: " + rvOpen);
			return false;
		}

		boolean rvConnect = serialPort.connectCom(3, 8, 0, 0, 0);
		if (!rvConnect) {
			System.out.println("failure on open: " + rvConnect);
			// Each failure after a successful open closes the port, so isInit stays false and no
			// port is left open.
			serialPort.close();
			return false;
		}

		serialPort.setControl(9);

		System.out.println("sending: " + bytesToHex(initCommand));
		int writeRv = serialPort.writeData(initCommand, initCommand.length);
		System.out.println(String.format("writeStatus: dec %d hex %02x", writeRv, writeRv & 0xffffffff));

		byte[] response;
		if ((response = readFrame(readBuffer)) == null) {
			System.out.println("null response to init msg");
			serialPort.close();
			return false;
		}

		// Only a one-byte reply equal to HexConst.ACK counts as success; any longer frame or other
		// byte fails and closes the port.
		if (response.length == 1 && response[0] == HexConst.ACK) {
			System.out.println("init ok");
			initialized = true;
			return true;
		}
		System.out.println("init failure");
		serialPort.close();
		return false;
	}

	/**
	 * Logs "wait for swipe" after every pause, including the 10 ms ones between chunks; an
	 * interruption is logged and swallowed, so the caller continues as if the sleep finished.
	 */
	protected void sleeper(int millis) {
		try {
			Thread.sleep(millis);
			System.out.println("wait for swipe");
		} catch (InterruptedException e) {
			System.out.println("interrupted exception");
			e.printStackTrace();
		}
	}

	public byte[] readCard() {

		// The open and connect results are only logged at the end; readFrame runs whether or not
		// they succeeded.
		int rvOpen = serialPort.open(1, 1, null);
		boolean rvConnect = serialPort.connectCom(3, 8, 0, 0, 0);
		serialPort.setControl(9);

		System.out.println(getSerialStatus(serialPort));
		byte[] scan = readFrame(readBuffer);

		int rvClose = serialPort.close();

		System.out.println(getSerialStatus(serialPort));

		System.out.println(String.format("2: open: %d, connect %s, close %d", rvOpen, rvConnect, rvClose));

		return scan;
	}

	/**
	 * Before data starts, each empty poll sleeps 500 ms, and after more than 30 such polls (about
	 * 15 seconds) it returns null. Once data has started, a zero-byte read ends the frame. A
	 * negative count or a chunk that would overflow dataBuf returns null.
	 */
	private byte[] readFrame(byte[] dataBuf) {
		
		int loopCount = 0;
		int pos = 0;
		boolean started = false;
		
		final byte[] readBuf = new byte[1024];
		while (true) {
			loopCount++;

			System.out.println(String.format("top of read loop %d, started: %s", loopCount, started));
			int bytesRead = serialPort.readData(readBuf);

			if (!started) {
				if (bytesRead <= 0) {
					sleeper(500);
					System.out.println("wait for start " + loopCount);
					if (loopCount > 30) {
						System.out.println("timed out");
						return null;
					}
					continue;
				} else {
					started = true;
					System.out.println("starting data");
				}
			}
			if (bytesRead == 0) {
				System.out.println("end data");
				break;
			}
			// The room check uses the space left, for example with pos 2000 a 100-byte chunk
			// exceeds the 2048-byte buffer and the frame is dropped.
			if (bytesRead < 0 || bytesRead > readBuf.length || bytesRead > dataBuf.length - pos) {
				System.out.println("frame exceeds buffer");
				return null;
			}
			System.arraycopy(readBuf, 0, dataBuf, pos, bytesRead);
			pos += bytesRead;
			StringBuilder sb = new StringBuilder();
			if (started) {
				sb.append("read " + bytesRead);
			}
			sleeper(10);
		}
		System.out.println(String.format("Exiting card reader total read %d", pos));
		byte[] scan = new byte[pos];
		System.arraycopy(dataBuf, 0, scan, 0, pos);

		return scan;
	}

}
