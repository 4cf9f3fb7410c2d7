// Stand-in for the Bukkit API: the item types the plug-in names.
package org.bukkit;

public enum Material { WOODEN_PICKAXE, WOODEN_SHOVEL }
