package SCC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An unordered collection that items are only added to; it iterates them in the order added.
 *
 * @param <Item>
 *            type of the items
 */
public class Bag<Item> implements Iterable<Item> {

    /**
     * The ArrayList keeps the insertion order that iteration promises; duplicates and nulls are
     * kept as given.
     */
    private final List<Item> items = new ArrayList<Item>();

    /**
     * @param item
     *            the item to add
     */
    public void add(Item item) {
        items.add(item);
    }

    /**
     * @return an iterator over the items; it does not support remove
     */
    @Override
    public Iterator<Item> iterator() {
        // read-only, as a bag only grows
        return Collections.unmodifiableList(items).iterator();
    }
}
