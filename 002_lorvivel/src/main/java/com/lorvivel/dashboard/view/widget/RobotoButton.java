/*
 * Button that applies the regular Roboto typeface from TypefaceCache in each constructor, so
 * XML-inflated and code-built instances look the same.
 */
package com.lorvivel.dashboard.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorvivel.core.TypefaceCache;

public class RobotoButton extends Button {
    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

       applyTypeface();
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface();
    }

    public RobotoButton(Context context) {
        super(context);

        applyTypeface();
    }

    private void applyTypeface() {
        // Returns early in the layout editor preview. Any exception from the cache is printed and
        // swallowed, so the button keeps its default typeface and still constructs.
        if(isInEditMode()){
            return;
        }

        try{
            Typeface robotoTypeface = TypefaceCache.getInstance(getContext()).getRobotoRegularTypeface();

            setTypeface(robotoTypeface);

        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
