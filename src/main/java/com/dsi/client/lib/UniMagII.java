/*
 * Drives a magstripe reader through the uniMagReader library and receives its callbacks as a
 * uniMagReaderMsg listener. A single shared instance comes from getInstance. initialize creates
 * the reader, registers this object for callbacks, copies a raw XML resource to internal storage
 * and loads it as the reader configuration. startSwipe raises the waitShuttleSwipe flag. The
 * card-data, timeout and disconnect callbacks lower it, and a successful read first fills cardData
 * with the KSN and the hex encrypted track 2. pause, resume, destroy and killLib release or
 * restore the reader around the host's lifecycle.
 */
package com.dsi.client.lib;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UniMagII implements uniMagReaderMsg {
    public static final String ENC_BLOCK_KEY = "EncBlock";
    public static final String KSN_KEY = "KSN";
    private final Context appContext;

    /**
     * Null before initialize and after pause or destroy; every swipe call dereferences it.
     */
    private uniMagReader reader;
    // flag
    private boolean connected;
    /**
     * Starts true, is raised by startSwipe and is lowered by the end-of-swipe callbacks. It is
     * accessed through synchronized methods so that threads see one another's writes.
     */
    private boolean waitShuttleSwipe;
    String ksn;
    String encBlock;
    /**
     * The first Context passed to getInstance is kept; later calls ignore their argument.
     */
    static UniMagII instance;
    private LastError lastError;
    /**
     * Zero means initialize has never run, which tells resume there is no configuration to reload.
     */
    private int configResId;
    /**
     * Null until the first card read; each read replaces it with a new map instead of editing the
     * old one.
     */
    Map<String, String> cardData;
    String logTag = "UMII";
    // ctor
    private UniMagII(Context context) {
        Utils.showThread(logTag, "shuttle ctor");
        appContext = context;
        connected = false;
        waitShuttleSwipe = true;
    }

    protected Map<String, String> getCardData() {
        return cardData;
    }

    protected void setCardData(Map<String, String> cardData) {
        this.cardData = cardData;
    }

    static UniMagII getInstance(Context context) {
        if (instance == null) {
            instance = new UniMagII(context);
        }
        return instance;
    }

    /**
     * Performs all of the steps needed to get
     * a connection to the magstripereader
     */
    public void initialize(int resid) {
        Utils.showThread(logTag, "initialize");
        configResId = resid;
        boolean ok = false;
        if (reader == null) {
            Log.d(logTag, "need reader calling ctor");
            // Passes this object as the listener, so every library event arrives in the
            // onReceiveMsg methods below.
            reader = new uniMagReader(this, appContext);
        }
        if (reader == null) {
            Log.e(logTag, "failure creating reader");
        } else { // have reader
            // now load the config
            this.reader.setTimeoutOfSwipeCard(180);
            this.reader.setSaveLogEnable(false);
            // Registers for reader events before the configuration is copied and loaded.
            this.reader.registerListen();
            String pathToConfig = copyRawXmlToFile(resid);
            if (!MagiStripeParser.fileExists(pathToConfig)) {
                Log.d(logTag, "file does not exist: " + pathToConfig);
                setLastError(new LastError(LastError.Errs.ERROR_3325, "Unable to read configuration data"));
            } else {
                this.reader.setXMLFileNameWithPath(pathToConfig);
                boolean haveConfig = this.reader.loadingConfigurationXMLFile(true);
                Log.d(logTag, "loaded configuration file: " + haveConfig);
                // ok becomes true whenever the configuration file exists, whatever
                // loadingConfigurationXMLFile returned, and that value becomes connected.
                ok = true;
            }
        }
        connected = ok;
    }

    /**
     * Copies the raw resource into a private file in the app files directory, overwriting any
     * earlier copy, and returns its full path. Returns null if any step throws.
     */
    private String copyRawXmlToFile(int resid) {
        String result = null;
        Log.d(logTag, "getXMLFileFromRaw");
        InputStream is;
        FileOutputStream outputStream;
        Log.d(logTag, "in app files dir: " + appContext.getFilesDir().getPath());
        try {
            Resources res = appContext.getResources();
            if (res == null) {
                Log.e(logTag, "null resources");
            }
            String fnOut = "idt_unimagcfg_default.xml";
            is = res.openRawResource(resid);
            byte[] b;
            // Sizes the buffer from available() and fills it with one read call.
            b = new byte[is.available()];
            is.read(b);
            is.close();
            //create file in internal storage
            outputStream = appContext.openFileOutput(fnOut, Context.MODE_PRIVATE);
            outputStream.write(b);
            outputStream.close();
            // the path
            File dir = appContext.getFilesDir();
            // Rebuilds the files directory path from its parent and its own name, then appends the
            // fixed file name.
            String str_path = dir.getParent() + File.separator + dir.getName();
            String xmlFileNameWithPath = str_path + File.separator + fnOut;
            result = xmlFileNameWithPath;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Starts the swipe operation by
     * issuing a command to the uniMagII
     * library
     */
    public boolean startSwipe() {
        // The flag is raised before the library call, so a callback that lowers it during the call
        // is not overwritten afterwards. The reader must exist, so initialize must have run and no
        // pause or destroy may follow without a resume.
        setWaitShuttleSwipe(true);
        boolean ok = reader.startSwipeCard();
        Log.d(logTag, "start swipe returns " + ok);
        return ok;
    }

    /**
     * Stops the swipe operation by
     * issuing the command stopSwipeCard
     */
    public void stopSwipe() {
        // Lowers the flag before the stop, so a waiter is released even if the library sends no
        // timeout callback.
        setWaitShuttleSwipe(false);
        reader.stopSwipeCard();
        Log.d(logTag, "stop swipe");
    }

    /**
     * Returns true if connected to shuttle
     */
    public Boolean isConnected() {
        return connected;
    }

    /**
     * Callback from the UniMagII dll
     *
     * @return always true
     */
    @Override
    public boolean getUserGrant(int arg, String set) {
        return true;
    }

    /**
     * Callback from the UniMagII dll
     */
    @Override
    public void onReceiveMsgAutoConfigProgress(int msg) {
        Log.d(logTag, "onReceiveMsgAutoConfigProgress");
    }

    /**
     * Callback from the UniMagII dll
     * raw track(s) data
     *
     * @param msg   flag of card data
     * @param bytes raw track(s) data
     */
    @Override
    public void onReceiveMsgCardData(byte msg, byte[] bytes) {
        Log.d("CB", "receive card data, thread: " + Thread.currentThread().getId());
        Utils.showThread(logTag, "receiveMsgCardData");
        Log.d("MsgCardData flagOfCardData=" + msg, "CardData received");
        // get data
        Log.d(logTag, "CardData Length" + bytes.length);
        // The card bytes go to MagiStripeParser; validate decides whether KSN and encrypted track
        // 2 are read at all.
        MagiStripeParser uniMagIIParser = new MagiStripeParser(bytes, true);
        boolean ok = uniMagIIParser.validate();
        if (!ok) {
            encBlock = ksn = "";
            Log.d(logTag + "card", "bad read");
        }
        ksn = ok ? uniMagIIParser.getKsn() : "";
        encBlock = ok ? MagiStripeParser.toHex(uniMagIIParser.getEncryptedTrack2()) : "";
        boolean hasT2 = uniMagIIParser.hasT2Data();
        boolean t2Clear = uniMagIIParser.hasFlag2();
        boolean t1Clear = uniMagIIParser.hasFlag1();
        String masked = uniMagIIParser.getClearTrack2();
        Log.d(logTag + "card", String.format("hasT2:%s; has t2 clear %s; has t1clear:%s; t2  masked:%s",
                hasT2, t2Clear, t1Clear, masked));
        Log.d(logTag + " card", "KSN:" + ksn);
        Log.d(logTag + " card", "Acct No Block:" + encBlock);

        // Without track 2 data both entries are empty, even when validation succeeded. Readers of
        // cardData therefore always find both keys.
        if (!hasT2) {
            cardData = new HashMap<>();
            cardData.put(KSN_KEY, "");
            cardData.put(ENC_BLOCK_KEY, "");
        } else {
            cardData = new HashMap<>();
            cardData.put(KSN_KEY, ksn);
            cardData.put(ENC_BLOCK_KEY, encBlock);
        }
        // Runs last, so cardData is complete before the flag drops.
        setWaitShuttleSwipe(false);
        Log.d(logTag + " card", "leaving MsgCardData waitForShuttle: " + waitShuttleSwipe);
    }


    /**
     * Callback from the UniMagII dll
     *
     * @param msg  notification code
     * @param data marshalled commands
     */
    @Override
    public void onReceiveMsgCommandResult(int msg, byte[] data) {
        StringBuilder sb = new StringBuilder(msg + " bytes: ");
        for (int i = 0; i < data.length; ++i) {
            // Each byte is written as "i: " followed by two uppercase hex digits, with no
            // separator between bytes.
            sb.append(String.format("i: %02X", data[i]));
        }
        Log.d(logTag, "onReceiveMsgCommandResult: " + sb.toString());
    }

    /**
     * Indicates connected to the shuttle
     */
    @Override
    public void onReceiveMsgConnected() {
        Utils.showThread(logTag, "onReceiveMsgConnected");
        connected = true;
    }

    /**
     * Indicates disconnected from the shuttle
     */
    @Override
    public void onReceiveMsgDisconnected() {
        Log.d(logTag, "onReceiveMsgDisconnected " + Thread.currentThread().getName());
        // Disconnect and timeout end the wait through the synchronized setter.
        setWaitShuttleSwipe(false);
        connected = false;
    }

    /**
     * ignored
     */
    @Override
    public void onReceiveMsgFailureInfo(int val, String msg) {
        Log.d(logTag, "onReceiveMsgFailureInfo");

    }

    /**
     * @param msg if write failed to SD card
     */
    @Override
    public void onReceiveMsgSDCardDFailed(String msg) {
        Log.d(logTag, "onReceiveMsgSDCardFailed");
    }

    /**
     * generated when the reader times out
     * @param msg which timeout
     */
    @Override
    public void onReceiveMsgTimeout(String msg) {
        Log.d(logTag, "onReceiveMsgTimeout: " + msg);
        setWaitShuttleSwipe(false);
    }

    @Override
    public void onReceiveMsgToConnect() {
        Utils.showThread(logTag, "onReceiveMsgToConnect");
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        Log.d(logTag, "MsgToSwipeCard");
    }

    /**
     * The released reader is dropped; resume() initializes a new one with the last configuration.
     */
    public void pause() {
        if (reader != null) {
            reader.stopSwipeCard();
            reader.unregisterListen();
            reader.release();
            reader = null;
        }
    }

    /**
     * If a reader is still held it only re-registers for events. Otherwise it reruns initialize
     * with the last resource id, and it does nothing if initialize never ran.
     */
    public void resume() {
        if (reader != null){
            reader.registerListen();
        } else if (configResId != 0) {
            initialize(configResId);
        }
    }


    /**
     * Releases the reader if one is held.
     */
    public void destroy() {
        // clean up for exit
        if (reader != null) {
            reader.release();
            reader = null;
        }
    }

    /**
     * Unlike pause, it keeps the reader field set, so a later resume takes the registerListen
     * branch instead of re-initializing.
     */
    public void killLib() {
        if (reader != null) {
            reader.stopSwipeCard();
            reader.unregisterListen();
            reader.release();
        }
    }

    public synchronized boolean isWaitShuttleSwipe() {
        return waitShuttleSwipe;
    }

    public synchronized void setWaitShuttleSwipe(boolean waitForShuttle) {
        Log.d(logTag, "set wait for stripe: " + waitForShuttle);
        this.waitShuttleSwipe = waitForShuttle;
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters autoConfigSettings) {
        Log.d(logTag, "autoconfig completed");
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {
        Log.d(logTag, "autoconfig progress");
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        Log.d(logTag, "processing card data");
    }

    public LastError getLastError() {
        return lastError;
    }

    public void setLastError(LastError lastError) {
        this.lastError = lastError;
    }
}
