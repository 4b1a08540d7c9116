/*
 * CoordinatorLayout behavior that extends the standard scrolling-view behavior for views placed
 * under an AppBarLayout. When the app bar moves, it optionally pads a view's bottom by that view's
 * top offset and passes the same layoutDependsOn and onDependentViewChanged calls on to a list of
 * child behaviors. Both returned values come from the superclass alone.
 */
package audiorec.com.gui.main;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ToolbarScrollBehavior extends AppBarLayout.ScrollingViewBehavior {

    private View paddedView;
    /**
     * Starts empty, so both passes below do nothing until behaviors are put into this list.
     */
    private List<AppBarLayout.ScrollingViewBehavior> childBehaviors = new ArrayList<>(5);

    /**
     * The no-argument constructor allows creation in code; the two-argument one is used when the
     * behavior is declared in a layout attribute.
     */
    public ToolbarScrollBehavior(){}

    public ToolbarScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        if (paddedView != null) {
            // The bottom padding is set to the view's own top, so a view whose top is at 56 px
            // gets 56 px of bottom padding and its last content can scroll clear.
            paddedView.setPadding(paddedView.getPaddingLeft(), paddedView.getPaddingTop(),
                    paddedView.getPaddingRight(), paddedView.getTop());
        }

        // Child behaviors run after this behavior's own call here, but before it in layoutDependsOn.
        for (int i = 0; i < childBehaviors.size(); i++) {
            childBehaviors.get(i).onDependentViewChanged(parent, child, dependency);
        }

        return result;
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        for (int i = 0; i < childBehaviors.size(); i++) {
            childBehaviors.get(i).layoutDependsOn(parent, child, dependency);
        }

        // The children are asked, but only the superclass's answer decides whether child depends
        // on dependency.
        return super.layoutDependsOn(parent, child, dependency);
    }
}
