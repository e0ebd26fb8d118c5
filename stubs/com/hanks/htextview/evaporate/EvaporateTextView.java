// Stand-in for the HTextView library's EvaporateTextView: a TextView whose animateText shows the new text.
package com.hanks.htextview.evaporate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EvaporateTextView extends TextView {

    public EvaporateTextView(Context context) {
        super(context);
    }

    public EvaporateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvaporateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animateText(CharSequence text) {
        setText(text);
    }
}
