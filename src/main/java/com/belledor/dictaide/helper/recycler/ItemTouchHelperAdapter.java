/*
 * Lets an adapter be told of an item dismissed or moved.
 */
package com.belledor.dictaide.helper.recycler;

public interface ItemTouchHelperAdapter {

	void onItemDismiss(int position);
	void onItemMove(int fromPosition, int toPosition);
}
