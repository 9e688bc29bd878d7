/*
 * FrameLayout that inflates its message layout into itself, themed with LorvivelTheme. It binds
 * the child views, clears their text and hides the combined title/text container, so it starts in
 * the simple-message state. Each button forwards clicks to a listener field that can be assigned
 * at any time after construction. A Handler made at construction can run a hide runnable, and
 * detaching from the window removes that runnable so it cannot fire later.
 */
package com.lorvivel.dashboard.view.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.ScreenUtils;

public class LorvivelMessageSpitter extends FrameLayout {

    protected Button negativeButton;
    protected Button positiveButton;
    protected View.OnClickListener positiveListener;
    protected View.OnClickListener negativeListener;
    private final int delayMillis = 300;
    private View spitContentContainer;
    private TextView simpleMessageView;

    private View combinedContainer;
    private TextView titleView;
    private TextView textView;
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Holds the view's own context only when it is an Activity or FragmentActivity, or whatever
     * setContext supplies; getScreenWidth reads it.
     */
    private Context context;

    public LorvivelMessageSpitter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LorvivelMessageSpitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Asks ScreenUtils for the width when the context is an activity. If the context is not an
     * activity, or the answer is 0, it falls back to the measured width, which is still 0 before
     * the first measure pass.
     */
    private int getScreenWidth() {
        int screenWidth = 0;
        if (context == null) {
            context = getContext();
        }
        if (context instanceof Activity) {
            screenWidth = ScreenUtils.getScreenWidth((Activity) context);
        } else if (context instanceof FragmentActivity) {
            screenWidth = ScreenUtils.getScreenWidth((FragmentActivity) context);
        }
        if (0 == screenWidth) {
            screenWidth = getMeasuredWidth();
        }

        return screenWidth;
    }

    public LorvivelMessageSpitter(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflation has to come first: bindViews looks the children up with findViewById and calls
        // setText on them, so without the inflated layout those calls would hit null.
        inflateLayout();

        if (getContext() instanceof Activity || getContext() instanceof FragmentActivity) {
            this.context = getContext();
        }

        bindViews();

        // new Handler() binds to the Looper of the constructing thread, normally the main thread.
        handler = new Handler();
    }

    /**
     * Binds the views from the inflated layout to local variables so we can manipulate them easily
     */
    protected void bindViews() {

        spitContentContainer = findViewById(R.id.lorvivel_message_spitter_spit_content_container);

        simpleMessageView = (TextView) findViewById(R.id.fragment_present_message_spitter_message_simple_mode_text_view);
        simpleMessageView.setText("");

        combinedContainer = findViewById(R.id.lorvivel_message_combind_mode_container);

        titleView = (TextView) findViewById(R.id.fragment_present_message_spitter_message_title_view);
        titleView.setText(null);

        textView = (TextView) findViewById(R.id.fragment_present_message_spitter_message_text_view);
        textView.setText(null);

        negativeButton = (Button) findViewById(R.id.message_spitter_negative_btn);
        positiveButton = (Button) findViewById(R.id.message_spitter_positive_btn);

        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the click happens, so assigning negativeListener after
                // bindViews still takes effect; a null listener makes the click a no-op.
                if (null != negativeListener) {
                    negativeListener.onClick(view);
                }
            }
        });

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same late lookup as the negative button; clicks are ignored while
                // positiveListener is null.
                if (null != positiveListener) {
                    positiveListener.onClick(view);
                }
            }
        });

        combinedContainer.setVisibility(GONE);
    }

    /**
     * Inflates the layout from XML and adds it to the view
     */
    protected void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The theme wrapper makes the layout resolve its attributes from LorvivelTheme whatever the
        // host theme is. The inflated root is attached to this view.
        inflater.cloneInContext(new ContextThemeWrapper(getContext(), R.style.LorvivelTheme))
                .inflate(R.layout.lorvivel_sdk_message_spitter, this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public View getPositiveButtn() {
        return positiveButton;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending work is cancelled before the superclass detaches, so a queued hide cannot touch
        // the view after it leaves the window.
        cancelPending();
        super.onDetachedFromWindow();
    }

    private void cancelPending() {
        if (null != hideRunnable) {
            handler.removeCallbacks(hideRunnable);
        }

    }
}
