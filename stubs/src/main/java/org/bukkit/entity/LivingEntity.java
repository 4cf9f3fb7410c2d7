// Stand-in for the Bukkit API: a living thing; a mob is known by its type, a player by its name.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private final String name;

    public LivingEntity(String name, Location location) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
