// Stand-in for the Bukkit API: a player's items, slot 0 first.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> items = new ArrayList<>();

    public void addItem(ItemStack item) {
        items.add(item);
    }

    public List<ItemStack> getContents() {
        return items;
    }
}
