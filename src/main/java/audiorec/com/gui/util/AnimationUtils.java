/*
 * Shows or hides views with a circular reveal centered on each view on Lollipop and later, and by
 * setting visibility directly on older versions. The single-view overloads wrap the view in an
 * array and delegate to the varargs versions. Those build one animator for each view whose
 * visibility needs to change and play them all together in one AnimatorSet.
 */
package audiorec.com.gui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;

import audiorec.com.audioreccommons.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AnimationUtils {

    public static void show(View view){
        show(new View[]{view});
    }

    public static void hide(View view){
        hide(new View[]{view});
    }

    public static void show(final View... views){
        if(!AppUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)){
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(View.VISIBLE);
            }
            return;
        }

        try {
            List<Animator> animList = new ArrayList<>(views.length);
            for (int i = 0; i < views.length; i++) {
                final  View target = views[i];
                // Views that are already VISIBLE get no animator, so showing a view that is
                // already shown does nothing.
                if(target.getVisibility() != View.VISIBLE){
                    // The radius is half the diagonal, so the circle reaches the corners. For
                    // example, a 200 by 100 view gives center (100, 50) and a radius of about
                    // 111.8. A view that has not been laid out yet has size 0, which gives radius
                    // 0.
                    int centerx = target.getWidth()/2;
                    int centery = target.getHeight() /2;
                    float radius = (float)Math.hypot(centerx, centery);
                    Animator anim = ViewAnimationUtils.createCircularReveal(target, centerx, centery, 0, radius);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The view becomes visible when the animation starts so the growing
                            // circle is drawn, and it stays VISIBLE afterwards.
                            target.setVisibility(View.VISIBLE);
                        }
                    });
                    animList.add(anim);
                }
            }
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(animList);
            animSet.start();

        }catch (IllegalStateException e){
            // If building or starting the animators throws IllegalStateException, every passed
            // view is set VISIBLE directly, including views that already had an animator.
            Log.e("AnimationUtils", e.getMessage(), e);
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(View.VISIBLE);
            }
        }
    }

    public static void hide(final View... views){
        if(!AppUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)){
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(View.INVISIBLE);
            }
            return;
        }

        try {
            List<Animator> animList = new ArrayList<>(views.length);
            for (int i = 0; i < views.length; i++) {
                final  View target = views[i];
                // Only VISIBLE views are shrunk. INVISIBLE and GONE views are left untouched.
                if(target.getVisibility() == View.VISIBLE){
                    int centerx = target.getWidth()/2;
                    int centery = target.getHeight() /2;
                    float radius = (float)Math.hypot(centerx, centery);
                    Animator anim = ViewAnimationUtils.createCircularReveal(target, centerx, centery, radius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The view is hidden only at the end so the shrinking circle stays on
                            // screen. The final state is INVISIBLE, which keeps the view's layout
                            // space.
                            target.setVisibility(View.INVISIBLE);
                        }
                    });
                    animList.add(anim);
                }
            }
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(animList);
            animSet.start();

        }catch (IllegalStateException e){
            Log.e("AnimationUtils", e.getMessage(), e);
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
