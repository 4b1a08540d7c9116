package audiorec.com.gui.main;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling behavior that also pads paddedView and passes each dependency callback on to
 * childBehaviors.
 */
public class ToolbarScrollBehavior extends AppBarLayout.ScrollingViewBehavior {

    private View paddedView;
    private List<AppBarLayout.ScrollingViewBehavior> childBehaviors = new ArrayList<>(5);

    public ToolbarScrollBehavior(){}

    public ToolbarScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean c(CoordinatorLayout parent, View child, View dependency) {
        boolean result = super.c(parent, child, dependency);

        if (paddedView != null) {
            // Bottom padding is set to the view's top offset. For example, a top of 56 px gives 56
            // px of bottom padding.
            paddedView.setPadding(paddedView.getPaddingLeft(), paddedView.getPaddingTop(),
                    paddedView.getPaddingRight(), paddedView.getTop());
        }

        // Child behaviors run after this behavior's own call here, but before it in b.
        for (int i = 0; i < childBehaviors.size(); i++) {
            childBehaviors.get(i).c(parent, child, dependency);
        }

        return result;
    }


    @Override
    public boolean b(CoordinatorLayout parent, View child, View dependency) {
        for (int i = 0; i < childBehaviors.size(); i++) {
            childBehaviors.get(i).b(parent, child, dependency);
        }

        return super.b(parent, child, dependency);
    }
}
