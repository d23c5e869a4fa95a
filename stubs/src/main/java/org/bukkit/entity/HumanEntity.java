// Stand-in for the Bukkit API (stubs/): the one who clicks in or closes an inventory view.
package org.bukkit.entity;

import java.util.UUID;

public interface HumanEntity extends LivingEntity {
    UUID getUniqueId();
}
