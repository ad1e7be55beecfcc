package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Poké Ball recall: a braided capture lance thrown from the trainer's hand to a Pokémon that is
 * digitising and collapsing into light, trapped in a wireframe cage.
 */
final class RecallBeamFx implements MoveFx {

    private static final int CORE = 0xFFFFF0EC;
    private static final int RED = 0xFFFF3B2A;
    private static final int DEEP = 0xFFB3120A;
    private static final int EMBER = 0xFFFF8A5C;

    /** Recalling entity id → running fx, so the Pokémon layer shrink-fades it as it goes. */
    private static final Map<Integer, RecallBeamFx> RECALLING = new ConcurrentHashMap<>();

    /**
     * Starts a recall beam only when the level, the Pokémon and a player in the first slot of
     * targetIds all resolve; otherwise nothing is registered and no sound plays.
     */
    static void begin(int pokemonId, int[] targetIds, float scale, int durationTicks) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity poke = mc.level.getEntity(pokemonId);
        if (poke == null) return;
        Player owner = null;
        if (targetIds != null && targetIds.length > 0) {
            Entity e = mc.level.getEntity(targetIds[0]);
            if (e instanceof Player pl) owner = pl;
        }
        if (owner == null) return;

        RecallBeamFx fx = new RecallBeamFx(poke, owner, scale, durationTicks);
        // Registered under the Pokémon's id before the fx is added to the renderer, so a second
        // recall of the same entity replaces the earlier map entry.
        RECALLING.put(poke.getId(), fx);
        MoveFxRenderer.add(fx);
        // dematerialise hum as it pulls in
        mc.level.playLocalSound(poke.getX(), poke.getY(), poke.getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.55f, 1.9f, false);
    }

    /** True while this Pokémon is being digitised by an active recall beam. */
    public static boolean recalling(int entityId) {
        // Entries leave the map in two ways: the fx's own last tick, or the first query after the
        // renderer no longer holds it.
        RecallBeamFx fx = RECALLING.get(entityId);
        if (fx == null) return false;
        if (!MoveFxRenderer.isLive(fx)) {
            RECALLING.remove(entityId);
            return false;
        }
        return true;
    }

    private static final class Mote {
        Vec3 pos, prev;
        double along, speed; int life, age; float size;
    }

    private final Entity pokemon;
    private final Player trainer;
    private final float scale;
    private final int duration;
    private final Random rnd = new Random();
    private final List<Mote> motes = new ArrayList<>();

    private Vec3 bodyCentre;
    private AABB bodyBox;
    private int age;
    private boolean dying;
    private float fade = 1f;

    // tuned in fixed ticks (20 t/s), independent of the move's wind-up
    private static final int LANCE_END = 8;
    private static final int GATHER_END = 26;

    private static final int CAGE_STRANDS = 5;
    private static final int CAGE_SEGS = 5;

    RecallBeamFx(Entity pokemon, Player trainer, float scale, int durationTicks) {
        this.pokemon = pokemon;
        this.trainer = trainer;
        this.scale = scale;
        // Floors the run at 16 ticks so the fade-out in render always has at least a few ticks
        // past the lance phase.
        this.duration = Math.max(16, durationTicks);
        this.bodyBox = AbstractMoveFx.drawnBox(pokemon);
        this.bodyCentre = bodyBox.getCenter();
    }

    /** Trainer's throwing hand, in front of and to the side of the chest. */
    private Vec3 hand() {
        double yaw = Math.toRadians(trainer.getYRot());
        // Forward and right vectors from yaw in degrees; at yaw 0 forward is +Z and right is -X.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return trainer.position()
                .add(0, trainer.getEyeHeight() * 0.78, 0)
                .add(right.scale(0.38))
                .add(fwd.scale(0.42));
    }

    /** The creature's true centre, tracked live. Returns the last known point once it's removed. */
    private Vec3 body() {
        // Keeps the last box and centre once the entity is removed, so the lance and cage stay
        // anchored where it vanished.
        if (pokemon != null && !pokemon.isRemoved()) {
            bodyBox = AbstractMoveFx.drawnBox(pokemon);
            bodyCentre = bodyBox.getCenter();
        }
        return bodyCentre;
    }

    @Override
    public boolean tick() {
        // After fadeOut, fade shrinks by 18% per tick: 0.82^15 ≈ 0.05, so about fifteen ticks
        // until the liveness check drops it.
        if (dying) fade *= 0.82f;
        age++;
        Vec3 body = body();
        Vec3 hand = hand();

        // gathering light: light drawn in from the body along the lance, riding toward the palm
        if (age > LANCE_END && age <= GATHER_END && !dying) {
            int n = 3 + rnd.nextInt(3);
            for (int i = 0; i < n && motes.size() < 90; i++) {
                Mote m = new Mote();
                // Spawned near the body end (0.86 to 1.0) so each mote travels the length of the
                // lance toward the hand.
                m.along = 0.86 + rnd.nextDouble() * 0.14; // lance position; moving toward 0 = the hand
                m.speed = 0.045 + rnd.nextDouble() * 0.05;
                m.life = 30 + rnd.nextInt(14);
                m.size = (0.07f + rnd.nextFloat() * 0.05f) * scale;
                m.pos = pointOn(hand, body, m.along, m.along);
                m.prev = m.pos;
                motes.add(m);
            }
            if (age % 4 == 0) MoveSounds.play(this, body, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.35f, 1.5f + rnd.nextFloat() * 0.5f);
        }

        Iterator<Mote> it = motes.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            m.prev = m.pos;
            m.along -= m.speed;
            // A mote dies on reaching the hand end or at the end of its life, whichever comes
            // first.
            if (m.along <= 0.02 || ++m.age >= m.life) { it.remove(); continue; }
            m.pos = pointOn(hand, body, m.along, m.along);
        }

        if (age == GATHER_END) MoveSounds.play(this, hand, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.5f, 2.0f);

        // Stays live while not fading or still visible, and until duration plus eight ticks has
        // passed or motes remain.
        boolean live = (!dying || fade > 0.05f) && (age < duration + 8 || !motes.isEmpty());
        // nothing left to draw — release the Pokémon layer's shrink suppression
        if (!live && pokemon != null) RECALLING.remove(pokemon.getId());
        return live;
    }

    /** Lance lashes about the straight hand→body line: zero at both ends, full swing midway. */
    private Vec3 pointOn(Vec3 hand, Vec3 body, double t, double phase) {
        Vec3 straight = hand.add(body.subtract(hand).scale(t));
        // sin(t·π) is zero at t = 0 and t = 1, so the lance is pinned to the hand and the body; at
        // t = 0.5 the sway reaches 0.22·scale.
        double bend = Math.sin(t * Math.PI) * 0.22 * scale;
        // The sway only moves the point in X and Y.
        return straight.add(Math.sin(phase * 11) * bend, Math.cos(phase * 9) * bend, 0);
    }

    @Override
    public void render(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        float t = age + pt;
        Vec3 hand = hand();
        Vec3 body = body();

        // lance punches out of the hand over the first beats
        float reach = Math.min(1f, t / LANCE_END);

        // Full strength until GATHER_END, then a linear fall to zero at duration; Math.max(1, …)
        // avoids a zero divisor when duration is near GATHER_END.
        float env = t <= GATHER_END ? 1f
                : Math.max(0f, 1f - (t - GATHER_END) / Math.max(1, duration - GATHER_END));
        if (env <= 0.02f) return;

        // the braided capture lance: six lashing strands wound together
        int strands = 6;
        for (int n = 0; n < strands; n++) {
            double phase = n * 1.7 + t * 0.22;
            Vec3 prev = hand;
            int segs = 8;
            for (int s = 1; s <= segs; s++) {
                // reach scales every segment, so the strands grow out of the hand over the first
                // LANCE_END ticks.
                double f = (double) s / segs * reach;
                Vec3 cur = pointOn(hand, body, f, phase + f * 4.0);
                FxGeometry.segment(buf, cam, left, up, prev, cur, 0.055f * scale, RED, 0.55f * env * fade);
                FxGeometry.segment(buf, cam, left, up, prev, cur, 0.022f * scale, CORE, 0.85f * env * fade);
                prev = cur;
            }
        }
        // palm brightens as the lance fires
        FxGeometry.puff(buf, cam, left, up, hand.x, hand.y, hand.z,
                (0.14f + 0.1f * (float) Math.sin(t * 0.5)) * scale, CORE, RED, 0.75f * env * fade, 10);

        // the cage: closes and tightens around the body
        if (t > LANCE_END) {
            // gather rises 0→1 over ticks 8 to 26; the cage radius then shrinks to 20% of its
            // start value.
            float gather = Math.min(1f, (t - LANCE_END) / (GATHER_END - LANCE_END));
            float r = (float) bodyBox.getSize() * 0.55f * (1f - gather * 0.8f);
            // the Pokémon collapsing to light inside the cage
            FxGeometry.puff(buf, cam, left, up, body.x, body.y, body.z,
                    r, RED, DEEP, 0.55f * (1f - gather * 0.5f) * env * fade, 12);
            drawCage(buf, cam, body, r, (0.3f + 0.35f * gather) * env * fade, t * 0.08f);

            // small turning glint at the body
            float flash = Math.min(0.28f, r * 0.16f);
            FxGeometry.starBurst(buf, cam, left, up, body.x, body.y, body.z,
                    flash, flash * 0.3f, 6, EMBER, CORE, 0.28f * env * fade, t * 0.3f);
        }

        // motes riding the lance back to the hand
        for (Mote m : motes) {
            // Interpolates between the last two tick positions by partial tick for smooth motion
            // between ticks.
            Vec3 p = m.prev.lerp(m.pos, pt);
            FxGeometry.spark(buf, cam, left, up, p.x, p.y, p.z, m.size, CORE, RED, 0.9f * fade);
        }
    }

    /** Spherical wireframe cage of glowing meridians, slowly turning. */
    private void drawCage(VertexConsumer buf, Vec3 cam, Vec3 c, float r, float alpha, float spin) {
        // Skips nearly invisible or collapsed cages.
        if (alpha <= 0.02f || r <= 0.02f) return;
        float glow = Math.min(1f, alpha * 1.6f);
        // meridians
        for (int m = 0; m < CAGE_STRANDS; m++) {
            // Spacing of 2π/CAGE_STRANDS over a full turn, since each meridian covers only one
            // side of the sphere.
            double ang = spin + m * (2 * Math.PI / CAGE_STRANDS);
            Vec3 plane = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 prev = c.add(0, r * 1.15, 0);
            for (int s = 1; s <= CAGE_SEGS; s++) {
                double a = Math.PI * s / CAGE_SEGS;
                // Pole to pole over angle a in [0, π]; the vertical radius is stretched by 1.15
                // for a slightly tall cage.
                Vec3 cur = c.add(0, Math.cos(a) * r * 1.15, 0).add(plane.scale(Math.sin(a) * r));
                // Strands thin toward the poles but never below 35% of their mid width.
                float w = (float) (r * 0.11 * Math.max(0.35, Math.sin(a)));
                FxGeometry.cylinder(buf, cam, prev, cur, w, w, 4, DEEP, RED, alpha, alpha);
                FxGeometry.cylinder(buf, cam, prev, cur, w * 0.38f, w * 0.38f, 4, RED, CORE, glow, glow);
                prev = cur;
            }
        }
    }

    @Override
    public void renderFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt) {}

    @Override
    public void fadeOut() {
        dying = true;
    }
}
