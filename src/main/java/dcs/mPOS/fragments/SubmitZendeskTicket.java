/*
 * Dialog that collects free-text support details, sends them through a ZendeskRequest, and reports
 * the outcome to a GetResultListener. The send button runs submitZendeskIssue, which rejects empty
 * text with a toast, locks the form with lockScreen, and starts the request. The request's
 * callback then forwards the result through onResult and closes the dialog. Cancel only dismisses,
 * without notifying the listener.
 */
package dcs.mPOS.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.httpRequest.ZendeskRequest;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

public class SubmitZendeskTicket extends DialogFragment{
    private GetResultListener mResultListener;
    private EditText detail;
    private TextView wait;
    private BootstrapButton sendEmail,btnCancel;
    private MLog mLog;

    public void setResultListener(GetResultListener eventListener) {
        mResultListener = eventListener;
    }

    /**
     * Forwards to the registered listener, if any. On success the result passed is null; on
     * failure it is the request's result text.
     */
    public void onResult(String result, Boolean success) {
        if (mResultListener != null) {
            mResultListener.onCommitFinish(result, success);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(), PosConfig.Language);
        View v = inflater.inflate(R.layout.submit_ticket_fragment_layout, container, false);

        // A new mLog is created on every view creation, tagged with the class's simple name.
        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());
        mLog.d("Submit Zendesk Ticket");

        getDialog().setTitle(DcsSacoaUtils.getResourceString("title_support_request",getActivity().getApplicationContext()));

        detail = (EditText)v.findViewById(R.id.txt_support_detail);
        wait = (TextView)v.findViewById(R.id.txt_support_wait);
        sendEmail = (BootstrapButton)v.findViewById(R.id.btn_support_sendEmail);
        btnCancel = (BootstrapButton)v.findViewById(R.id.btn_support_cancel);

        sendEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitZendeskIssue();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return v;
    }

    private void submitZendeskIssue(){
        if(detail.getText() == null || detail.getText().toString().isEmpty()){
            Toast.makeText(getActivity().getApplicationContext(), DcsSacoaUtils.getResourceString("title_support_error_data_empty", getActivity().getApplicationContext()), Toast.LENGTH_LONG).show();
            return;
        }
        // Locking before execute disables send, cancel and the text field, so a second submission
        // cannot start while one is pending.
        lockScreen(true);
        ZendeskRequest issue = new ZendeskRequest(detail.getText().toString(),getActivity().getApplicationContext());
        issue.setResultListener(new GetResultListener() {
            @Override
            public void onCommitFinish(String result, Boolean isSuccess) {
                if(isSuccess){
                    onResult(null,isSuccess);
                    // getDialog() can be null if the fragment has already been dismissed or
                    // detached when the callback arrives, so it is checked before dismissing.
                    if(getDialog() != null) getDialog().dismiss();
                }else{
                    // On failure the form is unlocked before the listener is told, and the dialog
                    // is still dismissed afterwards.
                    lockScreen(false);
                    onResult(result,false);
                    if(getDialog() != null) getDialog().dismiss();
                }
            }
        });
        issue.execute();
    }

    /**
     * Passing true shows the wait label and disables every input; passing false reverses each
     * change, using INVISIBLE so the label keeps its layout space.
     */
    private void lockScreen(Boolean lock){
        if(lock){
            wait.setVisibility(View.VISIBLE);
            sendEmail.setEnabled(false);
            btnCancel.setEnabled(false);
            detail.setEnabled(false);
        }else{
            wait.setVisibility(View.INVISIBLE);
            sendEmail.setEnabled(true);
            btnCancel.setEnabled(true);
            detail.setEnabled(true);
        }
    }
}
