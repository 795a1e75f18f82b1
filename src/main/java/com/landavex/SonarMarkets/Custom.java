/*
 * Collects custom Android widgets as static nested classes that layout XML can use. The flashing
 * widgets set a text color or background, then use a Handler with a delayed message to restore it.
 * The button keeps its latest timer in a static field shared by all buttons. The other widgets
 * change layout or input. A text view is drawn turned a quarter turn, and a scroll view applies
 * queued offsets after layout. A linear layout guesses keyboard visibility on each measure pass
 * and reports it to a listener, and an edit text hands back-key releases with its text to a
 * listener.
 */
package com.landavex.SonarMarkets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;

/** Note for using inside xml files: prefix with 'mypack.Custom$' and then type java name **/
public class Custom {

/**
 * Every constructor registers D.d as the click listener, so all info buttons share one
 * handler that reads titleStr and infoStr.
 */
public static class InfoButton extends ImageButton {
public InfoButton(Context context, AttributeSet attrs, int defStyle)
{
super(context, attrs, defStyle);
setOnClickListener(D.d);
}
public InfoButton(Context context, AttributeSet attrs)
{
	super(context, attrs);
	setOnClickListener(D.d);
}
public InfoButton(Context context)
{
	super(context);
	setOnClickListener(D.d);
}
public String titleStr = "";
public String infoStr = "";
public Context context = null;
}


public static class FlashingButton extends Button {

    public FlashingButton(Context context, AttributeSet attrs)
{
super(context, attrs);
}

public FlashingButton(Context context)
{
  super(context);
}

/**
 * Color restored when a flash ends. FlashToColor copies it into the timer, so later changes reach
 * a pending flash only through SetBaseColor.
 */
public int baseColor = Color.BLACK;

/**
 * The timer of the most recent flash is stored in a static field; SetBaseColor changes its restore
 * color only while that flash is pending on this button.
 */
public void FlashToColor(int colorID)
{
  setTextColor(colorID);
  // Each flash builds a new Handler bound to the calling thread's Looper, so this must run on a
  // thread that has one, normally the UI thread.
  FlashingButton.ft = new FlashTimer();
  FlashingButton.ft.baseColor = baseColor;
  ft.start(this);
}

public void SetBaseColor(int colorID)
  {
  baseColor = colorID;
  setTextColor(colorID);
  // After a flash finishes, the timer's mfb is null, so this only updates a restore that is still
  // pending for this button.
  if (FlashingButton.ft != null && FlashingButton.ft.mfb == this) FlashingButton.ft.baseColor = colorID;  
  }

static FlashTimer ft = null;
static class FlashTimer extends Handler {

  /**
   * Milliseconds between FlashToColor and the restore of baseColor.
   */
  long delayMillis = 2000;
  FlashingButton mfb;
  int baseColor = 0;

  public void start(FlashingButton fb)
    {
    mfb = fb;
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delayMillis);
    }
  public void handleMessage(Message msg)
    {
    removeMessages(0);
    mfb.setTextColor(baseColor);
    // Clearing mfb ends the pending state that SetBaseColor checks for.
    mfb = null;
    }

  }
}

public static class FlashingRow extends RelativeLayout {

    /**
     * Background resource restored after a flash. It is read when FlashToBackground is called, so
     * a later change does not affect a flash already running.
     */
    public int normalId;

    public FlashingRow(Context context, AttributeSet attrs)
  {
  super(context, attrs);
  }

  public FlashingRow(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    }

    public FlashingRow(Context context)
  {
    super(context);
  }

  public void FlashToBackground(int backgroundID)
    {
    setBackgroundResource(backgroundID);
    // A fresh Handler per call means overlapping flashes are not cancelled, and each restores
    // normalId one second after its own call. Example: flashes at 0 ms and 600 ms restore at 1000
    // ms and 1600 ms.
    FlashTimer ft = new FlashTimer();
    ft.start(this,normalId);
  }



  static class FlashTimer extends Handler {

  FlashingRow _fr;
  int _nid;

  public void start(FlashingRow fr,int nid)
    {
    _fr = fr;
    _nid = nid;
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), 1000);
    }
  public void handleMessage(Message msg)
    {
    removeMessages(0);
    _fr.setBackgroundResource(_nid);
    }
  }

}

public static class FlashingRow2 extends LinearLayout {

    public int normalId;

    public FlashingRow2(Context context, AttributeSet attrs)
  {
  super(context, attrs);
  }

    public FlashingRow2(Context context)
  {
    super(context);
  }

  public void FlashToBackground(int backgroundID)
    {
    setBackgroundResource(backgroundID);
    // Same timing as FlashingRow: normalId is restored 1000 ms after each call, with one Handler
    // per call.
    FlashTimer ft = new FlashTimer();
    ft.start(this,normalId);
  }



  static class FlashTimer extends Handler {

  FlashingRow2 _fr;
  int _nid;

  public void start(FlashingRow2 fr,int nid)
    {
    _fr = fr;
    _nid = nid;
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), 1000);
    }
  public void handleMessage(Message msg)
    {
    removeMessages(0);
    _fr.setBackgroundResource(_nid);
    }
  }

}

public static class VerticalTextView extends TextView {

    /**
     * True for clockwise rotation, where text reads top to bottom. It is false when the XML
     * gravity asked for bottom, which turns the text to read bottom to top.
     */
    final boolean topDown;
    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // Bottom gravity is used only as the direction flag and is replaced with top, keeping
            // the horizontal part of the gravity.
            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if the view were upright, with the width and height specs swapped, then
        // reports the result transposed. Example: text needing 200 by 40 is reported to the parent
        // as 40 wide by 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The parent assigns the transposed box, and this turns it back, so internally the view is
        // again 200 wide and 40 tall, matching the measured text.
        return super.setFrame(l, t, l+(b-t), t+(r-l));
    }

    @Override
    public void draw(Canvas canvas) {
        if (topDown){
            // A quarter turn clockwise plus a shift right by the internal height maps point (x, y)
            // to (height - y, x). The 200 by 40 content therefore lands in the 40 by 200 on-screen
            // box.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            // The counter-clockwise case maps (x, y) to (y, width - x), filling the same box, with
            // text reading bottom to top.
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        // Clips in the rotated space to the internal width and height, keeping drawing inside the
        // view's turned box.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.INTERSECT);
        super.draw(canvas);
    }

}

public static class EditTextBackEvent extends EditText {

private CustomEditTextImeBackListener listener = null;

public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public EditTextBackEvent(Context context, AttributeSet attrs)
{
    super(context, attrs);
}

public EditTextBackEvent(Context context)
{
    super(context);
}

public void setOnEditTextImeBackListener(CustomEditTextImeBackListener listener)
    {
    this.listener = listener;
}

    @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    Log.i("EditTextBack", " - key: " + event.getKeyCode());
    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
      {
      Log.i("EditTextBack", "- back");
      // Fires only on release of back, so one press gives one callback. The listener's returned
      // string is not used.
      if (listener != null) listener.onImeBack(this,getText().toString());
      }
    // Passes the event on to normal key dispatch after the callback instead of consuming it here,
    // and returns that dispatch result.
    return super.dispatchKeyEvent(event);
    }
  }

public static class MyScrollView extends ScrollView
{
  public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MyScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyScrollView(Context context) {
    super(context);
  }

  /**
   * Pixel offsets queued by planScrollBy, waiting for the next layout.
   */
  private int onLayoutScrollByX = 0;
  private int onLayoutScrollByY = 0;

  public void planScrollBy(int scrollByX, int scrollByY) {
    // Calls add up before a layout. Example: planScrollBy(0, 30) twice yields one scrollBy(0, 60).
    onLayoutScrollByX += scrollByX;
    onLayoutScrollByY += scrollByY;
  }
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Scrolling after super.onLayout applies the offset against the new child sizes.
    doPlannedScroll();
  }
  public void doPlannedScroll()
  {
    // Zero totals skip scrollBy. After applying, both reset so the same offset is not applied
    // again on the next layout.
    if (onLayoutScrollByX != 0 || onLayoutScrollByY != 0) {
      scrollBy(onLayoutScrollByX, onLayoutScrollByY);
      onLayoutScrollByX = onLayoutScrollByY = 0;
    }
  }
}

public static class MyLinearLayout extends LinearLayout {
  public MyLinearLayout(Context context) {
  super(context);
  Log.i("MLL","created");
  }

  public MyLinearLayout(Context context, AttributeSet set){
  super(context, set);
  Log.i("MLL","created set");
  }

LayoutParams initP = null;
LayoutParams smallP = null;

CustomLinearLayoutKeyboardEvent listener = null;
static boolean isInited = false;
static int initHeight;

 public void setKeyboardEventListener(CustomLinearLayoutKeyboardEvent event)
    {
    listener = event;
    }

 @Override
 public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
 {
 // Lets determine if the keyboard is shown or not shown.
   Rect r = new Rect();
      this.getWindowVisibleDisplayFrame(r);
      // Root view height minus the visible window frame height. Example: root 1920 px with a 1100
      // px visible frame gives 820, counted as shown; a 1850 px frame gives 70, counted as hidden.
      int heightDiff = getRootView().getHeight() - (r.bottom - r.top);

      // This runs on every measure pass, so the listener can receive the same value many times in
      // a row.
      if (heightDiff > 180){ // if more than 180, this means softKeyboard is shown
        // The shown branch notifies the listener only when SonarMarketsActivity.instance exists.
        // The hidden branch notifies regardless and also calls ShowTabs.
        if (SonarMarketsActivity.instance != null) {
          if (listener != null) listener.KeyboardIsShownEvent(true);
        }
      } else {
        if (SonarMarketsActivity.instance != null) SonarMarketsActivity.instance.ShowTabs();
        if (listener != null) listener.KeyboardIsShownEvent(false);
      }
 // Calling super class to do the default measuring work
 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 }

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b){
 super.onLayout(changed, l, t, r, b);
}

@Override
public void onSizeChanged (int w, int h, int oldw, int oldh)
{
}



@Override
public boolean onTouchEvent(MotionEvent ev)
{
    return super.onTouchEvent(ev);
}
}

}
