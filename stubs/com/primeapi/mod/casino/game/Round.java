// Stand-in for PrimeAPI's machine round: what one spin came to, frame by frame (the grid of each
// spin, cascade or respin), what each frame paid in hundredths of the bet, each frame's marks
// (multiplier or respins left) and the frame the jackpot landed in (-1 for none).
package com.primeapi.mod.casino.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

public record Round(List<int[]> frames, long[] pays, int[] marks, int jackpot) {
    public int count() {
        return frames.size();
    }

    public int[] frame(int frame) {
        return frames.get(frame);
    }

    /** What the frames up to and including this one paid; nothing before frame 0. */
    public long paidBy(int frame) {
        long sum = 0;
        for (int i = 0; i <= frame && i < pays.length; i++) sum += pays[i];
        return sum;
    }

    public long total() {
        return paidBy(pays.length - 1);
    }

    public static Round read(FriendlyByteBuf in) {
        int n = in.readVarInt();
        List<int[]> frames = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int[] grid = new int[in.readVarInt()];
            for (int k = 0; k < grid.length; k++) grid[k] = in.readVarInt();
            frames.add(grid);
        }
        long[] pays = new long[n];
        int[] marks = new int[n];
        for (int i = 0; i < n; i++) {
            pays[i] = in.readVarLong();
            marks[i] = in.readVarInt();
        }
        return new Round(List.copyOf(frames), pays, marks, in.readVarInt() - 1);
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(frames.size());
        for (int[] grid : frames) {
            out.writeVarInt(grid.length);
            for (int v : grid) out.writeVarInt(v);
        }
        for (int i = 0; i < frames.size(); i++) {
            out.writeVarLong(pays[i]);
            out.writeVarInt(marks[i]);
        }
        out.writeVarInt(jackpot + 1);
    }
}
