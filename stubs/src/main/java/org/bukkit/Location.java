// Stand-in for the Bukkit API (stubs/): a place in a world; the stand-in's world has one spot.
package org.bukkit;

public class Location {
}
