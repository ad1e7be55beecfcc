package com.telvivel.mod.combat.fx;

import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Client-side record of each Healer in use: when its treatment started and ended, which way it
 * faces, which ball slots are filled, and whether the heal sound has played. Timed in wall-clock
 * milliseconds.
 */
public final class HealerSpin {

    /**
     * Declared but never read here; the spin length comes from spinSeconds.
     */
    private static final int SPIN_TICKS = 40;
    private static final float TURNS = 4.0f;
    /** The rest angle, in degrees. */
    private static final float FRONT = 180.0f;
    /** The end-of-treatment burst, milliseconds. */
    static final long BURST_MS = 900;
    /** A use this quiet has ended even if {@link HealerTileEntity#beingUsed} never came false. */
    private static final long LOST_MS = 2_000;
    /** How long before the spin ends the heal sound plays, in milliseconds. */
    private static final long DONG_MS = 630;
    private static final SoundEvent HEAL = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("telvivel", "healer.heal"));

    /**
     * Keyed by BlockPos.asLong. HashMap is unsynchronised, so tick, sweep and render are assumed
     * to share one thread.
     */
    static final Map<Long, Use> USES = new HashMap<>();

    /** One treatment, keyed in {@link #USES} by the block position. */
    static final class Use {
        /** Where the cabinet is. */
        final BlockPos pos;
        /** When this treatment began. */
        final long start;
        long lastTick;
        /** When this treatment ended, or {@code -1} while it is still underway. */
        long ended = -1;
        /** Whether this treatment's heal sound has played. */
        boolean sounded;
        Direction facing = Direction.NORTH;
        float rate = 1.0f;
        /** Which ball slots are filled, from the tile entity's {@code pokeballType}. */
        final boolean[] slots = new boolean[6];

        Use(final BlockPos pos, final long start) {
            this.pos = pos;
            this.start = start;
            this.lastTick = start;
        }

        /** Seconds the spin lasts at this healing rate. */
        float spinSeconds() {
            // At rate 1 the spin takes 2 s; the rate is floored at 0.05, which caps it at 40 s and
            // avoids dividing by zero.
            return 2.0f / Math.max(0.05f, this.rate);
        }
    }

    private HealerSpin() {
    }

    public static void tick(final HealerTileEntity healer) {
        final long key = healer.getBlockPos().asLong();
        final long now = Util.getMillis();
        Use use = USES.get(key);

        if (healer.beingUsed && healer.allPlaced) {
            // An ended use still in its burst is replaced, so a new treatment restarts the clock
            // and sound.
            if (use == null || use.ended >= 0) {
                // A fresh treatment gets a new clock.
                use = new Use(healer.getBlockPos().immutable(), now);
                USES.put(key, use);
            }
            use.lastTick = now;
            use.rate = healer.getHealingRate();
            use.facing = healer.getBlockState()
                    .getOptionalValue(BlockStateProperties.HORIZONTAL_FACING)
                    .orElse(Direction.NORTH);
            for (int i = 0; i < use.slots.length; i++) {
                // Slots past the tile entity's array length count as empty.
                use.slots[i] = i < healer.pokeballType.length && healer.pokeballType[i] != null;
            }
            final long stop = use.start + Math.round(use.spinSeconds() * 1000f);
            // The sound starts DONG_MS before the spin stops, with 25 ms slack for tick
            // granularity; the sounded flag keeps it to once per use.
            if (!use.sounded && now >= stop - DONG_MS - 25) {
                use.sounded = true;
                final Level level = healer.getLevel();
                if (level != null) {
                    level.playLocalSound(use.pos.getX() + 0.5, use.pos.getY() + 0.5, use.pos.getZ() + 0.5,
                            HEAL, SoundSource.BLOCKS, 0.9f, 1.0f, false);
                }
            }
        } else if (use != null && use.ended < 0) {
            // Only the first tick after use stops sets the end time, so the burst isn't restarted.
            use.ended = now;
        }
    }

    /** Drops treatments whose burst has finished and ones that simply stopped being heard from. */
    public static void sweep() {
        final long now = Util.getMillis();
        final Iterator<Use> it = USES.values().iterator();
        while (it.hasNext()) {
            final Use use = it.next();
            // Ended uses last exactly one burst; unended ones are dropped after LOST_MS with no
            // ticks.
            if (use.ended >= 0 ? now - use.ended > BURST_MS : now - use.lastTick > LOST_MS) {
                it.remove();
            }
        }
    }

    /** The cabinet's yaw in degrees. */
    public static float angle(final HealerTileEntity healer) {
        final Use use = USES.get(healer.getBlockPos().asLong());
        if (use == null || use.ended >= 0) {
            return FRONT;
        }
        // Four full turns eased out, landing back on the rest angle since 4 × 360 is whole turns.
        return FRONT + (TURNS * 360.0f) * eased(use, Util.getMillis());
    }

    /** Smoothstep-eased progress 0..1 through the spin. */
    static float eased(final Use use, final long now) {
        final float u = Math.min(1.0f, ((now - use.start) / 1000.0f) / use.spinSeconds());
        // Smoothstep 6u⁵ - 15u⁴ + 10u³: zero speed at both ends. For u = 0.5 it gives 0.5.
        return u * u * u * (u * (u * 6.0f - 15.0f) + 10.0f);
    }

    /** The spin so far in radians, for the strands that turn with the cabinet. */
    static double spinRadians(final Use use, final long now) {
        return Math.toRadians((TURNS * 360.0f) * eased(use, now));
    }

    /**
     * Drops every use at once, including bursts in progress.
     */
    public static void clearAll() {
        USES.clear();
    }
}
