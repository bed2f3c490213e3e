// Stand-in for the Bukkit server API: a tree of values read and written by dotted paths, where a
// nested section stands for a nested YAML mapping.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection sub ? sub.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(values.get(key) instanceof ConfigurationSection)) {
            if (value == null) return;
            values.put(key, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
    }

    public boolean isSet(String path) { return get(path) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection sub ? sub : null;
    }

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** Takes the values of a mapping that YAML gave, nested mappings as sections. */
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> {
            Object v = value;
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection sub = new ConfigurationSection();
                sub.load(nested);
                v = sub;
            }
            values.put(String.valueOf(key), v);
        });
    }

    /** The values as a mapping for YAML, sections as nested mappings. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection sub ? sub.toMap() : value));
        return map;
    }
}
