package com.dsi.client.lib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.casio.caios.framework.device.SerialCom;

import com.dsi.client.lib.LastError.Errs;

/**
 * Verifone MX915 PIN pad on a serial port.
 * Every message is STX, the text, ETX and the LRC of the text and ETX. The receiver answers a good
 * message with ACK and a bad one with NAK. The text is a command and its arguments separated by
 * FS: CHECK, INIT, RESET, SIGNATURE, MANUAL (cvv, zip and expiry prompts, each 1 or 0), CARD, and
 * PIN (account number, amount, tran code). The pad answers with a status, 0 for done, followed by
 * the fields of the command (MANUAL: account, expiry, cvv, zip; CARD: track 2; PIN: PIN block,
 * derived key; SIGNATURE: the signature data), or by the error text.
 */
public class VerifoneMX915 {

    private static final String TAG = "MX915";
    private static final int ACK_TIMEOUT = 3000;
    private static final int COMMAND_TIMEOUT = 5000;
    private static final int INPUT_TIMEOUT = 30000;

    VerifoneMXResponse cardData = new VerifoneMXResponse();
    Map<String, String> signatureMap = new HashMap<String, String>();
    Map<String, String> requestMap;

    private SerialCom serialPort;
    private LastError lastError;
    private boolean resetRequired;
    private final byte[] readBuf = new byte[1024];
    private int readPos;
    private int readLen;

    VerifoneMX915(Map<String, String> valMap) {
        requestMap = valMap;
    }

    boolean openPort(int comPort) {
        serialPort = new SerialCom();
        readPos = readLen = 0;
        if (serialPort.open(comPort, 1, null) != 0) {
            return false;
        }
        return serialPort.connectCom(3, 8, 0, 0, 0);
    }

    void closePort() {
        serialPort.close();
    }

    boolean checkConnection() {
        return command(ACK_TIMEOUT, 0, "CHECK") != null;
    }

    boolean initDevice() {
        return command(COMMAND_TIMEOUT, 0, "INIT") != null;
    }

    /**
     * Clears the form the pad shows.
     */
    void reset() {
        resetRequired = false;
        command(COMMAND_TIMEOUT, 0, "RESET");
    }

    /**
     * When set, the pad is reset before it asks for a card.
     */
    void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    boolean getSignature() {
        String[] answer = command(INPUT_TIMEOUT, 1, "SIGNATURE");
        if (answer == null) {
            return false;
        }
        VerifoneDecode decode = new VerifoneDecode();
        decode.convertSignature(answer[1].getBytes(), cardData);
        signatureMap.put("maxX", String.valueOf(decode.maxX));
        signatureMap.put("maxY", String.valueOf(decode.maxY));
        return true;
    }

    boolean getManualInput(boolean promptCvv, boolean promptZip, boolean promptExp) {
        String[] answer = command(INPUT_TIMEOUT, 4, "MANUAL", promptCvv ? "1" : "0",
                promptZip ? "1" : "0", promptExp ? "1" : "0");
        if (answer == null) {
            return false;
        }
        cardData.strAcctNo = answer[1];
        cardData.strExpDate = answer[2];
        cardData.strCVVData = answer[3];
        cardData.strZip = answer[4];
        requestMap.put(XmlConstants.XMLKEY_ACCTNO, cardData.strAcctNo);
        if (promptExp) {
            requestMap.put(XmlConstants.XMLKEY_EXPDATE, cardData.strExpDate);
        }
        if (promptCvv) {
            requestMap.put(XmlConstants.XMLKEY_CVVDATA, cardData.strCVVData);
        }
        if (promptZip) {
            requestMap.put(XmlConstants.XMLKEY_ZIP, cardData.strZip);
        }
        return true;
    }

    /**
     * Asks for a swipe. The account number is track 2 up to '='; the sentinels are dropped.
     */
    boolean readCard() {
        if (resetRequired) {
            reset();
        }
        String[] answer = command(INPUT_TIMEOUT, 1, "CARD");
        if (answer == null) {
            return false;
        }
        String track2 = answer[1].replace(";", "").replace("?", "");
        int sep = track2.indexOf('=');
        if (sep <= 0) {
            lastError = new LastError(Errs.ERROR_3330, "Unable to get card data");
            return false;
        }
        cardData.strTrack2 = track2;
        cardData.strAcctNo = track2.substring(0, sep);
        return true;
    }

    boolean getPin(String acctNo, String amount, String tranCode) {
        String[] answer = command(INPUT_TIMEOUT, 2, "PIN", acctNo, amount, tranCode);
        if (answer == null) {
            return false;
        }
        cardData.strPin = answer[1];
        cardData.strDervdKey = answer[2];
        return true;
    }

    LastError getLastError() {
        return lastError;
    }

    /**
     * Sends a command and waits up to timeout ms for its answer. Returns the answer's fields, the
     * status first, or null with lastError set.
     */
    private String[] command(int timeout, int fieldCount, String... message) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.length; i++) {
            if (i > 0) {
                text.append((char) HexConst.FS);
            }
            text.append(message[i]);
        }
        Log.d(TAG, "command: " + message[0]);
        if (!send(text.toString().getBytes())) {
            return null;
        }
        String[] answer = receive(timeout);
        if (answer == null) {
            return null;
        }
        if (!"0".equals(answer[0])) {
            lastError = new LastError(Errs.ERROR_3391_VERIFONEMX,
                    answer.length > 1 ? answer[1] : "Reader error " + answer[0]);
            return null;
        }
        if (answer.length <= fieldCount) {
            lastError = new LastError(Errs.ERROR_3391_VERIFONEMX, "Bad answer from Reader");
            return null;
        }
        return answer;
    }

    /**
     * Frames and writes the text, up to three times while the pad answers NAK.
     */
    private boolean send(byte[] text) {
        byte[] frame = new byte[text.length + 3];
        frame[0] = HexConst.STX;
        System.arraycopy(text, 0, frame, 1, text.length);
        frame[text.length + 1] = HexConst.ETX;
        frame[text.length + 2] = Utils.computeLrc(frame, 1, text.length + 2);
        for (int tries = 0; tries < 3; tries++) {
            serialPort.writeData(frame, frame.length);
            int answer = nextByte(System.currentTimeMillis() + ACK_TIMEOUT);
            if (answer == HexConst.ACK) {
                return true;
            }
            Log.d(TAG, "no ACK: " + answer);
            if (answer != HexConst.NAK) {
                break;
            }
        }
        lastError = new LastError(Errs.READER_NOT_CONNECTED, "No answer from Reader");
        return false;
    }

    /**
     * Reads one message into cardData.buffer and answers it with ACK, or NAK on a bad LRC.
     * Returns the text split at FS, or null when no good message came in time.
     */
    private String[] receive(int timeout) {
        byte[] buf = cardData.buffer;
        long deadline = System.currentTimeMillis() + timeout;
        Utils.SERIAL_STATES state = Utils.SERIAL_STATES.WAIT_START;
        int len = 0;
        int b;
        while ((b = nextByte(deadline)) != -1) {
            switch (state) {
                case WAIT_START:
                    if (b == HexConst.STX) {
                        buf[0] = HexConst.STX;
                        len = 1;
                        state = Utils.SERIAL_STATES.WAIT_MESSAGE;
                    }
                    break;
                case WAIT_MESSAGE:
                    if (len == buf.length - 1) {
                        Log.d(TAG, "message exceeds buffer");
                        state = Utils.SERIAL_STATES.WAIT_START;
                        break;
                    }
                    buf[len++] = (byte) b;
                    if (b == HexConst.ETX) {
                        state = Utils.SERIAL_STATES.WAIT_LRC;
                    }
                    break;
                case WAIT_LRC:
                    buf[len] = (byte) b;
                    if (Utils.checkLrc(len, buf)) {
                        serialPort.writeData(new byte[] { HexConst.ACK }, 1);
                        return new String(buf, 1, len - 2).split(String.valueOf((char) HexConst.FS), -1);
                    }
                    serialPort.writeData(new byte[] { HexConst.NAK }, 1);
                    state = Utils.SERIAL_STATES.WAIT_START;
                    break;
            }
        }
        lastError = new LastError(Errs.ERROR_3391_VERIFONEMX, "Time out on Reader");
        return null;
    }

    /**
     * Next byte from the port, or -1 when none came before the deadline.
     */
    private int nextByte(long deadline) {
        while (readPos >= readLen) {
            readPos = 0;
            readLen = serialPort.readData(readBuf);
            if (readLen < 0) {
                readLen = 0;
                return -1;
            }
            if (readLen == 0) {
                if (System.currentTimeMillis() > deadline) {
                    return -1;
                }
                Utils.waitQuiet(50);
            }
        }
        return readBuf[readPos++] & 0xff;
    }
}
