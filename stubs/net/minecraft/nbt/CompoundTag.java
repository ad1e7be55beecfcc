// Stand-in for Minecraft's CompoundTag: named values of the NBT types the mod uses.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in put order, where the game's CompoundTag uses an unordered hash map.
     */
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return values.keySet(); }

    public int size() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

    public boolean contains(String key) { return values.containsKey(key); }

    public void remove(String key) { values.remove(key); }

    public void putByte(String key, byte v) { values.put(key, v); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putFloat(String key, float v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }

    public void putIntArray(String key, int[] v) { values.put(key, v); }

    public Tag put(String key, Tag tag) {
        values.put(key, tag);
        return tag;
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    public byte getByte(String key) { return number(key).byteValue(); }

    public int getInt(String key) { return number(key).intValue(); }

    public float getFloat(String key) { return number(key).floatValue(); }

    public double getDouble(String key) { return number(key).doubleValue(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }

    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public boolean hasUUID(String key) { return getIntArray(key).length == 4; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag c ? c.copy() : v instanceof int[] a ? a.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && NbtIo.sameValues(values, c.values);
    }

    /**
     * Hashes keys only; the game hashes the values too.
     */
    @Override
    public int hashCode() { return values.keySet().hashCode(); }

    /**
     * No SNBT type suffixes or key quoting: a byte 1 prints as 1 and an int array as [1, 2],
     * unlike the game's 1b and [I;1,2].
     */
    @Override
    public String toString() { return NbtIo.toSnbt(this); }
}
