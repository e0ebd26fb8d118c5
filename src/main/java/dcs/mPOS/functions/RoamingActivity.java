/*
 * Runs a card-swipe roaming screen: a USB card reader event starts a chain of three network
 * requests whose progress and outcome are written to the result label. onCreate reads the Function
 * extra and builds one progress dialog, which showDialog and hideDialog reuse for every step.
 * onResume attaches a reader listener and onPause removes it. A valid swipe calls TPILogin, whose
 * success stores the employee id and token in PosConfig.glb_tpiConfig and calls InitRoaming. Its
 * success starts CheckRoamingResult, which re-polls every 3 s while the response says to keep
 * waiting, then hands the final response to showRoamingResult and, for a completed status, to
 * showRoamingCompleted.
 */
package dcs.mPOS.functions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.RoamingResponse;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.eventListeners.ResultStatusListener;
import dcs.mPOS.eventListeners.RoamingStatusListener;
import dcs.mPOS.eventListeners.TPIAuthListener;
import dcs.mPOS.httpRequest.TPIGetAuth;
import dcs.mPOS.httpRequest.TPIInitRoaming;
import dcs.mPOS.httpRequest.TPIRoamingGetResult;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.NumberFormat;

/**
 * Each step runs in a listener callback on the UI thread, so the activity fields below are the
 * only state carried from one request to the next.
 */
public class RoamingActivity extends Activity {


    /**
     * Shows the swiped card number, or an error text when the function cannot start.
     */
    private TextView txtSourceCard;
    /**
     * Holds the current step's status text and, at the end, the roaming outcome; its colour is
     * changed only by showInfo.
     */
    private TextView txtRoamingResult;
    /**
     * Read from the "function" extra; onResume starts the reader only when it is non-null.
     */
    private Function mFunction;
    private MLog mLog;
    /**
     * Built once in setWaitDialog; stays null if onCreate threw first, and then showDialog and
     * hideDialog do nothing.
     */
    private ProgressDialog pDialog;
    /**
     * Assigned in initReader; the listener code checks it for null because events can arrive
     * before that assignment returns.
     */
    private iReaderUSB usbReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
        setContentView(R.layout.func_roaming_layout);
        setRequestedOrientation(PosConfig.ORIENTATION);
        txtSourceCard = (TextView) this.findViewById(R.id.lblRoamingSwipeCard);
        txtRoamingResult = (TextView) this.findViewById(R.id.txtRoamignResult);
        mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

        try {
            // getExtras() returns null when the intent carries no extras; the resulting
            // NullPointerException lands in the catch below and shows the same error text.
            mFunction = (Function) getIntent().getExtras().getSerializable("function");
            if (mFunction == null) {
                txtSourceCard.setTextColor(Color.RED);
                txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", this));
                mLog.e("Error Starting Function, Empty Function Intent.");
            }
            // Runs even when mFunction is null, but is skipped if the lines above threw.
            setWaitDialog();
        } catch (Exception ex) {
            txtSourceCard.setTextColor(Color.RED);
            txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", this));
            mLog.e("Error Starting Function. " + ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives 903 on back; the two buttons finish without setting a result, so the
        // caller sees the default cancelled result.
        setResult(903);
        mLog.i("Back Button Pressed, Switching To Previous Activity");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Removing the listener before pausing means a swipe made while another screen is in front
        // is not handled here; onResume attaches a new one.
        disableReading();
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if (mFunction != null) {
                // Called on every resume, so each resume builds a new listener object and hands it
                // to the reader.
                initReader();
            } else {
                txtSourceCard.setTextColor(Color.RED);
                txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", this));
                mLog.e("Error Starting Function, Empty Function Intent.");
            }
        } catch (Exception e) {
            txtSourceCard.setTextColor(Color.RED);
            txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", this));
            mLog.e("(Roaming) Unexpected Error Starting USB Reader: " + e.getMessage());
        }
        super.onResume();
    }

    /**
     * Both buttons only close the screen; neither undoes a request already sent.
     */
    public void btnCommit(View v) {
        finish();
    }

    public void btnCancel(View v) {
        mLog.d("Function Aborted by User.");
        finish();
    }

    public void initReader() {
        // The callback may run off the UI thread, so every view update is posted through
        // runOnUiThread.
        CardDataEventListener mListener = new CardDataEventListener() {
            @Override
            public void onDataChange(final int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Code 0 starts login with track 1, codes 1 to 3 are only logged, 4
                            // clears the card label, 6 shows a toast; any other code is ignored.
                            switch (result) {
                                case 0:
                                    if (usbReader == null) return;

                                    // A track 1 of "-1" marks an unreadable swipe; no auth is
                                    // started and the invalid-card text is shown.
                                    if (usbReader.getTrack1().equals("-1")) {
                                        showInfo(false, "error_invalid_card");
                                        return;
                                    }
                                    TPILogin(usbReader.getTrack1());
                                    break;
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
                                case 4:
                                    if (usbReader == null) return;
                                    txtSourceCard.setText("");
                                    mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());
                                    break;
                                case 6:
                                    Toast.makeText(getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
                                    mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
                                    break;
                            }
                        } catch (Exception ex) {
                            // Errors here are only logged; for example a non-numeric track 1 makes
                            // TPILogin throw in parseDouble before any dialog is shown, so the
                            // screen stays as it was.
                            Log.e("USB Reader", "Failed at Roaming Activity. Ex: " + ex.getMessage());
                        }
                    }
                });

                // This runs on the listener's thread right after posting the runnable, so the
                // reopen can happen before the UI code above has run.
                if (usbReader != null) {
                    // Wintec readers are reopened after each event
                    if (usbReader.getReaderName().equals("wintec")) {
                        usbReader.openDevice();
                    }
                }
            }
        };
        // The reader comes from SingletonReader with this listener and is started right after.
        usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
        SingletonReader.startReader();
    }

    private void disableReading() {
        try {
            if (usbReader != null) {
                // Only the listener is removed; usbReader keeps its reference, and onResume
                // replaces it through initReader.
                usbReader.removeListener();
                mLog.d("USB Reader Disabled");
            }
        } catch (Exception ex) {
            mLog.e("disableReading Ex: " + ex.getMessage());
        }
    }

    private void TPILogin(String cardNro) {
        // Track 1 is parsed as a double and formatted with the default locale, e.g. "1234567"
        // becomes "1,234,567" in a US locale; the raw string, not this display text, is what is
        // sent on.
        txtSourceCard.setText(NumberFormat.getInstance().format(Double.parseDouble(cardNro)));
        showDialog(null);
        txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_engine_connecting", this));
        mLog.i("Starting TPI Auth for Roaming from Card: " + cardNro);

        TPIGetAuth tpiAuthRequest = new TPIGetAuth();
        // Final copy so the anonymous listener can pass the unformatted card number to
        // InitRoaming.
        final String account = cardNro;
        tpiAuthRequest.setListener(new TPIAuthListener() {
            @Override
            public void onRequestFinish(Boolean success, String errorMsg, TPIAuthResponse result) {
                // The dialog is hidden on every outcome before the result is shown.
                hideDialog();
                if (!success) {
                    mLog.e("TPI Auth Failed: " + errorMsg);
                    showInfo(false, "error_function_stop");
                } else {
                    if (result.authorized) {
                        // Credentials are written to the shared config before InitRoaming is
                        // called, so they are already set when the roaming request is built.
                        PosConfig.glb_tpiConfig.empId = result.empId;
                        PosConfig.glb_tpiConfig.token = result.token;
                        mLog.d("TPI Login Success For Emp ID:" + result.empId);
                        txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_engine_connected", getApplicationContext()));
                        InitRoaming(account);
                    } else {
                        mLog.e("TPI Login Failed Failed: " + result.errorMsg + " Code: " + result.errorCode);
                        showInfo(false, "error_function_stop");
                    }
                }
            }
        });

        tpiAuthRequest.execute();
    }

    private void InitRoaming(String account) {
        showDialog(null);
        txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_starting", getApplicationContext()));
        final TPIInitRoaming tpi_roaming_Start = new TPIInitRoaming(account);
        tpi_roaming_Start.setListener(new ResultStatusListener() {
            @Override
            public void onResultArrived(Boolean success, Integer trnNumber, Integer errorCode, String errorMsg) {
                hideDialog();
                if (success) {
                    mLog.d("Init Roaming Success Trn ID:" + trnNumber.toString());
                    txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_request_acepted", getApplicationContext()));
                    CheckRoamingResult(trnNumber, 1);  // Start Check Result
                } else {
                    mLog.e("Init Roaming Failed, Error Code: " + errorCode.toString() + " Error: " + errorMsg);
                    // -1 leaves the "starting" text in place, 14 shows the no-internet text in
                    // whatever colour the label already has, and any other code shows the stop
                    // error in red.
                    switch (errorCode) {
                        case -1: // no message shown
                            break;
                        case 14:
                            txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_request_failed_no_internet", getApplicationContext()));
                            break;
                        default:
                            showInfo(false, "error_function_stop");
                            break;
                    }
                }
            }
        });
        tpi_roaming_Start.execute();
    }

    private void CheckRoamingResult(final Integer trnNumber, final int retry) {
        // The dialog title carries the attempt count, e.g. retry 3 gives the waiting text, a line
        // break and " 3 / 10"; InitRoaming starts at 1 and each poll adds one, and polling ends
        // only on an error message, keepWaiting false, or a finishing activity.
        showDialog(DcsSacoaUtils.getResourceString("lbl_title_roaming_request_waiting", getApplicationContext()) + "\r\n " + retry + " / 10");
        TPIRoamingGetResult tpi_check_trn = new TPIRoamingGetResult(trnNumber);
        tpi_check_trn.setListener(new RoamingStatusListener() {
            @Override
            public void onResultArrived(String errorMsg, final RoamingResponse response) {
                hideDialog();
                // A non-null error message ends polling and is shown with the fixed prefix; no
                // further request is made.
                if (errorMsg != null) {
                    // Error
                    txtRoamingResult.setText("KGO " + errorMsg);
                } else {
                    // Wait
                    // The 3 s wait runs off the UI thread and also runs before a final result is
                    // shown. An interrupt is ignored.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception ex) {
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The user may have left the screen during the wait.
                                    if (isFinishing()) return;
                                    // Still pending: poll again with the next count, e.g. retry 3
                                    // becomes 4 and the title shows " 4 / 10".
                                    if (response.keepWaiting) {
                                        CheckRoamingResult(trnNumber, (retry + 1));
                                    } else {
                                        showRoamingResult(response);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        tpi_check_trn.execute();
    }

    private void showRoamingResult(RoamingResponse trnResponse) {
        // Only status 8 leads to the amounts display; 2 and 4 have their own timeout texts, while
        // 6, 7 and any other status share one text tagged "(6)", "(7)" or "(-1)" so they can be
        // told apart on screen.
        switch (trnResponse.status) {
            case 2:                           // Timeout - Expired - Not Pick-UP
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_status_pick_timeout", getApplicationContext()));
                mLog.e("Roaming Result Failed, Pickup TimeOut, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber );
                break;
            case 4:                           // Search Timeout
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_status_search_timeout", getApplicationContext()));
                mLog.e("Roaming Result Failed, Search TimeOut, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber );
                break;
            case 6:                           // Read file error
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_status_search_unexpected", getApplicationContext()) + " (6) ");
                mLog.e("Roaming Result Failed, Read File Error, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber );
                break;
            case 7:                           // Invalid Format  
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_status_search_unexpected", getApplicationContext()) + " (7) ");
                mLog.e("Roaming Result Failed, Invalid Response Format, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber );
                break;
            case 8:                           // Completed
                mLog.d("Roaming Status Completed, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber );
                showRoamingCompleted(trnResponse);
                break;
            default:
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_status_search_unexpected", getApplicationContext()) + " (-1) ");
                mLog.e("Roaming Result Failed, Unexpected Error / Status Response, trnId: " + trnResponse.trnId + " cardNumber: " + trnResponse.cardNumber + " Status: " + trnResponse.status );
                break;
        }
    }

    private void showRoamingCompleted(RoamingResponse response) {
        String msg = "";
        // Result 1 builds a multi-line text: the success line, two blank lines, then one line for
        // each non-null amount, all formatted with MONEY_FORMAT, tickets included. For example
        // credits 10 and bonus, courtesy and tickets null gives the success line and a credits
        // line only. An unknown result is only logged, so the label keeps the "request accepted"
        // text.
        switch (response.result) {
            case 1: // Success
                msg = DcsSacoaUtils.getResourceString("lbl_title_roaming_result_success", getApplicationContext()) + "\r\n";
                msg += "\r\n";
                msg += "\r\n";

                if (response.credits != null) msg += DcsSacoaUtils.getResourceString("lblCredits", this) + "       " + PosConfig.MONEY_FORMAT.format(response.credits) + "\r\n";
                if (response.bonus != null) msg += DcsSacoaUtils.getResourceString("lblBonus", this) + "       " + PosConfig.MONEY_FORMAT.format(response.bonus) + "\r\n";
                if (response.courtesy != null) msg += DcsSacoaUtils.getResourceString("lblCourtesy", this) + "       " + PosConfig.MONEY_FORMAT.format(response.courtesy) + "\r\n";
                if (response.tickets != null) msg += DcsSacoaUtils.getResourceString("lblTickets", this) + "       " + PosConfig.MONEY_FORMAT.format(response.tickets) + "\r\n";

                txtRoamingResult.setText(msg);

                mLog.d("Roaming Status Completed, Card Roam Successfully, trnId: " + response.trnId + " cardNumber: " + response.cardNumber);
                break;
            case 2: // Not Found
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_result_not_found", getApplicationContext()));
                mLog.d("Roaming Status Completed, Card Not Found, trnId: " + response.trnId + " cardNumber: " + response.cardNumber);
                break;
            case 3: // Error response
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_result_error", getApplicationContext()));
                mLog.e("Roaming Status Completed, Response with Error , trnId: " + response.trnId + " cardNumber: " + response.cardNumber);
                break;
            case 4: //  Error Timeout
                txtRoamingResult.setText(DcsSacoaUtils.getResourceString("lbl_title_roaming_result_timeout", getApplicationContext()));
                mLog.e("Roaming Status Completed, Response TimeOut , trnId: " + response.trnId + " cardNumber: " + response.cardNumber);
                break;
            default:
                mLog.e("Roaming Result Completed, Unexpected Error / Result Response, trnId: " + response.trnId + " cardNumber: " + response.cardNumber + " Result: " + response.result );
                break;
        }
    }

    private void hideDialog() {
        if (pDialog != null) {
            // dismiss() keeps the same dialog object so showDialog can show it again for the next
            // step.
            pDialog.dismiss();
        }
    }

    public void setWaitDialog() {
        // Builds a fresh indeterminate dialog; non-cancelable so back or an outside touch cannot
        // dismiss it while a request is running.
        if (pDialog != null) {
            pDialog = null;
        }
        pDialog = new ProgressDialog(this, R.style.DialogCustom);
        pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
        pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
    }

    /**
     * A null text restores the default title, so the attempt title set while polling does not
     * carry over into a later step.
     */
    private void showDialog(String txt) {
        if (pDialog != null) {
            if (txt != null) {
                pDialog.setTitle(txt);
            } else {
                pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
            }
            pDialog.show();
        }
    }

    /**
     * The colour set here remains for later setText calls that do not change it, such as the
     * no-internet text in InitRoaming after an earlier red error.
     */
    private void showInfo(Boolean success, String msg) {
        if (success)
            txtRoamingResult.setTextColor(Color.BLACK);
        else txtRoamingResult.setTextColor(Color.RED);
        txtRoamingResult.setText(DcsSacoaUtils.getResourceString(msg, this));
    }


}
