// Stand-in for the Bukkit API (stubs/): the state of a block, as an item's meta holds it.
package org.bukkit.block;

public interface BlockState {
}
