/*
 * Limits emissive rendering to the NEAREST closest entities, with one frame of lag. admit records
 * each entity's distance once per frame and answers against a cut-off that onRenderFrame computed
 * from the previous frame's distances.
 */
package com.telvivel.mod.client.perf;

import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.combat.fx.IrisCompat;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Arrays;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmissiveBudget {
    public static final int NEAREST = 12;

    private static final DoubleArrayList DISTANCES = new DoubleArrayList();
    private static final IntOpenHashSet SEEN = new IntOpenHashSet();
    private static double cut = Double.POSITIVE_INFINITY;

    private EmissiveBudget() {}

    // Last frame's distances set this frame's cut-off: only the NEAREST closest get emissives.
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // For example, 15 distinct entities at distances 1 to 15 last frame give a cut of 12, so
        // entities at 13 and beyond are refused. Entities tied at the cut all pass.
        if (DISTANCES.size() > NEAREST) {
            double[] sorted = DISTANCES.toDoubleArray();
            Arrays.sort(sorted);
            cut = sorted[NEAREST - 1];
        } else {
            cut = Double.POSITIVE_INFINITY;
        }
        DISTANCES.clear();
        SEEN.clear();
    }

    public static boolean admit(AbstractClientEntity entity, double distance) {
        // Shadow-pass calls and exempt entities return before any distance is recorded, so neither
        // counts toward the limit.
        if (IrisCompat.shadowPass()) return false;
        if (PokemonSeen.exempt(entity)) return true;
        // SEEN makes an entity drawn twice in a frame count once, with its first distance
        // recorded.
        if (SEEN.add(entity.getId())) DISTANCES.add(distance);
        return distance <= cut;
    }
}
