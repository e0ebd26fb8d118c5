/*
 * Shows a payment dialog for a paymode and total, opens the configured USB card reader on resume,
 * and turns a valid swipe into a PaymentDetail for the submit listener. initReader creates the
 * reader on demand and registers a callback whose result codes are handled on the UI thread. Code
 * 0 passes track 1 to returnPayment, which submits and closes the dialog. The reader field is the
 * state shared by these calls. It is closed and nulled on stop and destroy, so the next resume
 * builds a fresh one.
 */
package dcs.mPOS.Payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.DynamagUSB;
import dcs.mPOS.usbReader.SyviviaUSB;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.NumberFormat;

public class Payment_type0 extends DialogFragment {

    private DcsPosSubmitListener submitListener;
    private OnCustomCancelListener cancelListener;
    private TextView lblPaymentTotal;
    private TextView lblMsg, lblPaymentTitle;
    private Paymode pm;
    private Double total;

    private iReaderUSB usbReader;
    private MLog mLog;

    /**
     * Returns a Payment_type3 built with these arguments. onCreateView below reads the same keys.
     */
    public static Payment_type3 newInstance(String total, Paymode pm) {
        Payment_type3 frag = new Payment_type3();
        Bundle args = new Bundle();
        args.putString("total", total);
        args.putSerializable("paymode", pm);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment_type3, container, false);
        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

        lblPaymentTotal = (TextView) rootView.findViewById(R.id.txtPaymentTotal);
        pm = (Paymode) getArguments().getSerializable("paymode");
        // The total must parse as a double. It is displayed through the configured money format.
        total = Double.valueOf(getArguments().getString("total"));
        lblPaymentTotal.setText(PosConfig.MONEY_FORMAT.format(total));

        lblMsg = (TextView) rootView.findViewById(R.id.swipcc);
        DcsSacoaUtils.getResourceString("lblpayment", getActivity().getApplicationContext());
        getDialog().setTitle(pm.name.toString() + " " + DcsSacoaUtils.getResourceString("lblpayment", getActivity().getApplicationContext()));

        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every resume. A reader kept from before is reused, while one closed in onStop is
        // rebuilt.
        initReader(PosConfig.USB_READER_NAME);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnectReader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectReader();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a dialog cancel notifies the cancel listener. The dismiss after a successful swipe
        // does not.
        cancelListener();
        super.onCancel(dialog);
    }

    //USB Reader
    private void disconnectReader() {
        if (usbReader != null) {
            usbReader.closeDevice();
            usbReader = null;
            mLog.d("USB Reader Disconnected");
        }
    }

    /**
     * Reader names are matched after lower-casing and trimming, so " Dynamag " selects DynamagUSB.
     * An unknown name logs and returns before any listener is set or device opened. A newly built
     * reader has its card data cleared, and the listener is set on every call, whether the reader
     * is new or reused.
     */
    public void initReader(String readerName) {
        if (usbReader == null) {
            switch (readerName.toLowerCase().trim()) {
                case "dynamag":
                    usbReader = new DynamagUSB(getActivity().getApplicationContext());
                    break;
                case "syvivia":
                    usbReader = new SyviviaUSB(getActivity().getApplicationContext());
                    break;
            }
            if (usbReader == null) {
                mLog.e("USB Reader: Unknown reader name: " + readerName);
                return;
            }
            usbReader.clearCardData();
        }
        usbReader.setListener(new CardDataEventListener() {
            @Override
            public void onDataChange(final int result) {
                // Callbacks are moved to the UI thread because the handlers update lblMsg and may
                // dismiss the dialog. Any exception inside is logged and swallowed, such as a
                // non-numeric track reaching returnPayment.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (result) {
                                case 0:
                                    // Track 1 is logged masked, while the unmasked value goes to
                                    // returnPayment.
                                    mLog.d("USB Reader: Valid Track1 Card: " + maskCardData(usbReader.getTrack1()));
                                    returnPayment(usbReader.getTrack1());
                                    break;
                                case 1:
                                    mLog.i("USB Reader: " + usbReader.getStatus());
                                    lblMsg.setText("No Reader");
                                    break;
                                case 2:
                                    mLog.i("USB Reader: " + usbReader.getStatus());
                                    break;
                                case 3:
                                    mLog.e("USB Reader: " + usbReader.getStatus());
                                    break;
                                case 4:
                                    mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());
                                    break;
                            }
                        } catch (Exception ex) {
                            Log.e("USB Reader", "Failed at Payment Type 3. Ex: " + ex.getMessage());
                        }
                    }
                });
            }
        });

        // Opens the device only if it is not already open, so a resume with a reused open reader
        // does not open it twice.
        if (!usbReader.isDeviceOpen())
            usbReader.openDevice();
    }

    /**
     * Shows at most the last quarter of the data, capped at 4 characters. For example, 16
     * characters give 12 asterisks plus the last 4, and 10 give 8 plus the last 2. Fewer than 4
     * characters are fully masked, and null returns the text "null".
     */
    private static String maskCardData(String data) {
        if (data == null) {
            return "null";
        }
        int visible = Math.min(4, data.length() / 4);
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < data.length() - visible; i++) {
            masked.append('*');
        }
        return masked.append(data.substring(data.length() - visible)).toString();
    }

    //Payment Type
    public void setDcsPosSubmitListener(DcsPosSubmitListener eventListener) {
        submitListener = eventListener;
    }

    public void onPaymentSubmit(PaymentDetail pmDetail) {
        if (submitListener != null) {
            submitListener.onPaymentSubmit(pmDetail);
        }
    }

    public void onCustomCancelListener(OnCustomCancelListener eventListener) {
        cancelListener = eventListener;
    }

    public void cancelListener() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * The value "-1" marks an invalid card: a toast shows and the dialog stays open for another
     * swipe. Any other value must parse as a number, so "1234567" displays as "1,234,567" in an
     * English locale. A non-numeric value throws before anything is submitted.
     */
    public void returnPayment(String cardNro) {
        if (cardNro.equals("-1")) {
            Toast.makeText(getActivity().getApplicationContext(), DcsSacoaUtils.getResourceString("error_invalid_card", getActivity().getApplicationContext()), Toast.LENGTH_LONG).show();
        } else {
            String data = NumberFormat.getInstance().format(Double.parseDouble(cardNro));
            lblMsg.setText(data);

            //sent data back to process
            PaymentDetail pmDetail = new PaymentDetail(pm.id, total, cardNro, 0.0);
            onPaymentSubmit(pmDetail);
            this.dismiss();
        }
    }
}
