/*
 * A TextView that reads an optional fontName attribute from XML and, when it is set, loads that
 * file from the assets fonts folder as its typeface.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltatia.ecobici.R;

/**
 * Text View implementation with custom typefaces support
 */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
        // A view created in code has no XML attributes, so it keeps the default typeface.
        applyCustomFont(null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(attrs);
    }

    private void applyCustomFont(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray attributeArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.MyTextView);

            // A missing fontName attribute returns null.
            String fontName = attributeArray.getString(R.styleable.MyTextView_fontName);
            if (fontName != null) {
                // fontName is a file name inside assets/fonts, extension included:
                // fontName="MyFont.ttf" loads fonts/MyFont.ttf. createFromAsset throws if that
                // file does not exist.
                Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(customFont);
            }
            // Recycled whether or not a font was found, because TypedArray instances are pooled
            // and must be handed back.
            attributeArray.recycle();
        }
    }
}
