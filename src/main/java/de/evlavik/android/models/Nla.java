/*
 * A named group of NlaItem entries with helpers that mark a single item as selected. selectItem
 * and selectItemAtIndex clear every flag before setting one, and getSelectedItem and
 * getSelectedItemIndex read the selection back.
 */
package de.evlavik.android.models;

import java.util.List;

public class Nla {

    private String name;

    private List<NlaItem> items;

    public Nla() {
    }

    public Nla(String name, List<NlaItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<NlaItem> getItems() {
        return items;
    }

    public void setItems(List<NlaItem> items) {
        this.items = items;
    }

    /**
     * selects an Nla item object from the list
     *
     * @param aNlAItem
     */
    public void selectItem(NlaItem aNlAItem) {

        // indexOf uses equals, which NlaItem does not override, so only the same instance matches;
        // an unknown item changes nothing.
        int location = items.indexOf(aNlAItem);

        if (location == -1) {
            return;
        }

        selectItemAtIndex(location);
    }

    /**
     * selects an item at given index by default "0" is selected.
     *
     * @param aIndex
     */
    public void selectItemAtIndex(int aIndex) {

        // An index past the end falls back to 0: with size 3, index 5 selects item 0. The list
        // must be non-empty.
        if (aIndex >= items.size()) {
            aIndex = 0;
        }

        for (NlaItem item : items) {
            item.setSelected(false);
        }
        items.get(aIndex).setSelected(true);
    }

    public NlaItem getSelectedItem() {
        for (NlaItem item : items) {
            // Each item's selected flag must be non-null, since unboxing a null Boolean here
            // throws NullPointerException.
            if (item.getSelected()) {
                return item;
            }
        }
        return null;
    }

    public int getSelectedItemIndex() {
        // Gives -1 when nothing is selected and the list holds no null entries.
        return items.indexOf(getSelectedItem());
    }

    @Override
    public String toString() {
        return "Nla{" +
                "name='" + name + '\'' +
                ", items=" + items +
                '}';
    }
}
