package ru.lorvabex.citybus.lib.list;

import android.widget.AbsListView;

/**
 * Получатель строк, смахнутых в {@link SwipeDismissListViewTouchListener}
 */
public interface OnDismissCallback {
    /**
     * @param listView список
     * @param reverseSortedPositions позиции смахнутых строк, по убыванию
     */
    void onDismiss(AbsListView listView, int[] reverseSortedPositions);
}
