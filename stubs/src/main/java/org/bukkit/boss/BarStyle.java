// Stand-in for the Bukkit API: a boss bar style.
package org.bukkit.boss;

public enum BarStyle { SOLID }
