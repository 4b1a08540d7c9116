/*
 * Gives each list item the same pixel gap above it and on both sides, using values fixed at
 * construction.
 */
package audiorec.com.gui.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int topSpacing;
    private final int sideSpacing;

    public SpacingDecoration(int topSpacing, int sideSpacing) {
        this.topSpacing = topSpacing;
        this.sideSpacing = sideSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Only top, left and right are set; the bottom offset is left as RecyclerView passes it
        // in.
        outRect.top = topSpacing;
        outRect.left = sideSpacing;
        outRect.right = sideSpacing;
    }
}
