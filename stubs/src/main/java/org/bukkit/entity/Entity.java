// Stand-in for the Bukkit API (stubs/): anything in a world.
package org.bukkit.entity;

public interface Entity {
}
