// Stand-in for the Bukkit API: an item; its meta is handed out and taken in as copies.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private String displayName;
    private boolean hasMeta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        ItemMeta meta = new ItemMeta();
        meta.setDisplayName(displayName);
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        displayName = meta.getDisplayName();
        hasMeta = true;
    }

    public boolean hasItemMeta() {
        return hasMeta;
    }

    /** Same type and same meta. */
    public boolean isSimilar(ItemStack other) {
        return type == other.type && hasMeta == other.hasMeta && Objects.equals(displayName, other.displayName);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.displayName = displayName;
        copy.hasMeta = hasMeta;
        return copy;
    }
}
