package com.selvanix.music.component.domain.cell;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a grid list: the items shown side by side in its cells.
 */
public class CellModel {
    private List<Object> rowList = new ArrayList<>();

    public List<Object> getRowList() {
        return rowList;
    }

    public void setRowList(List<Object> rowList) {
        this.rowList = rowList;
    }
}
