/*
 * Shows one game's name, id and one or two prices, taken from the "game" argument, then waits for
 * a card on the shared USB reader. A card read sends a TPIPlayGame request for that game and card.
 * The request's outcome is forwarded to the TPIGamePlayListener, and the dialog is closed. The
 * reader listener is registered in onCreateView and again in onResume, and removed in onDetach.
 * The bussy flag is set when a card is read and cleared when the request finishes or the card
 * number is rejected. While it is set, further swipes are ignored, so only one play is sent at a
 * time.
 */
package dcs.mPOS.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.GamePlayResponse;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.TPIGamePlayListener;
import dcs.mPOS.httpRequest.TPIPlayGame;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

public class RequestGamePlay extends DialogFragment {

    public iReaderUSB usbReader;
    private Game game;
    private Boolean aborted = true;
    private MLog mLog;
    private TextView lblGameName;
    private TPIGamePlayListener mListener;
    private TextView txtPrice0, txtPrice1, txtCardNro;
    private LinearLayout layoutPrice1;
    /**
     * Only read and written on the UI thread, inside the posted Runnable and the request callback.
     */
    private Boolean bussy = false;

    public void setResultListener(TPIGamePlayListener eventListener) {
        mListener = eventListener;
    }

    public void onResponse(Boolean success, String errorMsg, GamePlayResponse response) {
        if (mListener != null) {
            mListener.onRequestFinish(success, errorMsg, response);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(), PosConfig.Language);
        View v = inflater.inflate(R.layout.frag_layout_game_swipe, container, false);

        txtCardNro = (TextView) v.findViewById(R.id.txtSwipeCard);
        txtPrice0 = (TextView) v.findViewById(R.id.txtPrice0);
        txtPrice1 = (TextView) v.findViewById(R.id.txtPrice1);
        layoutPrice1 = (LinearLayout) v.findViewById(R.id.linerLayoutPrice1);
        lblGameName = (TextView) v.findViewById(R.id.lblGameName);

        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

        Bundle arguments = getArguments();
        // A null bundle, a null game or an empty price list each throws inside this block. All of
        // them are reported as "Error: Empty Game" and the dialog is dismissed.
        try {
            game = (Game) arguments.getSerializable("game");
            // requestFeature has to come before the dialog window gets its content, which
            // DialogFragment sets after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            showGameInfo();
            // onResume calls initReader as well, so it runs twice on first display and once more
            // on each return to the foreground.
            initReader();
        } catch (Exception e) {
            onResponse(false, "Error: Empty Game ", null);
            aborted = false;
            mLog.e("Error: No Game Selected. Fragment Aborted");
            getDialog().dismiss();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        initReader();
    }

    private void showGameInfo() {
        lblGameName.setText(game.name + "  ID# " + game.nodeId.toString());
        // The first price must exist. A missing one throws, and onCreateView turns that into an
        // error result.
        txtPrice0.setText(game.priceList.get(0).amount.toString());

        // The second price row appears only when a second, non-null entry exists. Otherwise its
        // whole layout is hidden. For example, a one-entry list shows just txtPrice0.
        if (game.priceList.size() > 1 && game.priceList.get(1) != null) {
            txtPrice1.setText(game.priceList.get(1).amount.toString());
        } else {
            layoutPrice1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener stops reader events reaching a fragment whose getActivity() would
        // now return null.
        disableReading();
    }

    public void initReader() {
        CardDataEventListener mListener;
        mListener = new CardDataEventListener() {

            @Override
            public void onDataChange(final int result) {

                // The result is handled on the UI thread because it updates views and shows
                // toasts.
                getActivity().runOnUiThread(new Runnable()

                {
                    @Override
                    public void run() {
                        // update TextView here!
                        try {
                            // Code 0 is a card read. Codes 1 to 3 are reader status changes: 1 and
                            // 2 are logged as info and 3 as an error. Code 4 is an invalid track
                            // and 6 an unsupported card type. Any other code is ignored.
                            switch (result) {
                                //RFID Card received
                                case 0:
                                    if (usbReader == null) return;
                                    // A swipe that arrives while a play request is pending is only
                                    // logged. Without this check, a second swipe would send a
                                    // second play for the same game.
                                    if(bussy){
                                        mLog.d("Send Play Stopped, Service Busy.");
                                        break;
                                    }
                                    bussy = true;
                                    txtCardNro.setText(usbReader.getTrack1());
                                    sendPlay(usbReader.getTrack1());
                                    break;
                                //Reader status changes
                                case 1:
                                    if (usbReader == null) return;
                                    mLog.i("USB Reader: " + usbReader.getStatus());

                                    break;
                                case 2:
                                    if (usbReader == null) return;
                                    mLog.i("USB Reader: " + usbReader.getStatus());

                                    break;
                                case 3:
                                    if (usbReader == null) return;
                                    mLog.e("USB Reader: " + usbReader.getStatus());

                                    break;
                                //Invalid Track/Card Information
                                case 4:
                                    if (usbReader == null) return;
                                    mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());

                                    break;
                                //Unsuported RFID or Barcode
                                case 6:
                                    Toast.makeText(getActivity().getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
                                    mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("USB Reader", "Failed at Game Play. Ex: " + e.getMessage());
                        }
                    }
                });

                // Runs right after posting, without waiting for the Runnable. For a reader named
                // "wintec" the device is reopened after each event, unless the singleton reader is
                // paused.
                if (usbReader != null && usbReader.getReaderName().equals("wintec") && !SingletonReader.isPaused()) {
                    usbReader.openDevice();
                }

            }
        };
        //Get the USB Reader singleton and start it
        usbReader = SingletonReader.getInstance(getActivity().getApplicationContext(), PosConfig.USB_READER_NAME, mListener);
        SingletonReader.startReader();
    }

    private void sendPlay(String cardNro) {

        // "-1" is treated as a failed read. bussy is cleared here so the next swipe can try again.
        if (cardNro == null || cardNro.equals("-1")) {
            Toast.makeText(getActivity().getApplicationContext(), "Invalid Card Number", Toast.LENGTH_LONG).show();
            bussy = false;
            return;
        }

        mLog.d("Game Play, GameId: " + game.nodeId.toString() + " CardNumber: " + cardNro);
        // Both outcomes report to the caller, close the dialog if one is still attached, cancel
        // the request and clear bussy. On failure the response passed on is null.
        final TPIPlayGame sendPlay = new TPIPlayGame(game.nodeId, cardNro);
        sendPlay.setListener(new TPIGamePlayListener() {
            @Override
            public void onRequestFinish(Boolean success, String errorMsg, GamePlayResponse response) {
                if (success != null && success) {
                    onResponse(true, errorMsg, response);
                    // getDialog() can return null, so the dismiss is guarded.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    bussy = false;
                    sendPlay.cancel(true);
                } else {
                    mLog.e("TPI Games Play Failed: " + errorMsg);
                    onResponse(false, errorMsg, null);
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    sendPlay.cancel(true);
                    bussy = false;
                }
            }
        });
        sendPlay.execute();
    }

    private void disableReading() {
        try {
            if (usbReader != null) {
                usbReader.removeListener();
                mLog.d("USB Reader Disabled");
            }
        } catch (Exception ex) {
            // The log object is checked for null because it is created only in onCreateView.
            if (mLog != null) mLog.e("disableReading Ex: " + ex.getMessage());
        }
    }

}
