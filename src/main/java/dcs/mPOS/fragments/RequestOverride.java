/*
 * Asks for a card swipe to authorize an override for the product id given under "productId". Each
 * card read sends a GetOverrideAccess request with that card and product. Success is reported
 * through the GetResultListener as an empty text with allow true, and failure as "Authorization
 * Failed: " plus the reason. The aborted flag starts true and means no result has been reported
 * yet. Whichever comes first (an argument error, a finished request, or onDetach) reports and
 * clears it, so later outcomes are not passed on.
 */
package dcs.mPOS.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetOverrideListener;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.httpRequest.GetOverrideAccess;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

public class RequestOverride extends DialogFragment {

    public iReaderUSB usbReader;
    /**
     * True until a result has been sent to the listener.
     */
    private Boolean aborted = true;
    private int productId;
    private MLog mLog;
    private GetResultListener mResultListener;
    private TextView txtCardNro;

    public void setResultListener(GetResultListener eventListener) {
        mResultListener = eventListener;
    }

    public void onResult(String errorMsg, Boolean allow) {
        if (mResultListener != null) {
            mResultListener.onCommitFinish(errorMsg, allow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(), PosConfig.Language);
        View v = inflater.inflate(R.layout.override_access_layout, container, false);

        txtCardNro = (TextView) v.findViewById(R.id.txtSwipeCard);
        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

        Bundle arguments = getArguments();
        try {
            // getInt throws only when the bundle itself is null. A bundle without "productId"
            // returns 0 with no exception, and 0 is then used as the product id.
            productId = arguments.getInt("productId");
        } catch (Exception e) {
            onResult("Error: Empty Product ID", false);
            aborted = false;
            mLog.e("Error: Empty Product ID. Fragment Aborted");
            getDialog().dismiss();
        }

        // This still runs after the error path dismissed the dialog. Any request it starts then
        // returns early, because aborted is already false.
        initReader();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reaching detach with aborted still true means the user closed the dialog before any
        // request answered, so an abort result is sent.
        if (aborted) {
            disableReading();
            mLog.d("Override Fragment Closed. Aborted by User.");
            onResult("Authorization Aborted by User.", false);
            // The abort is the result: a request still pending then reports nothing more.
            aborted = false;
        } else {
            mLog.d("Override Fragment Closed.");
        }
    }

    public void initReader() {
        CardDataEventListener mListener;
        mListener = new CardDataEventListener() {

            @Override
            public void onDataChange(final int result) {

                getActivity().runOnUiThread(new Runnable()

                {
                    @Override
                    public void run() {
                        // update TextView here!
                        try {

                            // There is no busy flag here, so each card read starts its own
                            // request. Only the first to finish is reported; the rest stop at the
                            // aborted check.
                            switch (result) {
                                //RFID Card received
                                case 0:
                                    mLog.d("USB Reader: Valid Track1 Card: " + usbReader.getTrack1());
                                    requestOverride(usbReader.getTrack1());
                                    break;
                                //Reader status changes
                                case 1:
                                    mLog.i("USB Reader: " + usbReader.getStatus());

                                    break;
                                case 2:
                                    mLog.i("USB Reader: " + usbReader.getStatus());

                                    break;
                                case 3:
                                    mLog.e("USB Reader: " + usbReader.getStatus());

                                    break;
                                //Invalid Track/Card Information
                                case 4:
                                    mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());

                                    break;
                                //Unsuported RFID or Barcode
                                case 6:
                                    Toast.makeText(getActivity().getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
                                    mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("USB Reader", "Failed at ZeroCards Activity. Ex: " + e.getMessage());
                        }
                    }
                });

                // For a reader named "wintec" the device is reopened after each event, unless the
                // singleton reader is paused. This runs without waiting for the posted Runnable.
                if (usbReader != null && usbReader.getReaderName().equals("wintec") && !SingletonReader.isPaused()) {
                    usbReader.openDevice();
                }

            }
        };
        //Get the USB Reader singleton and start it
        usbReader = SingletonReader.getInstance(getActivity().getApplicationContext(), PosConfig.USB_READER_NAME, mListener);
        SingletonReader.startReader();
    }

    private void disableReading() {
        try {
            if (usbReader != null) {
                usbReader.removeListener();
                mLog.d("USB Reader Disabled");
            }
        } catch (Exception ex) {
            mLog.e("disableReading Ex: " + ex.getMessage());
        }
    }

    private void requestOverride(String cardNro) {

        // Shows the reader's current track, which is the same value that the card-read case passed
        // in as cardNro.
        txtCardNro.setText(usbReader.getTrack1());

        final GetOverrideAccess override = new GetOverrideAccess(cardNro, productId);
        final String _cardNro = cardNro;
        override.setResultListener(new GetOverrideListener() {
            @Override
            public void onAuthorizationFinish(String result, Boolean success) {
                // A result has already been sent, by an earlier request or by onDetach, so this
                // one is dropped.
                if (!aborted) {
                    return;
                }

                if (success) {
                    disableReading();
                    // aborted is cleared before dismiss. The onDetach that follows the dismissal
                    // therefore only logs, and does not report a second, aborted result.
                    aborted = false;
                    mLog.i("Override Authorized. Product ID: " + productId + " Card: " + _cardNro);
                    onResult("", true);
                    getDialog().dismiss();
                    override.cancel(true);
                } else {
                    // The failure path clears the flag before dismissing for the same reason, so
                    // the caller gets exactly the failure text.
                    aborted = false;
                    disableReading();
                    mLog.e("Override Failed. Product ID: " + productId + " Card: " + _cardNro + " Reason: " + result);
                    onResult("Authorization Failed: " + result, false);
                    getDialog().dismiss();
                    override.cancel(true);
                }
            }
        });
        override.execute();
    }

}
