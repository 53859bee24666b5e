/*
 * Supplies a tag container with an item count and one view per position.
 */
package net.tellafen.carRepairing.customWidget.tagView;

import android.view.View;

public interface TagAdapterInterface {
	int getCount();

	View getView(int position);
}
