// Stand-in for PrimeAPI's wire helpers: the arrays and lists its casino states carry.
package com.primeapi.mod.casino.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

final class Wire {
    private Wire() {}

    static void ints(FriendlyByteBuf out, int[] values) {
        out.writeVarInt(values.length);
        for (int v : values) out.writeInt(v);
    }

    static int[] ints(FriendlyByteBuf in) {
        int[] values = new int[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    static void longs(FriendlyByteBuf out, long[] values) {
        out.writeVarInt(values.length);
        for (long v : values) out.writeLong(v);
    }

    static long[] longs(FriendlyByteBuf in) {
        long[] values = new long[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readLong();
        return values;
    }

    static void doubles(FriendlyByteBuf out, double[] values) {
        out.writeVarInt(values.length);
        for (double v : values) out.writeDouble(v);
    }

    static double[] doubles(FriendlyByteBuf in) {
        double[] values = new double[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readDouble();
        return values;
    }

    static void floats(FriendlyByteBuf out, float[] values) {
        out.writeVarInt(values.length);
        for (float v : values) out.writeFloat(v);
    }

    static float[] floats(FriendlyByteBuf in) {
        float[] values = new float[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readFloat();
        return values;
    }

    static void booleans(FriendlyByteBuf out, boolean[] values) {
        out.writeVarInt(values.length);
        for (boolean v : values) out.writeBoolean(v);
    }

    static boolean[] booleans(FriendlyByteBuf in) {
        boolean[] values = new boolean[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readBoolean();
        return values;
    }

    static void strings(FriendlyByteBuf out, String[] values) {
        out.writeVarInt(values.length);
        for (String v : values) out.writeUtf(v);
    }

    static String[] strings(FriendlyByteBuf in) {
        String[] values = new String[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readUtf();
        return values;
    }

    /** Players by seat; an empty seat is null. */
    static void players(FriendlyByteBuf out, UUID[] values) {
        out.writeVarInt(values.length);
        for (UUID v : values) {
            out.writeBoolean(v != null);
            if (v != null) out.writeUUID(v);
        }
    }

    static UUID[] players(FriendlyByteBuf in) {
        UUID[] values = new UUID[in.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readBoolean() ? in.readUUID() : null;
        return values;
    }

    static int seat(UUID[] players, UUID player) {
        for (int i = 0; i < players.length; i++) if (player.equals(players[i])) return i;
        return -1;
    }

    static <T> void list(FriendlyByteBuf out, List<T> values, BiConsumer<FriendlyByteBuf, T> write) {
        out.writeVarInt(values.size());
        for (T v : values) write.accept(out, v);
    }

    static <T> List<T> list(FriendlyByteBuf in, Function<FriendlyByteBuf, T> read) {
        int n = in.readVarInt();
        List<T> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++) values.add(read.apply(in));
        return List.copyOf(values);
    }

    static int[][] grid(FriendlyByteBuf in) {
        int[][] rows = new int[in.readVarInt()][];
        for (int i = 0; i < rows.length; i++) rows[i] = ints(in);
        return rows;
    }

    static void grid(FriendlyByteBuf out, int[][] rows) {
        out.writeVarInt(rows.length);
        for (int[] row : rows) ints(out, row);
    }
}
