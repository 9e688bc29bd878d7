/*
 * TextView that applies the light Roboto typeface from TypefaceCache in each of its three
 * constructors, so it takes effect whether the view is inflated from XML or created in code.
 */
package com.lorvivel.dashboard.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvivel.core.TypefaceCache;

public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface();
    }

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface();
    }

    public RobotoLightTextView(Context context) {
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

            Typeface robotoLightTypeface = TypefaceCache.getInstance(getContext())
                    .getRobotoLightTypeface();
            setTypeface(robotoLightTypeface);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
