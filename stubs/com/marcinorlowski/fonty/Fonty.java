// Stand-in for the Fonty library: sets the typeface of every TextView in a view tree. The app
// ships no font files, so each TextView gets the sans-serif family in the style it already has.
package com.marcinorlowski.fonty;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fonty {

    public static void setFonts(Activity activity) {
        setFonts((ViewGroup) activity.getWindow().getDecorView());
    }

    public static void setFonts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                Typeface typeface = textView.getTypeface();
                textView.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                        typeface == null ? Typeface.NORMAL : typeface.getStyle()));
            }
        }
    }
}
