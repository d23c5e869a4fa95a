// Stand-in for the Bukkit API (stubs/): a section of a YAML configuration.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    int getInt(String path, int def);
}
