/*
 * Keeps a stack of view controllers in step with the children of one ViewFlipper, so the top of
 * the stack is the last child and the one displayed. init must be called first to inflate the
 * flipper. A push adds a view with the push_left animations. The pops remove views from the top
 * with the push_right animations and never go below one view. Each transition calls
 * ViewControllerDismissed on the controller leaving and ViewControllerDisplayed on the one shown.
 */
package com.landavex.SonarMarkets.Util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;

import java.util.Iterator;
import java.util.Stack;

public class NavController  {

    private static String logTag = "NavController";
    private Context mContext;
    public ViewFlipper viewFlipper;
    /**
     * Mirrors the flipper's children in order: element i holds the controller whose view is child
     * i.
     */
    public Stack<ViewController> viewControllers = new Stack<ViewController>();

    public void init(Context context) {

        mContext = context;

        Log.i(logTag,"Init");

        LayoutInflater inflater = LayoutInflater.from(mContext);
        viewFlipper = (ViewFlipper) inflater.inflate(R.layout.view_flipper, null);
    }

    public void pushViewController(ViewController vc) {
        vc.navController = this;
        Log.i(logTag,"pushing view");
        // The first view is added without animation. Later views are animated in by showNext,
        // which reaches the newly added last child because the previous top was displayed.
        if (viewFlipper.getChildCount() == 0) {
            Log.i(logTag,"first");
            viewFlipper.addView(vc.view);
        }
        else {
            Log.i(logTag,"not first");
            viewFlipper.addView(vc.view);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_out));
            viewFlipper.showNext();
        }
        // The previous top is told it is hidden before the new one is pushed and told it is shown.
        if (viewControllers.size() > 0) {
            ViewController prev_vc = viewControllers.elementAt(viewControllers.size()-1);
            prev_vc.ViewControllerDismissed();
        }
        viewControllers.push(vc);
        vc.ViewControllerDisplayed();
    }

    public void popViewController() {
        SonarMarketsActivity.instance.DismissKeyboard();
        Log.i(logTag, "popping view");
        if (viewFlipper.getChildCount() > 1) {
            Log.i(logTag, "popped");
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
            viewFlipper.showPrevious();
            // The old top is removed only after showPrevious has switched to the view below it.
            viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
            ViewController prev_vc = viewControllers.elementAt(viewControllers.size() - 1);
            prev_vc.ViewControllerDismissed();
            viewControllers.pop();
            ViewController prev_vc2 = viewControllers.elementAt(viewControllers.size() - 1);
            prev_vc2.ViewControllerDisplayed();
        } else {
            Log.e(logTag, "only one view left - ignoring the pop request");
        }
    }

    /**
     * Pops count views with one animation. For example, with 5 children and count 3, children 3
     * and 2 are removed, child 1 is shown and child 4 removed, leaving 2. More than count children
     * are needed, so the root stays. Only the old top gets ViewControllerDismissed and only the
     * new top gets ViewControllerDisplayed.
     */
    public void popViewController(int count) {
    	SonarMarketsActivity.instance.DismissKeyboard();
        Log.i(logTag,"popping view");
        if (viewFlipper.getChildCount() > count)
        {
            Log.i(logTag,"popped");
        	ViewController prev_vc = viewControllers.elementAt(viewControllers.size()-1);
            prev_vc.ViewControllerDismissed();          
            for (int i = 0; i < (count-1); ++i)
            {
                viewFlipper.removeViewAt(viewFlipper.getChildCount() - 2);
                viewControllers.pop();
            }
            
        	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
            // Shows the view now beneath the top by its index rather than stepping back from the
            // displayed index, which the removals above need not have moved.
            viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 2);
            viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);

            viewControllers.pop();
            ViewController prev_vc2 = viewControllers.elementAt(viewControllers.size()-1);
            prev_vc2.ViewControllerDisplayed();
        }
        else {
            Log.e(logTag,"only one view left - ignoring the pop request");
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public ViewController TopViewController() {

        ViewController vc = null;

        if (viewControllers.size()-1 >= 0) {
            vc = viewControllers.elementAt(viewControllers.size()-1);
        }

        return vc;
    }

    /**
     * Calls UpdateRightCS on every ChartViewController in the stack, not only the top one. The
     * outer loop runs exactly once.
     */
    public void UpdateTopVCIfChart() {
        Iterator<ViewController> it = viewControllers.iterator();
        while (true) {
            
            while (it.hasNext()) {
                ViewController svc = it.next();

                if (svc instanceof ChartViewController) {
                    ChartViewController cvc = (ChartViewController)svc;
                    cvc.UpdateRightCS();
                }
            }
            
            break;
        }
    }

    /**
     * Returns the controller just beneath the top, or null when there are fewer than two.
     */
    public ViewController PrevViewController() {

        ViewController vc = null;

        if (viewControllers.size()-2 >= 0) {
            vc = viewControllers.elementAt(viewControllers.size()-2);
        }
        return vc;
    }

    /**
     * Pops one view at a time, each with its own animation and callbacks, until only the root
     * remains.
     */
    public void ToTop() {

        while (viewFlipper.getChildCount() > 1) {
            popViewController();
        }
    }
    
    /**
     * Both callbacks need a non-empty stack, because elementAt throws on an empty one.
     */
    public void NavControllerDisplayed() {
        Log.i(logTag,"displayed");
        ViewController vc = viewControllers.elementAt(viewControllers.size()-1);
        vc.ViewControllerDisplayed();
    }
    
    public void NavControllerDismissed() {
        
        Log.i(logTag,"dismissed");
        ViewController vc = viewControllers.elementAt(viewControllers.size()-1);
        vc.ViewControllerDismissed();
    }
}
