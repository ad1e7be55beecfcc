/*
 * Plays a ground-drill move in six phases, all keyed off the tick counter `age` and the scaled
 * beats: spin-up, dig, burrow, break, strike and cave-in. onTick moves the 0..1 envelopes screwUp,
 * buried, erupt and caveIn, fires one-shot events through the dug, broke and settled flags, and
 * spawns particles and sounds. It also keeps two pieces of state that the render passes read back:
 * the ridge of earth mounds and the thrown chunks. renderCore draws additive rings and the screw
 * ribbon from those envelopes, and renderDark draws the solid earth shapes. Both render passes
 * take a fractional t, so they use beatF where onTick uses beat.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * DRILL RUN: the user spins up a stone drill, burrows into the ground and
 * breaks out under the target.
 *
 * Design timeline in ticks (scaled to the actual duration):
 *
 *   0..14  SPIN-UP: soil and stone swirl around the user's body.
 *   14..22 BURROW: the user digs in; earth heaves at the user's feet while the
 *          burrow head travels toward the target.
 *   22     BREAK: the ground erupts at the target and chunks are thrown.
 *   22..34 STRIKE: the drill keeps grinding at the target.
 *   34..50 CAVE-IN: the holes close and the ridge sinks back.
 */
final class DrillRunFx extends AbstractMoveFx {

    /**
     * Packed colour ints passed as colour arguments to puff, mote and the FxGeometry shapes; the
     * pairs are used as the two ends of a shape's colour blend.
     */
    private static final int EARTH = -9548756, EARTH_DEEP = -14017519;
    private static final int STONE = -7698820, STONE_DEEP = -12896205;
    private static final int DUST = -4609908, SEAM = -3563430;

    // Design timestamps for a 50-tick run; beat() scales them to the actual duration.
    private static final int SPIN_UP_END = 14;
    /**
     * ERUPT ends the burrow and is the single break tick, STRIKE_END starts the cave-in, and
     * MOVE_END also caps how long thrown chunks may live.
     */
    private static final int ERUPT = 22;
    private static final int STRIKE_END = 34;
    private static final int MOVE_END = 50;

    /**
     * Number of helix turns in screwThread; renderScrew uses the same 1.7 as a literal, so the
     * stone ribs and the ribbon only line up while the two values match.
     */
    private static final float SCREW_TURNS = 1.7f;
    /**
     * Spin speed in radians per tick at tick 0; SPIN_CLIMB is added per tick during spin-up, so at
     * full scale the top speed is 0.22 + 0.075 * 14 = 1.27.
     */
    private static final double SPIN_START = 0.22;
    private static final double SPIN_CLIMB = 0.075;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * May be null; body() then builds a box around source instead of reading the entity.
     */
    private final Entity user;
    /**
     * Clamped to [0.40, 1.0]: a 30-tick run gives 0.6, so the break lands at beat(22) =
     * round(13.2) = 13, while an 80-tick run still plays at 1.0.
     */
    private final float beatScale;

    /**
     * One earth mound on the ridge; born is the tick it was made, which renderRidge uses to age
     * and sag it.
     */
    private static final class Heave {
        Vec3 at; float size; double yaw; long seed; int born;
    }

    /**
     * A thrown clod; prev is the position before the latest tick, so renderChunks can interpolate
     * between ticks.
     */
    private static final class Chunk {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size; long seed; int age, life;
    }

    /**
     * Newest mound first, capped at 16 in the burrow phase and trimmed from the front during
     * cave-in.
     */
    private final Deque<Heave> ridge = new ArrayDeque<>();
    private final List<Chunk> chunks = new ArrayList<>();

    /**
     * Hole position at the user's feet; it follows the user only until the dig tick, after which
     * the hole stays put.
     */
    private Vec3 entry;
    /**
     * Seeded from the fallback target point, then overwritten with ground().y at the start of
     * every tick.
     */
    private double floorY;
    /**
     * Envelopes in 0..1 written by onTick and read by both render passes to scale size and alpha.
     */
    private float screwUp, buried, erupt, caveIn;
    /**
     * One-shot latches so the dig, break and settle bursts each fire on a single tick even if a
     * beat is skipped.
     */
    private boolean dug, broke, settled;

    /**
     * The entry point is taken here so render calls made before the first tick already have a hole
     * position.
     */
    DrillRunFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.beatScale = Math.max(0.40f, Math.min(1.0f, duration / (float) MOVE_END));
        this.floorY = targetFallback.y;
        this.entry = userFeet();
    }

    /**
     * Returns at least 1, so that with beatScale 0.4 a design time of 1 still maps to tick 1
     * rather than 0.
     */
    private int beat(int t) {
        return Math.max(1, Math.round(t * beatScale));
    }

    /**
     * Unrounded beat for render code, where t carries a partial tick.
     */
    private float beatF(int t) {
        return t * beatScale;
    }

    /**
     * Uses the drawn box of a live user; otherwise it uses a 1.2-wide box from 1.2 below to 0.4
     * above source.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private Vec3 userFeet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    /**
     * Floored at 0.9 so that rings and shells keep a visible size around small or thin entities.
     */
    private double bodySize() {
        return Math.max(0.9, body().getSize());
    }

    private double targetSize() {
        return Math.max(0.9, targetBox.getSize());
    }

    // Spin angle: accelerates during spin-up, then keeps turning at the top speed.
    private double spinAt(float t) {
        float ramp = Math.min(t, beatF(SPIN_UP_END));
        double base = SPIN_START * ramp + SPIN_CLIMB * 0.5 * ramp * ramp;
        double end = SPIN_START + SPIN_CLIMB * beatF(SPIN_UP_END);
        double wild = Math.max(0.0f, t - beatF(SPIN_UP_END)) * end;
        return base + wild;
    }

    private float travel(float t) {
        // Normalised progress from spin-up end to the break; the max(1, ...) guards the division
        // when both beats nearly coincide.
        float k = (t - beatF(SPIN_UP_END)) / Math.max(1.0f, beatF(ERUPT) - beatF(SPIN_UP_END));
        return Math.max(0.0f, Math.min(1.0f, k));
    }

    /**
     * Moves from the frozen entry toward the target ground, but is pinned to floorY so that puffs
     * stay on the surface.
     */
    private Vec3 burrowHead(float t) {
        Vec3 a = entry;
        Vec3 b = ground();
        Vec3 p = a.lerp(b, travel(t));
        return new Vec3(p.x, floorY, p.z);
    }

    @Override
    protected void onTick() {
        // Refreshed before any phase so that heaves, chunks and render shapes follow the target's
        // current ground height.
        floorY = ground().y;
        // Decays by 10% per tick after the break: 0.9^30 is about 0.042 and 0.9^31 about 0.038, so
        // the 0.04 render cut-offs hide the cone and rings about 31 ticks later.
        erupt *= 0.90f;

        // Opening sounds come on tick 1, after entry has been re-read from the user.
        if (age == 1) {
            entry = userFeet();
            sound(entry, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.6f);
            sound(entry, SoundEvents.GRAVEL_BREAK, 0.85f, 0.55f);
            sound(entry, SoundEvents.STONE_BREAK, 0.6f, 0.7f);
        }

        // --- 1. SPIN-UP around the user's body. ---
        if (age < beat(SPIN_UP_END)) {
            entry = userFeet();
            // Rises by 1/beat(14) per tick, so it reaches 1 as spin-up ends; the max(2, ...) keeps
            // the step at or below one half.
            screwUp = Math.min(1.0f, screwUp + 1.0f / Math.max(2, beat(SPIN_UP_END)));
            gatherSelf(0.9f);

            // Pitch climbs from 0.75 toward 1.75 as the spin builds.
            float k = (float) age / beat(SPIN_UP_END);
            if (age % 2 == 0) {
                sound(entry, SoundEvents.TUFF_BREAK, 0.5f, 0.75f + k * 1.0f);
                sound(entry, SoundEvents.GRAVEL_BREAK, 0.35f, 1.0f + k * 0.7f);
            }

            double walkR = bodySize() * 0.85;
            // Three dust arms 120 degrees apart, rotating at spinAt(age) so that they trace the
            // same accelerating swirl as the rendered screw.
            for (int arm = 0; arm < 3; arm++) {
                double a = spinAt(age) + arm * (Math.PI * 2.0 / 3.0);
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a);
                Vec3 walls = entry.add(out.scale(walkR))
                        .add(0.0, 0.15 + rnd.nextDouble() * bodySize() * 0.7, 0.0);
                mote(walls, out.scale(0.09 + rnd.nextDouble() * 0.07).add(0.0, 0.05, 0.0),
                        8 + rnd.nextInt(5), 0.055f, DUST, SEAM, 0.012f, 0.94f);
            }
            if (age % 2 == 0) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
                puff(entry.add(out.scale(walkR * 0.8)).add(0.0, 0.08, 0.0),
                        out.scale(0.05).add(0.0, 0.04, 0.0), 22 + rnd.nextInt(10), 0.30f, 0.045f, DUST, 0.30f);
            }
        }

        // --- 2. DIG: the user breaks into the ground. ---
        if (age >= beat(SPIN_UP_END) && !dug) {
            // entry is refreshed here for the last time, and renderMouth and the cave-in puffs use
            // that point from now on.
            dug = true;
            entry = userFeet();
            stompSelf(0.0f);
            thrustSelf(1.0f);
            sound(entry, SoundEvents.GRAVEL_BREAK, 1.0f, 0.5f);
            sound(entry, SoundEvents.STONE_BREAK, 0.9f, 0.55f);
            sound(entry, SoundEvents.SAND_BREAK, 0.7f, 0.6f);
            traumaNear(0.22f, 24.0);
            for (int i = 0; i < 14; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
                puff(entry.add(out.scale(bodySize() * 0.5)).add(0.0, 0.06, 0.0),
                        out.scale(0.07).add(0.0, 0.05, 0.0), 26 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.34f);
            }
        }

        // --- 3. BURROW: earth heaves at the user's feet while the head travels toward the target. ---
        if (age >= beat(SPIN_UP_END) && age < beat(ERUPT)) {
            // Buries the user over the burrow span; the break later sets it to 0 at once.
            buried = Math.min(1.0f, buried + 1.0f / Math.max(2, beat(ERUPT) - beat(SPIN_UP_END)));
            // Shrinks the screw 20% per tick while underground: over 8 burrow ticks it falls to
            // about 0.17.
            screwUp *= 0.80f;
            braceSelf(0.7f);

            Vec3 userFeet = userFeet();
            Vec3 head = burrowHead(age);
            // A new mound is laid at the user's current feet on every burrow tick, and the cap
            // below keeps only the latest 16.
            Heave h = new Heave();
            h.at = new Vec3(userFeet.x, floorY, userFeet.z);
            h.size = (float) (bodySize() * (0.34 + rnd.nextDouble() * 0.10));
            h.yaw = rnd.nextDouble() * Math.PI;
            h.seed = rnd.nextLong();
            h.born = age;
            ridge.addFirst(h);
            while (ridge.size() > 16) ridge.removeLast();

            if (age % 2 == 0) {
                sound(userFeet, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.8f + rnd.nextFloat() * 0.3f);
                sound(userFeet, SoundEvents.GRAVEL_BREAK, 0.4f, 1.3f);
            }
            // The horizontal aim toward the target, used to throw burrow spoil forward.
            Vec3 flat = flatDir();
            for (int i = 0; i < 3; i++) {
                puff(head.add(flat.scale(bodySize() * 0.4)).add(jitter(0.2)).add(0.0, 0.10, 0.0),
                        flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0.0, 0.07, 0.0).add(jitter(0.02)),
                        22 + rnd.nextInt(10), 0.30f, 0.05f, EARTH, 0.40f);
            }
            for (int i = 0; i < 2; i++) {
                mote(userFeet.add(jitter(0.3)).add(0.0, 0.12, 0.0),
                        flat.scale(0.10).add(0.0, 0.09 + rnd.nextDouble() * 0.06, 0.0),
                        9 + rnd.nextInt(5), 0.05f, DUST, SEAM, 0.02f, 0.94f);
            }
        }

        // --- 4. BREAK: the ground erupts at the target. ---
        if (age >= beat(ERUPT) && !broke) {
            // Gated by broke, so the break fires exactly once even if age jumps past beat(ERUPT).
            broke = true;
            erupt = 1.0f;
            // Zeroing buried makes renderShell stop drawing on the same tick the ground erupts.
            buried = 0.0f;
            strikeTarget(1.5f, AbstractMoveFx.React.SPIN);
            traumaNear(0.70f, 34.0);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.62f);
            sound(impactPoint, SoundEvents.STONE_BREAK, 1.0f, 0.50f);
            sound(impactPoint, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.60f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);

            throwChunks();

            for (int i = 0; i < 30; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
                mote(ground().add(out.scale(targetSize() * 0.3)).add(0.0, 0.10, 0.0),
                        out.scale(0.10 + rnd.nextDouble() * 0.22).add(0.0, 0.30 + rnd.nextDouble() * 0.28, 0.0),
                        18 + rnd.nextInt(12), 0.07f, DUST, SEAM, 0.038f, 0.965f);
            }
            for (int i = 0; i < 16; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
                puff(ground().add(out.scale(targetSize() * 0.45)).add(0.0, 0.10, 0.0),
                        out.scale(0.09).add(0.0, 0.10 + rnd.nextDouble() * 0.06, 0.0),
                        30 + rnd.nextInt(16), 0.42f, 0.07f, EARTH, 0.42f);
            }
        }

        // --- 5. STRIKE: the drill keeps grinding at the target. ---
        if (age >= beat(ERUPT) && age < beat(STRIKE_END)) {
            // Pumps the screw back up by 0.2 per tick, capped at 1, after it decayed underground.
            screwUp = Math.min(1.0f, screwUp + 0.20f);
            if (age % 3 == 0) {
                sound(ground(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.7f + rnd.nextFloat() * 0.4f);
                sound(ground(), SoundEvents.TUFF_BREAK, 0.4f, 1.5f);
            }
            for (int i = 0; i < 2; i++) {
                double a = spinAt(age) + i * Math.PI;
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a);
                mote(ground().add(out.scale(targetSize() * 0.6)).add(0.0, rnd.nextDouble() * targetSize(), 0.0),
                        out.scale(0.08).add(0.0, 0.14, 0.0), 10 + rnd.nextInt(6), 0.055f, DUST, SEAM, 0.020f, 0.95f);
            }
        }

        // --- 6. CAVE-IN: the holes close and the ridge sinks back. ---
        if (age >= beat(STRIKE_END)) {
            // Ramps to 1 over the cave-in span: 16 ticks at full scale, so 1/16 per tick.
            caveIn = Math.min(1.0f, caveIn + 1.0f / Math.max(2, beat(MOVE_END) - beat(STRIKE_END)));
            screwUp *= 0.88f;

            // The settle burst fires only on the first cave-in tick.
            if (!settled) {
                settled = true;
                stompSelf(0.0f);
                swaySelf(2, 5.0f);
                sound(entry, SoundEvents.GRAVEL_BREAK, 0.8f, 0.65f);
                sound(ground(), SoundEvents.SAND_BREAK, 0.7f, 0.70f);
                sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.6f, 0.80f);
                traumaNear(0.22f, 22.0);
                Vec3 userFeet = userFeet();
                for (int i = 0; i < 8; i++) {
                    Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, (Math.PI / 4.0) * i + rnd.nextDouble() * 0.3);
                    puff(userFeet.add(out.scale(bodySize() * 0.35)).add(0.0, 0.05, 0.0),
                            out.scale(0.05).add(0.0, 0.04, 0.0), 24 + rnd.nextInt(10), 0.30f, 0.05f, DUST, 0.30f);
                }
            }
            // Removes the newest mound every second tick; at full scale the 16 cave-in ticks
            // remove 8.
            if (!ridge.isEmpty() && age % 2 == 0) ridge.removeFirst();
            if (age % 3 == 0) {
                Vec3 at = rnd.nextBoolean() ? entry : ground();
                puff(at.add(jitter(0.5)).add(0.0, 0.05, 0.0),
                        new Vec3(0.0, 0.035, 0.0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.30f, 0.05f, DUST, 0.26f);
                sound(at, SoundEvents.GRAVEL_BREAK, 0.3f, 1.4f + rnd.nextFloat() * 0.3f);
            }
        }

        // Runs every tick, including before the break, when the list is still empty.
        advanceChunks();
    }

    /**
     * Falls back to +X when dir is almost vertical, where normalising the flattened vector would
     * blow up.
     */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    private void throwChunks() {
        Vec3 gr = ground();
        // At most 16 chunks are added per call, and the list never grows past 22, so a second call
        // could add only 6.
        for (int i = 0; i < 16 && chunks.size() < 22; i++) {
            double a = (Math.PI * 2.0 / 16.0) * i + rnd.nextDouble() * 0.4;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a);
            Chunk c = new Chunk();
            c.pos = gr.add(out.scale(targetSize() * (0.25 + rnd.nextDouble() * 0.35))).add(0.0, 0.12, 0.0);
            c.prev = c.pos;
            c.vel = out.scale(0.10 + rnd.nextDouble() * 0.16).add(0.0, 0.28 + rnd.nextDouble() * 0.26, 0.0);
            c.size = (float) (targetSize() * (0.10 + rnd.nextDouble() * 0.09));
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.30;
            // Life ends by beat(MOVE_END) but is never below 4: at full scale, thrown at tick 22,
            // it is min(26..39, 28).
            c.life = Math.min(26 + rnd.nextInt(14), Math.max(4, beat(MOVE_END) - age));
            chunks.add(c);
        }
    }

    /**
     * Steps each chunk by one tick and removes it once its age reaches its life.
     */
    private void advanceChunks() {
        Iterator<Chunk> it = chunks.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // The old position is kept before moving so that renderChunks can lerp prev to pos.
            c.prev = c.pos;
            // Gravity of 0.042 per tick, then 1.5% drag.
            c.vel = c.vel.add(0.0, -0.042, 0.0).scale(0.985);
            Vec3 next = c.pos.add(c.vel);
            // A chunk rests on floorY plus its own size; on contact its vertical speed is zeroed,
            // its horizontal speed is cut to 45% and its spin is halved, so clods skid and stop.
            if (next.y < floorY + c.size) {
                next = new Vec3(next.x, floorY + c.size, next.z);
                c.vel = new Vec3(c.vel.x * 0.45, 0.0, c.vel.z * 0.45);
                c.spin *= 0.5;
            }
            c.pos = next;
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The screw ribbon sits at the user's feet until the break, then at the target ground.
        if (screwUp > 0.03f) {
            if (t < beatF(ERUPT)) {
                screwThread(buffer, cam, camLeft, camUp, entry, (float) (bodySize() * 0.85), (float) (bodySize() * 1.5),
                        spinAt(t), screwUp * 0.55f * fade);
            } else {
                screwThread(buffer, cam, camLeft, camUp, ground(), (float) (targetSize() * 0.9), (float) (targetSize() * 1.7),
                        spinAt(t), screwUp * 0.60f * fade);
            }
        }

        if (erupt > 0.04f) {
            Vec3 gr = ground();
            // open grows from 0 to 1 as erupt decays, so the rings widen as they fade: the outer
            // ring goes from 0.5 to 3.1 times targetSize.
            float open = 1.0f - erupt;
            FxGeometry.ring(buffer, cam, gr.x, gr.y + 0.05, gr.z, (float) (targetSize() * (0.5 + open * 2.6)),
                    0.34f, SEAM, 0.45f * erupt * fade, 28);
            FxGeometry.ring(buffer, cam, gr.x, gr.y + 0.05, gr.z, (float) (targetSize() * (0.3 + open * 1.5)),
                    0.22f, DUST, 0.35f * erupt * fade, 24);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, gr.add(0.0, targetSize() * 0.6, 0.0),
                    (float) (targetSize() * (0.6 + open * 1.4)), 0.16f * (float) targetSize(), SEAM, 0.30f * erupt * fade, 20);
        }

        // The rim seam at the entry hole shows from the dig onward and fades out as caveIn nears
        // 1.
        if (t >= beatF(SPIN_UP_END) && caveIn < 1.0f) {
            float lip = (1.0f - caveIn) * fade;
            if (lip > 0.03f) {
                FxGeometry.ring(buffer, cam, entry.x, floorY + 0.04, entry.z, (float) (bodySize() * 0.62), 0.16f,
                        SEAM, 0.26f * lip, 20);
            }
        }
    }

    /**
     * Builds a 16-point helix above base spanning SCREW_TURNS turns, with the radius tapering to
     * 75% at the top, and draws it as one ribbon.
     */
    private void screwThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 base, float radius, float height, double spin, float alpha) {
        // Skips the draw when the ribbon would be almost invisible.
        if (alpha <= 0.02f) return;
        Vec3[] pts = new Vec3[16];
        for (int i = 0; i < pts.length; i++) {
            float k = i / (float) (pts.length - 1);
            double a = spin + k * SCREW_TURNS * Math.PI * 2.0;
            pts[i] = MoveFxDraw.onFlatRing(base, radius * (1.0f - k * 0.25f), a).add(0.0, 0.08 + k * height, 0.0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, radius * 0.20f, radius * 0.05f,
                DUST, STONE, alpha, 0.0f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderScrew(fog, cam, t);
        renderMouth(fog, cam, entry, (float) (bodySize() * 0.55), t);
        renderRidge(fog, cam, t);
        renderShell(fog, cam, t);
        renderCone(fog, cam, t);
        renderChunks(fog, cam, t);
    }

    /**
     * Stone ribs along the same helix as screwThread, placed at the entry before the break and at
     * the target ground after it.
     */
    private void renderScrew(VertexConsumer fog, Vec3 cam, float t) {
        if (screwUp <= 0.03f) return;
        boolean late = t >= beatF(ERUPT);
        Vec3 base = late ? ground() : entry;
        float R = (float) ((late ? targetSize() : bodySize()) * (late ? 0.90 : 0.85));
        float span = (float) ((late ? targetSize() : bodySize()) * (late ? 1.7 : 1.5));
        double spin = spinAt(t);
        float alpha = 0.72f * screwUp * fade;
        int ribs = 10;
        for (int i = 0; i < ribs; i++) {
            float k = i / (float) (ribs - 1);
            double a = spin + k * 1.7f * Math.PI * 2.0;
            float radial = R * (1.0f - k * 0.25f);
            // Rib height is scaled by screwUp, so the screw sinks into the ground as the envelope
            // decays rather than only fading.
            Vec3 g = MoveFxDraw.onFlatRing(base, radial, a).add(0.0, 0.10 + k * span * screwUp, 0.0);
            float sRib = R * (0.30f - k * 0.10f);
            // Fixed per-rib seeds keep each boulder shape the same from frame to frame.
            FxGeometry.boulder(fog, cam, g, sRib * 1.5f, sRib * 0.55f, sRib, 0.35f, i * 977L + 13,
                    a + Math.PI / 2.0, STONE, STONE_DEEP, alpha * (1.0f - k * 0.35f));
        }
    }

    private void renderMouth(VertexConsumer fog, Vec3 cam, Vec3 at, float w, float t) {
        // Stays shut until spin-up ends, then closes as caveIn rises.
        float open = t < beatF(SPIN_UP_END) ? 0.0f : (1.0f - caveIn);
        if (open <= 0.03f) return;
        float a = 0.85f * open * fade;
        FxGeometry.disc(fog, cam, new Vec3(at.x, floorY + 0.06, at.z), UP, w * open, 14,
                EARTH_DEEP, EARTH, a, a * 0.8f);
        FxGeometry.cylinder(fog, cam, new Vec3(at.x, floorY + 0.06, at.z), new Vec3(at.x, floorY - w * 0.5, at.z),
                w * open, w * 0.35f * open, 14, EARTH_DEEP, 0xFF000000, a, a);

        int rim = 8;
        for (int i = 0; i < rim; i++) {
            double a0 = (Math.PI * 2.0 / rim) * i + 0.2;
            // Goes from 0.55 to -0.60 as caveIn goes from 0 to 1, so the rim stones tip outward at
            // first and then fall back inward over the hole.
            double leanMul = 0.55 - caveIn * 1.15;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a0);
            Vec3 foot = MoveFxDraw.onFlatRing(new Vec3(at.x, floorY + 0.05, at.z), w * 0.95f, a0);
            // The lift is scaled by open * (1 - caveIn), which after the dig is (1 - caveIn)
            // squared: it is halfway closed, 0.25 of full height, at caveIn 0.5.
            Vec3 lifted = foot.add(out.scale(w * 0.35 * leanMul)).add(0.0, w * 0.45 * open * (1.0f - caveIn), 0.0);
            FxGeometry.boulder(fog, cam, lifted, w * 0.34f, w * 0.16f, w * 0.26f, 0.38f, i * 613L + 7,
                    a0, EARTH, EARTH_DEEP, a);
        }
    }

    private void renderRidge(VertexConsumer fog, Vec3 cam, float t) {
        if (ridge.isEmpty()) return;
        for (Heave h : ridge) {
            // A mound's age is normalised over max(6, beatF(50) - beatF(14)), which is 36 ticks at
            // full scale; its height then sags from 1 to 0.55 and its alpha is floored at 0.25.
            float age = Math.min(1.0f, (t - h.born) / Math.max(6.0f, beatF(MOVE_END) - beatF(SPIN_UP_END)));
            float sag = 0.55f + 0.45f * (1.0f - age);
            float a = 0.80f * Math.max(0.25f, 1.0f - age) * fade;
            FxGeometry.boulder(fog, cam, new Vec3(h.at.x, floorY + h.size * 0.28 * sag, h.at.z),
                    h.size * 1.15f, h.size * 0.42f * sag, h.size * 0.95f, 0.42f, h.seed, h.yaw,
                    EARTH, EARTH_DEEP, a);
        }
    }

    private void renderShell(VertexConsumer fog, Vec3 cam, float t) {
        if (buried <= 0.03f) return;
        AABB b = body();
        // The shell radius comes from the larger of the box width and height, and the shell is
        // drawn at floorY rather than at the box bottom.
        float r = (float) (Math.max(b.getXsize(), b.getYsize()) * 0.62);
        Vec3 feet = new Vec3(b.getCenter().x, floorY, b.getCenter().z);
        Vec3 centre = new Vec3(b.getCenter().x, floorY + r * 0.55, b.getCenter().z);
        float a = 0.92f * buried * fade;
        FxGeometry.sphereBand(fog, cam, centre, UP, r, 0.0f, (float) (Math.PI / 2.0),
                3, 10, EARTH, EARTH_DEEP, a, a * 0.85f);
        FxGeometry.cylinder(fog, cam, feet, feet.add(0.0, r * 0.45, 0.0), r * 1.05f, r * 0.85f, 10, EARTH, EARTH_DEEP, a, a);

        int clods = 4;
        for (int i = 0; i < clods; i++) {
            // The clods orbit at 0.4 times the screw angle, spaced a quarter turn apart.
            double wob = spinAt(t) * 0.4 + (Math.PI / 2.0) * i;
            Vec3 on = MoveFxDraw.onFlatRing(centre, r * 0.62f, wob).add(0.0, r * 0.22, 0.0);
            FxGeometry.boulder(fog, cam, on, r * 0.30f, r * 0.19f, r * 0.27f, 0.45f, i * 331L + 3,
                    wob, EARTH, EARTH_DEEP, a * 0.9f);
        }
    }

    private void renderCone(VertexConsumer fog, Vec3 cam, float t) {
        if (erupt <= 0.04f) return;
        Vec3 gr = ground();
        float open = 1.0f - erupt;
        // The cone grows taller and wider as erupt decays: with targetSize 1 its height runs from
        // 0.9 to 2.8.
        float h = (float) (targetSize() * (0.9 + open * 1.9));
        float tip = (float) (targetSize() * (0.35 + open * 1.5));
        float a = 0.80f * erupt * fade;
        FxGeometry.cylinder(fog, cam, new Vec3(gr.x, floorY + 0.02, gr.z), new Vec3(gr.x, floorY + h, gr.z),
                (float) (targetSize() * 0.22), tip, 12, EARTH_DEEP, EARTH, a, a * 0.35f);
        FxGeometry.cylinder(fog, cam, new Vec3(gr.x, floorY + 0.02, gr.z), new Vec3(gr.x, floorY + h * 0.7f, gr.z),
                (float) (targetSize() * 0.12), tip * 0.55f, 12, EARTH, STONE_DEEP, a * 0.8f, 0.0f);
        // Reuses the entry-hole shape at the target, but its opening follows caveIn, not erupt.
        renderMouth(fog, cam, gr, (float) (targetSize() * 0.6), t);
    }

    private void renderChunks(VertexConsumer fog, Vec3 cam, float t) {
        if (chunks.isEmpty()) return;
        // t minus age, clamped to [0, 1], serves as the partial tick, so a t behind the last tick
        // freezes the chunk at prev.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Chunk c : chunks) {
            // Alpha falls linearly to 0 as the chunk's age nears its life.
            float lifeK = 1.0f - (float) c.age / (float) c.life;
            Vec3 p = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, p, c.size, c.size * 0.72f, c.size * 0.88f, 0.42f, c.seed,
                    c.yaw + c.spin * pt, EARTH, STONE_DEEP, 0.88f * lifeK * fade);
        }
    }
}
