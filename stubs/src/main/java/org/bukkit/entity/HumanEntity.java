// Stand-in for the Bukkit API (stubs/): the one who clicks in or closes an inventory view.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
