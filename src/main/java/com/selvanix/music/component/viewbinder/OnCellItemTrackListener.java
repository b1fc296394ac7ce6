package com.selvanix.music.component.viewbinder;

import android.view.View;

/**
 * Taps on, and showings of, the items in the cells of a grid row. index counts items across the
 * whole list, row is the row's position, column the cell's.
 */
public interface OnCellItemTrackListener {
    void onItemClick(Object data, int index, int row, int column);

    void onItemImpress(View view, Object data, int index, int row, int column);
}
