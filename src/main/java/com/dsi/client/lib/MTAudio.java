package com.dsi.client.lib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * MagTek uDynamo card reader on the headset jack. No audio decoding is done here: getCard waits
 * for card data that no swipe delivers, and times out.
 */
public class MTAudio {

    private static MTAudio instance;

    private final Context context;
    private String cardData;

    private MTAudio(Context context) {
        this.context = context;
    }

    /**
     * Singleton. The context of the first caller's parent activity is kept.
     */
    static MTAudio getInstance(ClientActivity ca) {
        if (instance == null) {
            instance = new MTAudio(ca.getContext());
        }
        return instance;
    }

    /**
     * The reader counts as connected while something is plugged into the headset jack.
     */
    boolean setUp() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean connected = audioManager.isWiredHeadsetOn();
        Log.d("MTAUDIO", "reader connected: " + connected);
        return connected;
    }

    /**
     * Waits up to 30 s for a swipe. Returns the card data, or null on a timeout.
     */
    synchronized String getCard() {
        cardData = null;
        long deadline = System.currentTimeMillis() + 30000;
        while (cardData == null) {
            long timeLeft = deadline - System.currentTimeMillis();
            if (timeLeft <= 0) {
                Log.d("MTAUDIO", "timed out");
                return null;
            }
            try {
                wait(timeLeft);
            } catch (InterruptedException e) {
                Log.d("MTAUDIO", "interrupted wait");
                return null;
            }
        }
        return cardData;
    }
}
