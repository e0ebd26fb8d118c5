// Stand-in for the IDTech UniMag SDK's uniMagReader (audio-jack swipe reader). A run plays the
// swipe with the static swipeCard(flag, data), which hands the raw card data to the listening
// reader's uniMagReaderMsg while a swipe is started; a started swipe with no card times out.
package IDTech.MSR.uniMag;

import android.content.Context;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class uniMagReader {

    private static uniMagReader listening;

    private final uniMagReaderMsg msg;
    private int timeoutSec;
    private String xmlPath;
    private boolean swiping;
    private Timer timer;

    public uniMagReader(uniMagReaderMsg msg, Context context) {
        this.msg = msg;
    }

    public void setTimeoutOfSwipeCard(int seconds) {
        timeoutSec = seconds;
    }

    public void setSaveLogEnable(boolean enable) {
        // the stand-in writes no log
    }

    public void registerListen() {
        listening = this;
    }

    public void unregisterListen() {
        if (listening == this) {
            listening = null;
        }
    }

    public void setXMLFileNameWithPath(String path) {
        xmlPath = path;
    }

    public boolean loadingConfigurationXMLFile(boolean update) {
        return xmlPath != null && new File(xmlPath).canRead();
    }

    public synchronized boolean startSwipeCard() {
        if (listening != this) {
            return false;
        }
        stopSwipeCard();
        swiping = true;
        if (timeoutSec > 0) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (uniMagReader.this) {
                        if (!swiping) {
                            return;
                        }
                        swiping = false;
                    }
                    msg.onReceiveMsgTimeout("Swipe card timeout");
                }
            }, timeoutSec * 1000L);
        }
        msg.onReceiveMsgToSwipeCard();
        return true;
    }

    public synchronized void stopSwipeCard() {
        swiping = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void release() {
        stopSwipeCard();
        unregisterListen();
    }

    /** For a run: swipes a card on the listening reader. False when no swipe is waiting. */
    public static boolean swipeCard(byte flagOfCardData, byte[] cardData) {
        uniMagReader reader = listening;
        if (reader == null) {
            return false;
        }
        synchronized (reader) {
            if (!reader.swiping) {
                return false;
            }
            reader.stopSwipeCard();
        }
        reader.msg.onReceiveMsgProcessingCardData();
        reader.msg.onReceiveMsgCardData(flagOfCardData, cardData);
        return true;
    }
}
