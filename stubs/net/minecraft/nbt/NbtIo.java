// Stand-in for Minecraft's NbtIo: the binary NBT format (unnamed root, as on the network) for the
// value types that CompoundTag holds.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public final class NbtIo {
    private NbtIo() {}

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        // Only a compound root is accepted; the game's readAnyTag reads a root of any tag type.
        if (id != Tag.TAG_COMPOUND) throw new IOException("Unsupported root tag " + id);
        return readCompound(in, 0);
    }

    /**
     * Lists and byte and long arrays are neither written nor read here, though the game's NBT
     * format has them.
     */
    private static void writePayload(Object v, DataOutput out) throws IOException {
        if (v instanceof CompoundTag c) {
            for (Map.Entry<String, Object> e : c.values.entrySet()) {
                out.writeByte(idOf(e.getValue()));
                out.writeUTF(e.getKey());
                writePayload(e.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (v instanceof Byte b) out.writeByte(b);
        else if (v instanceof Short s) out.writeShort(s);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof Long l) out.writeLong(l);
        else if (v instanceof Float f) out.writeFloat(f);
        else if (v instanceof Double d) out.writeDouble(d);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof int[] a) {
            out.writeInt(a.length);
            for (int x : a) out.writeInt(x);
        } else throw new IOException("Unsupported NBT value " + v);
    }

    private static byte idOf(Object v) {
        if (v instanceof Tag t) return t.getId();
        if (v instanceof Byte) return Tag.TAG_BYTE;
        if (v instanceof Short) return Tag.TAG_SHORT;
        if (v instanceof Integer) return Tag.TAG_INT;
        if (v instanceof Long) return Tag.TAG_LONG;
        if (v instanceof Float) return Tag.TAG_FLOAT;
        if (v instanceof Double) return Tag.TAG_DOUBLE;
        if (v instanceof String) return Tag.TAG_STRING;
        return Tag.TAG_INT_ARRAY;
    }

    private static CompoundTag readCompound(DataInput in, int depth) throws IOException {
        // Only nesting depth is capped; the game also limits the total bytes read through its
        // accounter.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        CompoundTag tag = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != Tag.TAG_END) {
            String key = in.readUTF();
            Object value = switch (id) {
                case Tag.TAG_BYTE -> in.readByte();
                case Tag.TAG_SHORT -> in.readShort();
                case Tag.TAG_INT -> in.readInt();
                case Tag.TAG_LONG -> in.readLong();
                case Tag.TAG_FLOAT -> in.readFloat();
                case Tag.TAG_DOUBLE -> in.readDouble();
                case Tag.TAG_STRING -> in.readUTF();
                case Tag.TAG_COMPOUND -> readCompound(in, depth + 1);
                case Tag.TAG_INT_ARRAY -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    yield a;
                }
                default -> throw new IOException("Unsupported NBT tag id " + id);
            };
            tag.values.put(key, value);
        }
        return tag;
    }

    static boolean sameValues(Map<String, Object> a, Map<String, Object> b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String k : a.keySet()) {
            Object x = a.get(k), y = b.get(k);
            if (x instanceof int[] p && y instanceof int[] q ? !Arrays.equals(p, q) : !Objects.equals(x, y)) return false;
        }
        return true;
    }

    static String toSnbt(CompoundTag tag) {
        StringBuilder sb = new StringBuilder("{");
        tag.values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof String s ? '"' + s + '"' : v instanceof int[] a ? Arrays.toString(a) : String.valueOf(v)));
        return sb.append('}').toString();
    }
}
