/*
 * EditText that applies the regular Roboto typeface from TypefaceCache in each of its three
 * constructors, so typed and preset text use it whether the field comes from XML or from code.
 */
package com.lorvivel.dashboard.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorvivel.core.TypefaceCache;

public class RobotoRegularBaseEditText extends EditText {

    public RobotoRegularBaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface();
    }

    public RobotoRegularBaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    public RobotoRegularBaseEditText(Context context) {
        super(context);

        applyTypeface();
    }

    private void applyTypeface() {
        // Skipped in the layout editor preview. Any exception while getting or setting the
        // typeface is printed and swallowed, which leaves the default typeface so construction
        // never fails.
        if (isInEditMode()) {
            return;
        }

        try {

            Typeface robotoRegularTypeface = TypefaceCache.getInstance(getContext())
                    .getRobotoRegularTypeface();
            setTypeface(robotoRegularTypeface);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
