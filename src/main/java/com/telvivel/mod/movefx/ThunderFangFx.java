/*
 * Turns a duration into fixed tick phases, then runs two loops over shared state. onTick advances
 * once per tick: it spawns particles and sounds for the current phase and fires the one-shot
 * events, which are the two snaps and the discharge. It then decays burst, discharge and
 * twitchRing by a fixed factor. renderCore reads that state each frame, along with the fractional
 * time t, and draws bolts, rings and a sphere band whose strength follows those decaying values
 * and the linear fades. flicker, reseeded every tick, is mixed into every bolt seed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Thunder fang move effect: a crackling jaw of arcs at the user's mouth, grounding cables while
 * driving in, two snaps on the target with bolt bursts, then an earthing discharge through the
 * target and lingering twitch arcs across its box.
 */
final class ThunderFangFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFDE8;
    private static final int SPARK = 0xFFFFE04A;
    private static final int AMBER = 0xFFFFA318;
    private static final int VIOLET = 0xFFB69BFF;
    private static final int SCORCH = 0xFF2A2622;
    /**
     * Phase boundaries are fractions of the duration, turned into tick numbers in the constructor.
     */
    private static final float CHARGE_END = 0.18f;
    private static final float DRIVE_END = 0.44f;
    private static final float SNAP_GAP = 0.087f;   // tiny beat between the two snaps
    private static final float DISCHARGE_AT = 0.70f;
    private static final float DISCHARGE_END = 0.78f;
    // jaw bolts and sphere band fade out after both snaps have landed
    private static final int JAW_ARCS = 4, BURST_BOLTS = 6, CAGE_EDGES = 6;
    /**
     * The jaw fades linearly over this many ticks after the second snap, and the cables over
     * CABLE_FADE_TICKS after the drive ends.
     */
    private static final float JAW_FADE_TICKS = 3f;
    private static final float CABLE_FADE_TICKS = 4f;
    /**
     * Sizes the twitch endpoint arrays; onTick fills two or three of them.
     */
    private static final int TWITCH_ARCS = 3;
    /**
     * Roughly half of pi, passed as both the negative and positive bound of the jaw's sphere band.
     */
    private static final float POLE = 1.5708f;

    private final Entity user;
    /**
     * Tick numbers fixed once here; onTick compares them with age, renderCore with t.
     */
    private final int chargeEnd, driveEnd, firstSnap, secondSnap, dischargeAt, dischargeEnd;
    /**
     * Reseeded each tick and added to per-bolt offsets to form bolt seeds, so arc shapes change
     * from tick to tick.
     */
    private long flicker;
    /**
     * Set once the drive phase starts and never cleared; it also gates the grounding cables in
     * renderCore.
     */
    private boolean running;
    /**
     * Counts snaps fired, from 0 to 2, so each snap fires once.
     */
    private int snaps;
    private float burst;
    private Vec3 burstAt;
    /**
     * One-shot guard for the discharge; discharge itself then decays by 0.94 each tick.
     */
    private boolean grounded;
    private float discharge;

    ThunderFangFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Example for duration 40: chargeEnd max(2, 7) = 7, driveEnd 18, firstSnap 18, secondSnap
        // 18 + max(2, 3) = 21, dischargeAt 28, dischargeEnd round(31.2) = 31. The max(2, …) floors
        // keep the charge phase and the snap gap at two ticks or more for short durations.
        this.chargeEnd = Math.max(2, Math.round(duration * CHARGE_END));
        this.driveEnd = Math.round(duration * DRIVE_END);
        this.firstSnap = this.driveEnd;
        this.secondSnap = driveEnd + Math.max(2, Math.round(duration * SNAP_GAP));
        this.dischargeAt = Math.round(duration * DISCHARGE_AT);
        this.dischargeEnd = Math.round(duration * DISCHARGE_END);
        this.flicker = rnd.nextLong();
    }

    /**
     * Box that the arcs and cables wrap: the user's drawn box while the user is present, otherwise
     * a 1 by 1.5 by 1 box from 1 below source to 0.5 above it.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double arcReach() {
        // A box 1.0 wide gives 0.22; a box 0.6 wide gives 0.132, which is raised to the 0.18
        // floor.
        return Math.max(0.18, body().getXsize() * 0.22);
    }

    /**
     * Each snap contributes a triangle reaching 3 ticks to either side, and the larger value wins.
     * With snaps at 18 and 21, t = 18 gives 1, t = 19.5 gives 0.5 from both, and t = 16 gives
     * 0.33. The clamp turns the negative values far from both snaps into 0.
     */
    private float closure(float t) {
        // rises to 1 within three ticks of either snap (jaws at the target), 0 elsewhere (jaws at the mouth)
        float best = 0f;
        for (int i = 0; i < 2; i++) {
            int at = i == 0 ? firstSnap : secondSnap;
            float k = 1f - Math.abs(t - at) / 3f;
            if (k > best) best = k;
        }
        return Math.max(0f, Math.min(1f, best));
    }

    private Vec3 jawAt(float c) {
        // c = 0 puts the jaw at the mouth and c = 1 at impactPoint, with values in between along
        // the straight line.
        return mouth().lerp(impactPoint, c);
    }

    // 12-edge wiring of the victim box (corners indexed by bits: +1=x, +2=y, +4=z)
    private static final int[][] BOX_EDGES = {{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};

    /**
     * Bit tests on the index pick min or max per axis; for example index 5 (bits 1 and 4) is
     * (maxX, minY, maxZ).
     */
    private static Vec3 corner(AABB b, int i) {
        return new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                (i & 4) == 0 ? b.minZ : b.maxZ);
    }

    @Override
    protected void onTick() {
        flicker = rnd.nextLong();
        AABB box = body();
        Vec3 center = box.getCenter();

        // The charge phase includes chargeEnd itself, and the drive phase starts on the next tick.
        if (age <= chargeEnd) {
            if (age == 1) {
                sound(center, SoundEvents.BEACON_POWER_SELECT, 0.6f, 2f);
                sound(center, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.4f, 1.9f);
            }
            gatherSelf(0.6f);
            mote(jawAt(0).add(jitter(arcReach())), jitter(0.05), 4, 0.055f * scale, WHITE, SPARK, 0f, 0.9f);
            // The hum's pitch climbs with age, for example 1.75 at age 3 and 1.9 at age 6.
            if (age % 3 == 0) sound(center, SoundEvents.BEACON_AMBIENT, 0.3f, 1.6f + age * 0.05f);
        }

        if (age > chargeEnd && age <= driveEnd) {
            // running limits the launch sound to the first drive tick.
            if (!running) {
                running = true;
                sound(center, SoundEvents.BREEZE_JUMP, 0.7f, 1.3f);
            }
            if (age % 4 == 0) sound(center, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 1.8f);
            // charged body riding the ground, crackling
            for (int i = 0; i < 2; i++) {
                // Sparks scatter over 40 percent of the box width and sit a fifth of the height
                // below center.
                Vec3 at = center.add(jitter(box.getXsize() * 0.4)).add(0, -box.getYsize() * 0.2, 0);
                mote(at, jitter(0.06).add(0, -0.04, 0), 5, 0.05f * scale, SPARK, VIOLET, 0.01f, 0.92f);
            }
            if (age % 2 == 0) puff(new Vec3(center.x, box.minY + 0.05, center.z).add(jitter(0.3)),
                    jitter(0.02).add(0, 0.03, 0), 16, 0.20f, 0.025f, SCORCH, 0.18f);
        }

        // The else-if fires at most one snap per tick, so the second snap can land no earlier than
        // a tick after the first. The >= checks still catch a snap tick that age has already
        // passed.
        if (snaps == 0 && age >= firstSnap) snap(false);
        else if (snaps == 1 && age >= secondSnap) snap(true);

        // grounded runs this block once, at the first tick with age >= dischargeAt.
        if (age >= dischargeAt && !grounded) {
            grounded = true;
            discharge = 1f;
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.9f);
            sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 1f, 1.1f);
            sound(ground(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.4f);
            traumaNear(0.5f, 28);
            strikeTarget(0.5f, React.CONVULSE);
            for (int i = 0; i < 26; i++) {
                // Directions spread at random angles around the aim axis, are jittered and
                // normalized before scaling, and get an upward kick.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.14, 0),
                        12 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? WHITE : SPARK, VIOLET,
                        0.025f, 0.93f);
            }
            for (int i = 0; i < 8; i++) {
                puff(ground().add(jitter(0.5)), jitter(0.04).add(0, 0.05, 0), 24 + rnd.nextInt(10),
                        0.32f, 0.045f, SCORCH, 0.28f);
            }
        }
        // Strictly after dischargeEnd, so with duration 40 the twitch loop starts at age 32.
        if (age > dischargeEnd) {
            // re-roll two or three arcs across the victim's box edges every tick after the discharge
            twitchArcs = 2 + rnd.nextInt(2);
            for (int i = 0; i < twitchArcs; i++) {
                int e = rnd.nextInt(BOX_EDGES.length);
                Vec3 a = corner(targetBox, BOX_EDGES[e][0]);
                Vec3 b = corner(targetBox, BOX_EDGES[e][1]);
                // Endpoints are inset to 20 and 80 percent along the chosen edge, so the arcs stop
                // short of the corners.
                twitchA[i] = a.lerp(b, 0.2);
                twitchB[i] = a.lerp(b, 0.8);
            }
            // one afterimage blip every fourth tick
            if ((age - dischargeEnd) % 4 == 0) {
                // Counted from dischargeEnd, so the first blip comes at dischargeEnd + 4; the ring
                // sits at the first twitch arc's far end.
                twitchRing = 1.0f;
                twitchRingAt = twitchB[0];
                sound(twitchRingAt, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.3f, 1.8f + rnd.nextFloat() * 0.4f);
            }
            if (age % 3 == 0) {
                mote(twitchA[0], jitter(0.05), 5, 0.05f * scale, SPARK, VIOLET, 0f, 0.9f);
            }
        }
        // Decay runs after this tick's triggers, so a fresh snap reads 0.78 once the tick ends.
        // burst falls under the 0.03 draw threshold after 15 ticks, and discharge under 0.04 after
        // about 53. twitchRing is reset every four ticks, so it dips only to about 0.41 (0.8 to
        // the fourth) before the next blip.
        burst *= 0.78f;
        discharge *= 0.94f;
        twitchRing *= 0.80f;
    }

    private void snap(boolean second) {
        // onTick reads snaps to choose the next snap, so incrementing it here is what moves it on
        // to the second.
        snaps++;
        burst = 1f;
        // burstAt keeps the snap-tick impact point as the centre of the crown drawn in renderCore.
        burstAt = impactPoint;
        // The second snap is louder and lower pitched, and its trauma and strike values are
        // stronger.
        sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, second ? 1f : 0.9f, second ? 1.5f : 1.8f);
        sound(impactPoint, SoundEvents.PHANTOM_BITE, second ? 0.9f : 0.7f, second ? 1.4f : 1.7f);
        sound(impactPoint, second ? SoundEvents.CONDUIT_ATTACK_TARGET : SoundEvents.PLAYER_ATTACK_CRIT,
                0.85f, second ? 1.3f : 1.6f);
        traumaNear(second ? 0.26f : 0.18f, 24);
        strikeTarget(second ? 0.9f : 0.7f, React.CONVULSE);
        headbuttSelf(0f);
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(impactPoint, out.scale(0.20 + rnd.nextDouble() * 0.30).add(0, 0.1, 0),
                    10 + rnd.nextInt(8), 0.06f * scale, WHITE, SPARK, 0.02f, 0.92f);
        }
    }

    // twitch arcs (post-stun visual residue)
    private final Vec3[] twitchA = new Vec3[TWITCH_ARCS];
    private final Vec3[] twitchB = new Vec3[TWITCH_ARCS];
    private int twitchArcs;
    private float twitchRing;
    private Vec3 twitchRingAt;

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        float c = closure(t);
        // With secondSnap 21, jawAlpha is 1 through t = 21, 0.5 at 22.5 and 0 from 24. With
        // driveEnd 18, cableAlpha is 0.5 at 20 and 0 from 22.
        float jawAlpha = t <= secondSnap ? 1f : Math.max(0f, 1f - (t - secondSnap) / JAW_FADE_TICKS);
        float cableAlpha = t <= driveEnd ? 1f : Math.max(0f, 1f - (t - driveEnd) / CABLE_FADE_TICKS);

        // --- the jaw: arcs knit at the head/mouth, tightening as the fangs close ---
        if (jawAlpha > 0.02f) {
            // Uses the integer age, so the jaw grows in tick steps: with chargeEnd 7, age 3 gives
            // about 0.43, and the value stays 1 after the charge.
            float grown = Math.min(1f, (float) age / chargeEnd);
            Vec3 jaw = jawAt(c);
            // Full closure shrinks the reach by 35 percent, so the fangs tighten on the target.
            double reach = arcReach() * grown * (1.0 - c * 0.35);
            for (int i = 0; i < JAW_ARCS; i++) {
                // Four arcs a quarter turn apart spin with t; each runs from 35 percent reach out
                // to full reach 1.9 radians further round.
                double a0 = t * 0.9 + i * (Math.PI / 2);
                Vec3 from = jaw.add(aroundAim(a0).scale(reach * 0.35));
                // The forward push along dir vanishes as c reaches 1.
                Vec3 to = jaw.add(aroundAim(a0 + 1.9).scale(reach)).add(dir.scale(reach * 0.35 * (1.0 - c)));
                // Both passes share a seed, so the wide amber glow and the thin white core trace
                // the same shape.
                long seed = flicker + i * 977L;
                FxGeometry.bolt(b, cam, camLeft, camUp, from, to, seed, 0.055f * scale, AMBER,
                        0.45f * jawAlpha * fade, 5);
                FxGeometry.bolt(b, cam, camLeft, camUp, from, to, seed, 0.022f * scale, WHITE,
                        0.9f * jawAlpha * fade, 5);
            }
            FxGeometry.sphereBand(b, cam, jaw, dir, (float) reach * 0.55f, -POLE, POLE,
                    2, 9, SPARK, WHITE, (0.25f + 0.35f * c) * jawAlpha * fade, (0.45f + 0.45f * c) * jawAlpha * fade);
        }

        // --- grounding cables down into the earth during the drive ---
        if (running && cableAlpha > 0.02f) {
            Vec3 under = new Vec3(box.getCenter().x, box.minY + 0.04, box.getCenter().z);
            for (int i = 0; i < 2; i++) {
                // Cable roots sit on opposite sides of the mouth (PI apart), and their ground ends
                // circle the body at 35 percent of its width.
                Vec3 root = jawAt(0).add(aroundAim(t * 0.5 + i * Math.PI).scale(arcReach() * 0.6));
                Vec3 earth = under.add(aroundAim(t * 0.4 + i * 2.1).scale(box.getXsize() * 0.35));
                // y is reset to foot height so the cable end stays on the ground whatever vertical
                // part the offset has.
                earth = new Vec3(earth.x, under.y, earth.z);
                FxGeometry.bolt(b, cam, camLeft, camUp, root, earth, flicker + i * 613L, 0.03f * scale,
                        SPARK, 0.55f * cableAlpha * fade, 5);
                FxGeometry.ring(b, cam, earth.x, earth.y + 0.02, earth.z,
                        0.3f * scale, 0.1f * scale, AMBER, 0.35f * cableAlpha * fade, 14);
            }
        }

        // --- the snap: a bolt crown burst radiating from the jaws + a violet charge ring ---
        if (burst > 0.03f && burstAt != null) {
            // The crown widens as burst decays: radius 0.5 at burst 1, 1.3 at burst 0.5,
            // approaching 2.1 times scale.
            float r = (0.5f + (1f - burst) * 1.6f) * scale;
            // Six bolts at PI/3 steps cover the full circle and rotate slowly with t.
            for (int i = 0; i < BURST_BOLTS; i++) {
                Vec3 end = burstAt.add(aroundAim(i * (Math.PI / 3) + t * 0.2).scale(r)).add(jitter(0.12));
                FxGeometry.bolt(b, cam, camLeft, camUp, burstAt, end, flicker + i * 331L,
                        0.055f * scale, SPARK, 0.7f * burst * fade, 5);
                FxGeometry.bolt(b, cam, camLeft, camUp, burstAt, end, flicker + i * 331L,
                        0.02f * scale, WHITE, 0.95f * burst * fade, 5);
            }
            MoveFxDraw.camRing(b, cam, camLeft, camUp, burstAt, (0.25f + (1f - burst) * 1.5f) * scale,
                    0.14f * scale, VIOLET, 0.55f * burst * fade, 22);
        }

        // --- earthing discharge: arcs weave across the struck victim and brace into the ground ---
        if (discharge > 0.04f) {
            // strobing crown around the victim: a few live cage edges each frame (skips / jumps)
            for (int k = 0; k < CAGE_EDGES; k++) {
                // For k from 0 to 5, 2k plus the shared offset age/2 picks six edges of one
                // parity. When age/2 is even the edges are 0, 2, …, 10, and when it is odd they
                // are 1, 3, …, 11, so the lit half of the cage swaps every two ticks.
                int e = (k * 2 + age / 2) % BOX_EDGES.length;
                Vec3 a = corner(targetBox, BOX_EDGES[e][0]);
                Vec3 b2 = corner(targetBox, BOX_EDGES[e][1]);
                // Seeding by edge index gives both passes on an edge the same arc shape.
                long seed = flicker + e * 557L;
                FxGeometry.bolt(b, cam, camLeft, camUp, a, b2, seed, 0.045f * scale, VIOLET,
                        0.4f * discharge * fade, 5);
                FxGeometry.bolt(b, cam, camLeft, camUp, a, b2, seed, 0.018f * scale, WHITE,
                        0.8f * discharge * fade, 5);
            }
            Vec3 g = ground();
            // The ground bolt leaves the victim a quarter of the way up its box.
            Vec3 low = new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.25, targetCenter.z);
            FxGeometry.bolt(b, cam, camLeft, camUp, low, g, flicker + 7919L, 0.11f * scale, AMBER,
                    0.45f * discharge * fade, 7);
            FxGeometry.bolt(b, cam, camLeft, camUp, low, g, flicker + 7919L, 0.04f * scale, WHITE,
                    0.95f * discharge * fade, 7);
            // Both rings expand as discharge decays, from 0.6 to 3.2 and from 0.3 to 1.7 times
            // scale.
            FxGeometry.ring(b, cam, g.x, g.y + 0.05, g.z,
                    (0.6f + (1f - discharge) * 2.6f) * scale, 0.28f * scale, SPARK,
                    0.5f * discharge * fade, 28);
            FxGeometry.ring(b, cam, g.x, g.y + 0.05, g.z,
                    (0.3f + (1f - discharge) * 1.4f) * scale, 0.16f * scale, WHITE,
                    0.4f * discharge * fade, 22);
        }

        // --- post-stun twitch arcs + a single blip ring on the loop ---
        if (twitchArcs > 0) {
            // twitchArcs stays zero until the first post-discharge tick, and afterwards it is 2 or
            // 3, within the array size.
            for (int i = 0; i < twitchArcs; i++) {
                if (twitchA[i] == null || twitchB[i] == null) continue;
                long seed = flicker + i * 271L;
                FxGeometry.bolt(b, cam, camLeft, camUp, twitchA[i], twitchB[i], seed, 0.03f * scale,
                        AMBER, 0.5f * fade, 4);
                FxGeometry.bolt(b, cam, camLeft, camUp, twitchA[i], twitchB[i], seed, 0.012f * scale,
                        WHITE, 0.9f * fade, 4);
            }
        }
        if (twitchRing > 0.04f && twitchRingAt != null) {
            // As twitchRing decays from 0.8 to about 0.41 between blips, the ring radius grows
            // from 0.32 to about 0.46 times scale.
            MoveFxDraw.camRing(b, cam, camLeft, camUp, twitchRingAt,
                    (0.25f + (1f - twitchRing) * 0.35f) * scale, 0.08f * scale, VIOLET,
                    0.6f * twitchRing * fade, 20);
            // twitch flicker: a single quick blip to the ground
            Vec3 g = ground();
            // The foot point sits under the blip at 18 percent of the victim's height, and the
            // bolt drops from there to the ground.
            Vec3 foot = new Vec3(twitchRingAt.x, targetBox.minY + targetBox.getYsize() * 0.18, twitchRingAt.z);
            FxGeometry.bolt(b, cam, camLeft, camUp, foot, g.add(0, 0.04, 0), flicker + 4241L,
                    0.028f * scale, SPARK, 0.7f * twitchRing * fade, 4);
            FxGeometry.ring(b, cam, g.x, g.y + 0.04, g.z, 0.6f * scale, 0.12f * scale, AMBER,
                    0.45f * twitchRing * fade, 20);
        }
    }
}
