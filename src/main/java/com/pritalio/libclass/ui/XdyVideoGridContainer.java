package com.pritalio.libclass.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The layer of the class screen that holds the video cards over the page. */
public class XdyVideoGridContainer extends RelativeLayout {

    public XdyVideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
