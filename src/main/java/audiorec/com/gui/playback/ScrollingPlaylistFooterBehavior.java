/*
 * Lays out the scrolling playlist content below the app bar. As the app bar moves, it also slides
 * the player's bottom bar by a distance proportional to how far the app bar has moved relative to
 * its toolbar's height.
 */
package audiorec.com.gui.playback;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import audiorec.com.gui.bussinessLogic.control.PlaybackManager;

import com.audioRec.pro.R;

public class ScrollingPlaylistFooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    private View footer;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The footer is the player's bottom bar inside the scrolling content, once it is there.
        footer = child.findViewById(R.id.bottomLayout);
        if (dependency instanceof AppBarLayout && footer != null) {
            int bottomMargin = ((RelativeLayout.LayoutParams) footer.getLayoutParams()).bottomMargin;
            int footerHeight = footer.getHeight() + bottomMargin;
            AppBarLayout abl = (AppBarLayout) dependency;
            Toolbar toolbar = (Toolbar) abl.getChildAt(0);
            AppBarLayout.LayoutParams abllp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            float toolbarHeight = abllp.height;
            // Example: app bar y of -56 with a toolbar height of 56 gives alpha -1. A footer of 48
            // px plus a 0 margin then gives targetY 48, which pushes the footer down by its full
            // height.
            float alpha = (dependency.getY()) / toolbarHeight;
            float currentY = footer.getTranslationY();
            float targetY = -footerHeight * alpha;
            // While playing with the footer at rest at 0, it is left in place. This keeps the bar
            // visible during playback unless it was already offset.
            if (!(PlaybackManager.getInstance().isPlaying() && currentY == 0f)) {
                footer.setTranslationY(targetY);
            }
        }
        return true;
    }
}
