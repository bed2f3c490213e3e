// Stand-in for the Bukkit server API: a configuration that a file holds.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {}
