// Stand-in for the evretec terminal SDK's CardReader. searchCard(mode, timeoutSec) searches the
// readers in mode (bit 1 magnetic, bit 4 contactless) until a card comes, stopSearch or the
// timeout (then the contactless callback, or the magnetic one, gets 1). A run presents a card
// during a search with CardReader.getInstance().swipeMagCard(track1) or
// tapRfCard(cardType, uid, atqa, keyA, blocks); MagneticCard and MifareCard then read that card.
package com.evretec.smartposapi.card;

import com.evretec.smartposapi.magcard.CardInfo;

import java.util.Timer;
import java.util.TimerTask;

public class CardReader {

    public static final int MODE_MAG = 1;
    public static final int MODE_RF = 4;

    private static CardReader self;

    private MagCardSearchCallback magCallback;
    private RfSearchCallback rfCallback;
    private int searchMode;
    private Timer timer;

    /** The last card swiped. */
    public CardInfo magCard;
    /** The contactless card in the field: its UID, key A and 16-byte blocks. */
    public byte[] rfUid;
    public byte[] rfKeyA;
    public byte[][] rfBlocks;

    public static synchronized CardReader getInstance() {
        if (self == null) {
            self = new CardReader();
        }
        return self;
    }

    public void setMagCardSearchCallback(MagCardSearchCallback callback) {
        magCallback = callback;
    }

    public void setRfSearchCallback(RfSearchCallback callback) {
        rfCallback = callback;
    }

    public synchronized void searchCard(int mode, int timeoutSec) {
        stopSearch(searchMode);
        searchMode = mode;
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int mode = endSearch();
                if ((mode & MODE_RF) != 0 && rfCallback != null) {
                    rfCallback.onSearchResult(1, 0, null, null);
                } else if ((mode & MODE_MAG) != 0 && magCallback != null) {
                    magCallback.onSearchResult(1);
                }
            }
        }, timeoutSec * 1000L);
    }

    public synchronized void stopSearch(int mode) {
        searchMode &= ~mode;
        if (searchMode == 0 && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isMagOpen() {
        return (searchMode & MODE_MAG) != 0;
    }

    /** Ends the search, giving the modes that were searched. */
    private synchronized int endSearch() {
        int mode = searchMode;
        stopSearch(mode);
        return mode;
    }

    /** For a run: swipes a card. False when no magnetic search is running. */
    public boolean swipeMagCard(String track1) {
        synchronized (this) {
            if (!isMagOpen()) {
                return false;
            }
            endSearch();
            magCard = new CardInfo(track1);
        }
        magCallback.onSearchResult(0);
        return true;
    }

    /** For a run: puts a contactless card in the field. False when no contactless search is running. */
    public boolean tapRfCard(int cardType, byte[] uid, byte[] atqa, byte[] keyA, byte[][] blocks) {
        synchronized (this) {
            if ((searchMode & MODE_RF) == 0) {
                return false;
            }
            endSearch();
            rfUid = uid;
            rfKeyA = keyA;
            rfBlocks = blocks;
        }
        rfCallback.onSearchResult(0, cardType, uid, atqa);
        return true;
    }
}
