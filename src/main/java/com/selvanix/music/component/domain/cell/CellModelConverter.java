package com.selvanix.music.component.domain.cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups a flat list into grid rows of three.
 */
public class CellModelConverter {
    public static final int COLUMN_COUNT = 3;

    public static <T extends CellModel> List<T> convert(Class<T> cellClass, List<?> items) {
        List<T> rows = new ArrayList<>();
        if (items == null) {
            return rows;
        }
        for (int start = 0; start < items.size(); start += COLUMN_COUNT) {
            T row;
            try {
                row = cellClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + cellClass, e);
            }
            row.setRowList(new ArrayList<Object>(items.subList(start, Math.min(start + COLUMN_COUNT, items.size()))));
            rows.add(row);
        }
        return rows;
    }
}
