/*
 * Way step tagged WayItemType.OnFootItem; it adds no fields of its own.
 */
package ru.lorvabex.citybus.lib.data.findway;

public class LorvaBexOnFootItem extends LorvaBexWayItem {
    public LorvaBexOnFootItem() {
        super(WayItemType.OnFootItem);
    }
}
