// Stand-in for the Bukkit API: a boss bar colour.
package org.bukkit.boss;

public enum BarColor { RED }
