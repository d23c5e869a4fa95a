// Stand-in for the Bukkit API (stubs/): the meta of a block item that keeps its block's state, such as a shulker box.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
