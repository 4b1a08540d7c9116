/*
 * Two Roboto typefaces loaded from assets when the class is first used, which needs
 * AppContext.appContext set and both font files present.
 */
package audiorec.com.audioreccommons.data.ui;

import android.graphics.Typeface;

import audiorec.com.audioreccommons.settings.AppContext;

public class Fonts {

    public static final Typeface lightTypeface = Typeface.createFromAsset(AppContext.appContext.getAssets(), "roboto_light.ttf");
    public static final Typeface blackTypeface = Typeface.createFromAsset(AppContext.appContext.getAssets(), "roboto_black.ttf");
}
