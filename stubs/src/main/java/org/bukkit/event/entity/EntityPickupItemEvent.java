// Stand-in for the Bukkit API (stubs/): an entity is about to pick up an item from the ground.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Not cancellable here, unlike Bukkit, where this event is Cancellable.
 */
public class EntityPickupItemEvent extends Event {
    private final LivingEntity entity;
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() { return entity; }

    public Item getItem() { return item; }
}
