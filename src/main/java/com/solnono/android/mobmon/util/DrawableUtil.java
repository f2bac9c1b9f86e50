/*
 * Wraps the resource lookup so callers can pass an attribute's resource id straight through.
 */
package com.solnono.android.mobmon.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

	/**
	 * Returns the drawable of the given resource id, or null for id 0 (an attribute left unset).
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int id) {
		if (id == 0)
			return null;
		// Uses the getDrawable overload without a theme argument, which is why the deprecation
		// warning is suppressed.
		return context.getResources().getDrawable(id);
	}
}
