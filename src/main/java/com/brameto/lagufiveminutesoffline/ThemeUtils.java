/*
 * Resolves theme attributes with references followed, returning either the resolved value or the
 * resource id. Two of the methods fall back to a default when the theme does not set the
 * attribute.
 */
package com.brameto.lagufiveminutesoffline;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from a context's theme.
 */
public final class ThemeUtils
{
  private ThemeUtils() {}

  public static int resolveColor(Context context, int attrRes)
  {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attrRes, value, true);
    // Nothing is checked here, so an unset attribute yields TypedValue's initial data of 0.
    return value.data;
  }

  // 0 when the theme does not set the attribute.
  public static int resolveResourceId(Context context, int attrRes)
  {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
  }

  public static Context wrapTheme(Context context, int themeRes)
  {
    return new ContextThemeWrapper(context, themeRes);
  }

  public static int getPrimaryColor(Context context)
  {
    return resolveColor(context, R.attr.colorPrimary);
  }

  public static int getSecondaryColor(Context context, int fallbackColor)
  {
    TypedValue value = new TypedValue();
    // Falls back to the caller's color when the theme sets no accent.
    return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : fallbackColor;
  }
}
