/*
 * Shows a registration key taken from the "key" argument, lets the user copy it to the clipboard
 * or send it by email, and collects the activation code the user types back. The outcome reaches
 * the caller only through the GetResultListener given to setResultListener. OK passes the
 * cleaned-up code with allow true. Cancel, or a failure to read the arguments, passes an error
 * text with allow false. The dialog is dismissed after each of these reports.
 */
package dcs.mPOS.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestActivation extends DialogFragment {

    private MLog mLog;
    private GetResultListener mResultListener;
    private EditText txtCode;
    private String key;
    private TextView lblkey;

    public void setResultListener(GetResultListener eventListener) {
        mResultListener = eventListener;
    }

    /**
     * Results are dropped without notice when no listener was set. On OK the first argument
     * carries the activation code, not an error text.
     */
    public void onResult(String errorMsg, Boolean allow) {
        if (mResultListener != null) {
            mResultListener.onCommitFinish(errorMsg, allow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The configured language is applied before the layout is inflated.
        DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(), PosConfig.Language);
        View v = inflater.inflate(R.layout.activation_fragment_layout, container, false);

        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
        mLog.d("Starting Activation Proccess...");
        lblkey = (TextView) v.findViewById(R.id.lbl_activation_key);
        txtCode = (EditText) v.findViewById(R.id.txtActivationCode);

        Bundle arguments = getArguments();
        // Only a null arguments bundle ends up in the catch. A bundle without "key" leaves key
        // null and the label empty, and copyClipboard then reports an empty box.
        try {
            key = arguments.getString("key");
            lblkey.setText(key);
        } catch (Exception e) {
            onResult("Error: Error Getting Key", false);
            mLog.e("Error:Error Getting Key");
            // Dismissing does not end this method: the buttons are still wired and the view is
            // still returned.
            getDialog().dismiss();
        }
        mLog.d("Key: " + key);
        getDialog().setTitle(DcsSacoaUtils.getResourceString("lbl_input_registry_key", getActivity().getApplicationContext()));

        BootstrapButton cp = (BootstrapButton) v.findViewById(R.id.btn_activation_copy);
        BootstrapButton sendEmail = (BootstrapButton) v.findViewById(R.id.btn_activation_sendEmail);
        BootstrapButton btnOK = (BootstrapButton) v.findViewById(R.id.btn_activation_ok);
        BootstrapButton btnCancel = (BootstrapButton) v.findViewById(R.id.btn_activation_cancel);

        cp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyClipboard();
            }
        });

        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKeyByEmail();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Carriage returns, newlines and spaces are removed anywhere in the text, and trim
                // then drops other leading or trailing whitespace. For example " AB12 CD\n"
                // becomes "AB12CD". An empty field is still reported with allow true.
                onResult(txtCode.getText().toString().replace("\r", "").replace(" ", "").replace("\n", "").trim(), true);
                // The result is reported before the dialog closes, so the listener runs while the
                // fragment is still attached.
                getDialog().dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResult("User Abort", false);
                getDialog().dismiss();
            }
        });

        return v;
    }

    private void copyClipboard() {
        String toCopy = lblkey.getText().toString();

        // The label is empty when no key was supplied. In that case nothing is copied and a longer
        // toast is shown instead.
        if (!toCopy.isEmpty()) {

            // Below API level 11 only the older text clipboard exists. From API 11 on, the content
            // clipboard takes a labelled ClipData.
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(toCopy);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Registration key", toCopy);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getActivity().getApplicationContext(), "Key Copied", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Key Box is Empty.", Toast.LENGTH_LONG).show();
        }

    }

    private void sendKeyByEmail() {

        String[] emails = {"support@vendor.example"};
        try {
            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The body holds the device's current local time, in yyyy-MM-dd HH:mm:ss form,
            // followed by the key field, which may be null.
            String txt = "Date: " + dt1.format(new Date()) + "\r\n Key: " + key;
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Request Activation Code");
            emailIntent.putExtra(Intent.EXTRA_TEXT, txt);
            // The chooser lets the user pick which installed app sends the message. Request code 1
            // identifies this launch. Any exception while building or starting the intent is
            // logged and shown as a toast.
            startActivityForResult(Intent.createChooser(emailIntent, "Pick an Email provider"), 1);
        } catch (Exception e) {
            mLog.e("Can not Send Activation Key. Ex: " + e.getMessage());
            Toast.makeText(getActivity().getApplicationContext(), "Can Not Send Activation Key", Toast.LENGTH_LONG).show();
        }

    }
}
