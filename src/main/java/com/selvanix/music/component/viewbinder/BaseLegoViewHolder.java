package com.selvanix.music.component.viewbinder;

import android.os.Bundle;
import android.view.View;

import com.selvanix.music.component.domain.cell.CellModel;
import com.selvanix.music.uikit.lego.ILegoViewHolder;

import java.util.List;

/**
 * A grid row: binds the items of a {@link CellModel} into its cells in order and hides the cells
 * left over.
 */
public abstract class BaseLegoViewHolder implements ILegoViewHolder {
    private OnCellItemTrackListener mCellItemClickListener;

    public abstract List<BaseViewItem> getCellItemList();

    public void setCellItemClickListener(OnCellItemTrackListener listener) {
        mCellItemClickListener = listener;
    }

    @Override
    public void bindData(Object data, final int position, Bundle argument) {
        if (!(data instanceof CellModel)) {
            return;
        }
        List<Object> rowList = ((CellModel) data).getRowList();
        List<BaseViewItem> cells = getCellItemList();
        for (int column = 0; column < cells.size(); column++) {
            BaseViewItem cell = cells.get(column);
            if (column >= rowList.size()) {
                cell.setVisibility(View.INVISIBLE);
                cell.setOnClickListener(null);
                continue;
            }
            final Object item = rowList.get(column);
            final int col = column;
            final int index = position * cells.size() + column;
            cell.setVisibility(View.VISIBLE);
            cell.bindData(item, index);
            cell.setOnClickListener(v -> {
                if (mCellItemClickListener != null) {
                    mCellItemClickListener.onItemClick(item, index, position, col);
                }
            });
            if (mCellItemClickListener != null) {
                mCellItemClickListener.onItemImpress(cell, item, index, position, col);
            }
        }
    }
}
