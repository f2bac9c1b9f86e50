package com.solnono.android.mobmon;

import android.graphics.drawable.Drawable;

/**
 * One tile of the home grid: its title and image.
 */
public class Item {
	private String title;
	private Drawable image;

	public Item(String title, Drawable image) {
		this.title = title;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}
}
