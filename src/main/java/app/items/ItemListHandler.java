/*
 * Defines a final processor from Item to ItemRecord lists whose item method never returns
 * normally.
 */
package app.items;

import java.util.LinkedList;
import java.util.List;

import records.ItemRecord;

import model.Item;

import processing.AbstractProcessor;

public final class ItemListHandler extends AbstractProcessor<Item, List<ItemRecord>> {
    public final void processItems(Item item, LinkedList records) {
        // Always fails with a NullPointerException.
        throw null;
    }

    /**
     * Because the class is final, this protected constructor can only be called from within
     * package app.items.
     */
    protected ItemListHandler() {
        super(0);
    }
}
