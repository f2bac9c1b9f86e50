/*
 * Loads Roboto font files from the app's assets and keeps each one in a static cache, so a font is
 * normally read from assets once and then reused. getTypeFace maps an integer type code to one of
 * five per-font loaders, and the Roboto views pass it the code read from their robotoType
 * attribute. If a font cannot be created, Typeface.DEFAULT is cached in its place.
 */
package com.solnono.android.mobmon.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypeFace {

  public static final String ROBOTO_REGULAR_TTF = "Roboto-Regular.ttf";
  public static final String ROBOTO_LIGHT_TTF = "Roboto-Light.ttf";
  public static final String ROBOTO_BOLD_TTF = "Roboto-Bold.ttf";
  public static final String ROBOTO_MEDIUM_TTF = "Roboto-Medium.ttf";
  public static final String ROBOTO_THIN_TTF = "Roboto-Thin.ttf";
  /**
   * Keyed by asset file name. Hashtable synchronizes each single get and put.
   */
  private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();


  @SuppressLint("InflateParams")
  public static void setCustomTitle(final Activity mActivity,final HomeListener mHomeListener) {
  }

  public static void updateCustomTitle(Activity mActivity, String newTitle) {
  }

  /**
   * Codes: 0 regular, 1 light, 2 bold, 3 medium, 4 thin. Any other code falls through the switch
   * and returns whatever is already cached under the regular file name, which is null until
   * getRobotoRegularTypeFace has run once.
   */
  public static Typeface getTypeFace(Context context, int style) {
    Typeface typeface = fontCache.get(ROBOTO_REGULAR_TTF);
    switch (style) {
      case 0:
        typeface = getRobotoRegularTypeFace(context);
        break;
      case 1:
        typeface = getRobotoLightTypeFace(context);
        break;
      case 3:
        typeface = getRobotoMediumTypeFace(context);
        break;
      case 4:
        typeface = getRobotoThinTypeFace(context);
        break;
      case 2:
        typeface = getRobotoBoldTypeFace(context);
        break;
    }
    return typeface;
  }

  public static Typeface getRobotoRegularTypeFace(Context context) {
    // All five loaders follow the same pattern. A cache hit returns at once. On a miss the asset
    // is loaded, or DEFAULT is substituted if createFromAsset throws, and the result is stored
    // before it is returned.
    Typeface typeface = fontCache.get(ROBOTO_REGULAR_TTF);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), ROBOTO_REGULAR_TTF);
      } catch (Exception e) {
        e.printStackTrace();
        // Caching the fallback means a missing or unreadable font stays DEFAULT for the rest of
        // the process instead of throwing again on every call.
        typeface = Typeface.DEFAULT;
      }
      fontCache.put(ROBOTO_REGULAR_TTF, typeface);
    }
    return typeface;
  }

  public static Typeface getRobotoLightTypeFace(Context context) {
    Typeface typeface = fontCache.get(ROBOTO_LIGHT_TTF);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), ROBOTO_LIGHT_TTF);
      } catch (Exception e) {
        e.printStackTrace();
        typeface = Typeface.DEFAULT;
      }
      fontCache.put(ROBOTO_LIGHT_TTF, typeface);
    }
    return typeface;
  }

  public static Typeface getRobotoBoldTypeFace(Context context) {
    Typeface typeface = fontCache.get(ROBOTO_BOLD_TTF);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), ROBOTO_BOLD_TTF);
      } catch (Exception e) {
        e.printStackTrace();
        typeface = Typeface.DEFAULT;
      }
      fontCache.put(ROBOTO_BOLD_TTF, typeface);
    }
    return typeface;
  }

  public static Typeface getRobotoMediumTypeFace(Context context) {
    Typeface typeface = fontCache.get(ROBOTO_MEDIUM_TTF);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), ROBOTO_MEDIUM_TTF);
      } catch (Exception e) {
        e.printStackTrace();
        typeface = Typeface.DEFAULT;
      }
      fontCache.put(ROBOTO_MEDIUM_TTF, typeface);
    }
    return typeface;
  }

  public static Typeface getRobotoThinTypeFace(Context context) {
    Typeface typeface = fontCache.get(ROBOTO_THIN_TTF);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), ROBOTO_THIN_TTF);
      } catch (Exception e) {
        e.printStackTrace();
        typeface = Typeface.DEFAULT;
      }
      fontCache.put(ROBOTO_THIN_TTF, typeface);
    }
    return typeface;
  }

  /**
   * Interface to listen Home click event
   */
  public interface HomeListener {
    public void onClickHome();
  }

}
