/*
 * Keeps a tile title that is fixed in the constructor and read through getTitle. The Drawable
 * argument is never stored.
 */
package com.solnono.android.mobmon;

import android.graphics.drawable.Drawable;

/**
 * One tile of the home grid. Only its title is shown from here; GridViewAdapter picks each
 * tile's image by position.
 */
public class Item {
	private String title;

	public Item(String title, Drawable image) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
