/*
 * Barcode capture screen that leaves setup to the scanner library's CaptureActivity and only adds
 * its own onCreate after the parent's.
 */
package dcs.mPOS.utils;

import android.graphics.Matrix;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Barcode capture activity
 */
public class ScanActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Matrix matrix = new Matrix();

        //horizontal mirror matrix
        matrix.postScale(-1.0f, 1.0f);

    }

}
