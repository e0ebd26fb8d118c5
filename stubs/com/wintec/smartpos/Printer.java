// Stand-in for the Wintec smartpos SDK's Printer: initPrinter starts a job, appended texts and
// images are put on the paper by startPrint, takePaperLine feeds blank lines. A run reads the
// paper with Printer.getPaper() (Strings and Bitmaps in order) or Printer.getPrintedText().
package com.wintec.smartpos;

import android.graphics.Bitmap;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.TextEntity;

import java.util.ArrayList;
import java.util.List;

public class Printer {

    private static final List<Object> paper = new ArrayList<Object>();

    private final List<Object> job = new ArrayList<Object>();

    public void initPrinter() {
        job.clear();
    }

    public void appendTextEntity(TextEntity entity) {
        job.add(entity.getText());
    }

    public void appendImage(Bitmap image, Align align) {
        if (image == null) {
            throw new IllegalArgumentException("No image");
        }
        job.add(image);
    }

    public void startPrint() {
        synchronized (paper) {
            paper.addAll(job);
        }
        job.clear();
    }

    public void takePaperLine(int lines) {
        synchronized (paper) {
            for (int i = 0; i < lines; i++) {
                paper.add("\n");
            }
        }
    }

    /** For a run: everything printed, in order. */
    public static List<Object> getPaper() {
        synchronized (paper) {
            return new ArrayList<Object>(paper);
        }
    }

    /** For a run: the printed texts joined. */
    public static String getPrintedText() {
        StringBuilder sb = new StringBuilder();
        for (Object item : getPaper()) {
            if (item instanceof String) {
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
