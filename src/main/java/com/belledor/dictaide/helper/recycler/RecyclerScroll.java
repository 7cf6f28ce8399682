/*
 * Calls hide after more than 25 pixels of downward scrolling while shown, and show after more than
 * 25 upward while hidden; the check runs before the current dy is added, so scrolls of 20 then 10
 * hide on the next event.
 */
package com.belledor.dictaide.helper.recycler;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerScroll extends RecyclerView.OnScrollListener {
	private static final float HIDE_THRESHOLD = 25;
	private static final float SHOW_THRESHOLD = 25;
	int distance = 0;
	private boolean isVisible = true;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		if (isVisible && distance > HIDE_THRESHOLD) {
			hide();
			distance = 0;
			isVisible = false;
		} else if (!isVisible && distance < -SHOW_THRESHOLD) {
			show();
			distance = 0;
			isVisible = true;
		}

		if ((isVisible && dy > 0) || (!isVisible && dy < 0)) {
			distance += dy;
		}
	}

	public abstract void hide();

	public abstract void show();
}
