/*
 * A bar view with an optional left button, an optional right button and a centred title, all added
 * in code. Each button is tagged with its side constant. Setting a side again replaces the old
 * button, and a null label just removes it. Button taps pass the tag to the registered
 * NavigationBarListener, if one is set. Labels and titles are cut to fixed lengths and end with an
 * ellipsis.
 */
package com.landavex.SonarMarkets.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.R;

public class NavigationBar extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    private NavigationBarListener mListener;

    public interface NavigationBarListener {
        void OnNavigationButtonClick(int which);
    }

    /**
     * Sides used both as button tags and as the value passed to the listener.
     */
    public static final int NAVIGATION_BUTTON_LEFT = 0;
    public static final int NAVIGATION_BUTTON_RIGHT = 1;

    public Button leftButton;
    public Button rightButton;

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);

        setBackgroundResource(R.drawable.navigation_bar_background);
    }

    public void setLeftBarButton(String barItemText,int buttonLayout) {

        setButton(barItemText, NAVIGATION_BUTTON_LEFT, buttonLayout);
    }

    public void setRightBarButton(String barItemText,int buttonLayout) {

        setButton(barItemText, NAVIGATION_BUTTON_RIGHT, buttonLayout);
    }

    private void setButton(String barItemText, int which, int buttonLayout) {

        // findViewWithTag compares with equals, so the boxed Integer tag set below is found again.
        Button button = (Button) findViewWithTag(which);
        if (button != null) {
            removeView(button);
        }

        if (barItemText == null) {
            return;
        }

        // A label over 13 characters keeps its first 10 plus "...", so a 15-character label
        // becomes 13 long.
        int maxLen = 13;

        if (barItemText.length() > maxLen) {
            barItemText = barItemText.substring(0, (maxLen-3)) + "...";
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Each button is inflated from the caller's layout, whose root must be a Button.
        button = (Button) inflater.inflate(buttonLayout, null);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (which == NAVIGATION_BUTTON_LEFT) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftButton = button;
        }
        else if (which == NAVIGATION_BUTTON_RIGHT) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightButton = button;
        }
        else {
            // Not reachable from the two public setters, which pass only 0 or 1.
            throw new IllegalArgumentException("Parameter 'which' must be 0 or 1");
        }

        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(5, 3, 5, 3);

        button.setLayoutParams(lp);
        button.setText(barItemText);
        button.setTag(which);
        button.setOnClickListener(this);
        addView(button);
    }

    public void setBarTitle(String title) {

        // A title over 20 characters becomes its first 12 plus "...", 15 characters in all.
        int maxLen = 20;

        if (title.length() > maxLen) {
            title = title.substring(0, (maxLen - 8)) + "...";
        }

        TextView labelText = (TextView) findViewById(R.id.navBarTitle);
        // The title view is created the first time a title is set and found by id afterwards,
        // which needs the navbar_title root to carry the navBarTitle id.
        if (labelText == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            labelText = (TextView) inflater.inflate(R.layout.navbar_title, null);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.setMargins(0, 10, 0, 10);

            labelText.setLayoutParams(lp);
            addView(labelText);
        }
        labelText.setText(title);
    }

    public void setBarTitle2(String title) {

        // Works like setBarTitle but allows 60 characters: a longer title keeps 50 plus "...", 53
        // in all. Both methods share one title view.
        int maxLen = 60;

        if (title.length() > maxLen) {
            title = title.substring(0, (maxLen - 10)) + "...";
        }

        TextView labelText = (TextView) findViewById(R.id.navBarTitle);
        if (labelText == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            labelText = (TextView) inflater.inflate(R.layout.navbar_title, null);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.setMargins(0, 10, 0, 10);

            labelText.setLayoutParams(lp);
            addView(labelText);
        }
        labelText.setText(title);
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        mListener = listener;
    }

    public void onClick(View v) {
        // Reads back the side tag set in setButton; only buttons added there carry this listener.
        int which = ((Integer)v.getTag()).intValue();
        if (mListener != null) {
            mListener.OnNavigationButtonClick(which);
        }
    }
}
