package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ancient Power — five boulders surface from sockets around the caster, orbit
 * them and speed up into a blur, and are then thrown at the target in three
 * blows: two light ones and a heavy finish that leaves a crater.
 *
 * Afterwards amber omen rings rise around the caster, shrink inward and close
 * into a glowing shell at chest height.
 */
final class AncientPowerFx extends AbstractMoveFx {

    // ---------- palette ----------
    private static final int SANDSTONE       = 0xFFC2A171;
    private static final int STONE_DARK      = 0xFF57472F;
    private static final int SOCKET          = 0xFF120F0A;
    private static final int AMBER           = 0xFFFFB24A;
    private static final int AMBER_DEEP      = 0xFFB4620C;
    private static final int OMEN            = 0xFFFFF4D2;
    private static final int DUST            = 0xFFA08A66;

    // ---------- beats ----------
    // All beats are given for a 48-tick move and scaled to the real duration.
    private static final int NOMINAL_DURATION   = 48;
    // Stones surface one after another, two beats apart.
    private static final int FIRST_STONE_N      = 1;
    private static final int STONE_SPACING_N    = 2;
    private static final int RISE_N             = 6;
    // The ring turns slowly until the blur, then speeds up until the throw.
    private static final int BLUR_N             = 14;
    private static final int THROW_N            = 24;
    private static final int[] HIT_N            = {28, 31, 34};
    // The omen: rings rise around the caster and close in.
    private static final int OMEN_N             = 37;
    private static final int OMEN_RISE_N        = 10;
    // The slab under the ring fades out again over these beats.
    private static final int SOCKET_CLOSE_N     = 38;
    private static final int SOCKET_SHUT_N      = 8;

    // ---------- geometry ----------
    private static final int STONES = 5;
    // Five stones over three blows: two, two, then one to finish.
    private static final int[] BLOW_OF_STONE    = {0, 0, 1, 1, 2};
    // The heaviest stone: larger than the rest, and its blow leaves the crater.
    private static final int BIG                = 4;

    // ---------- detail ----------
    private static final int SEAMS = 3;
    // Motion blur: each boulder carries a smear of the slots it filled a
    // moment ago, like a fan caught mid-spin.
    private static final int SMEAR_POINTS = 9;
    private static final double SMEAR_SPAN = 1.15;  //radians of ring a smear covers
    private static final int GHOSTS = 2;    //after-images per stone during the blur
    private static final double SLOW_SPIN = 0.055;
    private static final double FAST_SPIN = 0.62;
    private static final int BLOW_FLASH = 9;
    private static final int OMEN_RINGS = 3;
    private static final int OMEN_SPURS = 8;
    private static final int RING_SIDES = 26;
    private static final float STONE_GRAVITY = 0.028f;
    // The slab under the caster: six wedges fanned from the centre.
    private static final int SLAB_WEDGES = 6;
    private static final int SLAB_OPEN_TICKS = 4;
    private static final int CRATER_PANELS = 10;
    private static final int CRATER_SPLINTERS = 6;
    private static final int CRATER_TICKS = 16;

    private static final class Stone {
        int index, born, hitAt;
        // Position on the ring, expressed in the aim frame. Each stone climbs
        // out of its own slot in the ground rather than appearing there.
        double ringAngle, lift, spinRate, spinPhase;
        // Half-extents. The five will not match, and the last one is the
        // biggest of them.
        float hx, hy, hz;
        long seed;
        // Where the stone broke the surface, held fixed for the whole spin so
        // the climb has somewhere to start from.
        Vec3 socket;
        // Flight state, fixed the tick it leaves the ring; the contact point
        // is recomputed if the target is missed.
        Vec3 launchedFrom, gather, contact;
        // Landed stones bounce and settle under simple local physics.
        Vec3 pos, prev, vel;
        boolean landed, resting;
    }

    private static final class Blow {
        Vec3 at, along;
        int born;
        boolean heavy;
    }

    private final List<Stone> stones = new ArrayList<>();
    private final List<Blow> blows = new ArrayList<>();
    private final boolean[] struck = new boolean[HIT_N.length];
    private final int[] hitAt = new int[HIT_N.length];

    private final double groundY;
    private final double unit;

    private final double orbitRadius;
    private final double casterSpan;
    private final Vec3 aimFlat, sideFlat;
    private final int riseTicks, blurAt, throwAt, omenAt, omenRise, socketCloseAt, socketShutTicks;
    private boolean thrown;

    private float floorGlow, omenGlow;

    AncientPowerFx(Vec3 casterCenter, Entity target, Vec3 fallbackCenter, float scale, int nominalTicks) {
        super(casterCenter, target, fallbackCenter, scale, nominalTicks);
        this.groundY = targetBox.minY;
        // The span is floored at 0.9 so a very short caster still gets visible stones and orbit.
        // Every stone dimension scales from it.
        this.casterSpan = Math.max(0.9, casterCenter.y - groundY);
        this.unit = Math.max(1.0, targetBox.getYsize());
        this.orbitRadius = Math.max(1.4, casterSpan * 1.05);
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // The floor ring is laid out along the horizontal plane; fall back to
        // +X when the aim is straight up or down.
        this.aimFlat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        this.sideFlat = new Vec3(-aimFlat.z, 0, aimFlat.x);

        this.riseTicks = beat(RISE_N);
        this.blurAt = beat(BLUR_N);
        this.throwAt = beat(THROW_N);
        this.omenAt = beat(OMEN_N);
        this.omenRise = beat(OMEN_RISE_N);
        this.socketCloseAt = beat(SOCKET_CLOSE_N);
        this.socketShutTicks = beat(SOCKET_SHUT_N);
        for (int i = 0; i < HIT_N.length; i++) hitAt[i] = beat(HIT_N[i]);

        // A fixed seed gives every cast the same stone sizes, lifts and spin rates. Only
        // rnd-driven particles vary between casts.
        Random r = new Random(5507L);
        // The sockets sit on a ring around the caster's feet.
        Vec3 bodyFloor = new Vec3(casterCenter.x, groundY, casterCenter.z);
        for (int i = 0; i < STONES; i++) {
            Stone st = new Stone();
            st.index = i;
            st.born = beat(FIRST_STONE_N + i * STONE_SPACING_N);
            st.hitAt = hitAt[BLOW_OF_STONE[i]];
            // The five stones are spaced 2π/5 apart, offset by 0.4 rad. orbitAt adds spun(t) to
            // this angle, and contactFor and the gather cluster reuse it to fan the stones apart.
            st.ringAngle = i * (Math.PI * 2 / STONES) + 0.4;
            st.lift = (r.nextDouble() - 0.5) * casterSpan * 0.28;
            st.spinRate = 0.07 + r.nextDouble() * 0.06;
            st.spinPhase = r.nextDouble() * Math.PI * 2;
            // BIG is stone index 4, which is also the only stone in blow group 2 (BLOW_OF_STONE),
            // so the biggest boulder is always the finishing blow.
            double j = i == BIG ? 1.45 : 1.0;   //the heavy blow is built bigger
            st.hx = (float) (casterSpan * (0.15 + r.nextDouble() * 0.05) * j);
            st.hy = (float) (casterSpan * (0.12 + r.nextDouble() * 0.05) * j);
            st.hz = (float) (casterSpan * (0.14 + r.nextDouble() * 0.05) * j);
            st.seed = r.nextLong();

            // Sockets sit at 0.8 of the orbit radius, so each stone drifts outward as well as up
            // while it climbs to its slot.
            Vec3 onRing = bodyFloor.add(sideFlat.scale(Math.cos(st.ringAngle) * orbitRadius * 0.8))
                    .add(aimFlat.scale(Math.sin(st.ringAngle) * orbitRadius * 0.8));
            st.socket = onRing;
            this.stones.add(st);
        }
    }

    private int beat(int nominal) {
        // Each beat is written for a 48-tick move and rescaled to the real duration, never below 1
        // tick. For a 24-tick move, beat 37 becomes round(18.5) = 19. Beats can collapse together
        // on short moves, so the code avoids dividing by their differences without a floor.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_DURATION));
    }

    // ---------- position ----------

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** The caster's ground point. */
    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /**
     * Angular speed of the ring: slow until the blur, then ramping linearly
     * up to full speed at the throw.
     */
    private double spinSpeed(float t) {
        if (t <= blurAt) return SLOW_SPIN;
        // The span is held to at least one tick, so a short move where blurAt and throwAt round to
        // the same beat never divides by zero.
        float by = clamp01((t - blurAt) / Math.max(1, throwAt - blurAt));
        return SLOW_SPIN + (FAST_SPIN - SLOW_SPIN) * by;
    }

    /** Ring angle swept by tick t: the integral of {@link #spinSpeed}. */
    private double spun(float t) {
        double a = SLOW_SPIN * Math.min(t, blurAt);
        if (t > blurAt) {
            // The integral of a value climbing from slow to fast across the blur.
            float span = Math.max(1, throwAt - blurAt);
            float by = clamp01((t - blurAt) / span);
            // Closed form of spinSpeed integrated over the blur: span*(slow*by +
            // (fast-slow)*by²/2). With blurAt=14 and throwAt=24 the span is 10, so at the throw
            // this adds 10*(0.055 + 0.565*0.5) ≈ 3.38 radians on top of 14*0.055 = 0.77 from the
            // slow phase. Any change to spinSpeed has to be matched here, or the smear and ghosts
            // will fall out of step with the stones.
            a += span * (SLOW_SPIN * by + (FAST_SPIN - SLOW_SPIN) * by * by * 0.5);
            if (t > throwAt) a += FAST_SPIN * (t - throwAt);
        }
        return a;
    }

    /** Drives the motion blur: 0 while the ring ticks over, 1 at full speed. */
    private float blurOf(float t) {
        // The result is 0 up to blurAt and rises linearly to 1 at the throw, staying at 1
        // afterwards because spinSpeed clamps its ramp.
        return (float) ((spinSpeed(t) - SLOW_SPIN) / (FAST_SPIN - SLOW_SPIN));
    }

    /**
     * Where a stone sits in its ring slot, `lag` radians behind its own
     * position. lag=0 is the stone; larger lags are the slots it occupied a
     * moment ago — the smear the motion blur trails back.
     */
    private Vec3 orbitAt(Stone s, float t, double lag) {
        double a = s.ringAngle + spun(t) - lag;
        Vec3 ring = casterFeet()
                .add(sideFlat.scale(Math.cos(a) * orbitRadius))
                .add(aimFlat.scale(Math.sin(a) * orbitRadius));

        float climb = clamp01((t - s.born) / (float) riseTicks);
        // Smoothstep (3c² − 2c³) eases the climb so a stone leaves its socket and reaches its slot
        // with zero velocity at both ends.
        double by = climb * climb * (3 - 2 * climb);
        double rise = orbitY() + s.lift + Math.sin(t * 0.11 + s.ringAngle) * casterSpan * 0.05;
        // Each stone comes out of the ground on its own slot rather than the
        // ring appearing over it: the socket is where the earth let go, and
        // the rise from there to orbit height is the part you actually watch.
        double surface = groundY + s.hy * 0.55;
        // The stone is blended from its fixed socket toward the moving ring slot. At climb=0 it
        // sits just above the ground at the socket, and at climb=1 it follows the ring exactly.
        return new Vec3(s.socket.x + (ring.x - s.socket.x) * by,
                surface + (rise - surface) * by,
                s.socket.z + (ring.z - s.socket.z) * by);
    }

    private Vec3 orbitAt(Stone s, float t) {
        return orbitAt(s, t, 0);
    }

    /** The orbit height: the caster's centre. */
    private double orbitY() {
        return source.y;
    }

    private Vec3 flightAt(Stone s, float t) {
        // A quadratic from the throw point through the gather point to the
        // contact point, bending over to read as a throw rather than a glide.
        float u = (t - throwAt) / Math.max(1, s.hitAt - throwAt);
        u = clamp01(u);
        // Ease in: slow off the ring, faster toward the target.
        u = u * u * 0.62f + u * 0.38f;
        Vec3 a = s.launchedFrom, b = s.gather, c = s.contact;
        double lu = 1 - u;
        Vec3 p = a.scale(lu * lu).add(b.scale(2 * lu * u)).add(c.scale(u * u));
        // The extra lift is zero at both ends, so the stone still starts at its launch point and
        // ends exactly on the contact point.
        return p.add(0, Math.sin(Math.PI * u) * unit * 0.14, 0);
    }

    private Vec3 stoneAt(Stone s, float t) {
        // Landed stones draw between their last two physics positions, with the partial tick taken
        // as t − age.
        if (s.landed) return s.prev.lerp(s.pos, clamp01(t - age));
        // Until the throw tick has run, every stone is placed on the ring even if t passes throwAt
        // mid-frame.
        if (!thrown || t < throwAt) return orbitAt(s, t);
        return flightAt(s, t);
    }

    // ---------- contact points ----------

    /** Where stone i connects for this target: fanned across the face and depth. */
    private Vec3 contactFor(Stone s) {
        double spread = unit * 0.24;
        Vec3 off = sideFlat.scale(Math.cos(s.ringAngle) * spread)
                .add(0, Math.sin(s.ringAngle) * spread, 0);
        // Short of the face by the boulder's own radius, so it lands ON the
        // target rather than through it.
        Vec3 p = impactPoint.add(off).subtract(dir.scale(s.hx * 0.6));
        // Keep the contact point above the ground.
        double surface = groundY + Math.max(s.hy, unit * 0.22);
        // The contact point is raised to a floor of max(hy, 0.22·unit) above groundY, so a low
        // impact point never buries the stone.
        return p.y < surface ? new Vec3(p.x, surface, p.z) : p;
    }

    @Override
    protected void onMissed() {
        for (Stone s : stones) {
            // Only stones still in flight are re-aimed. Landed stones keep their contact, and
            // before the throw the contact is null.
            if (!s.landed && s.contact != null) s.contact = contactFor(s);
        }
    }

    // ---------- simulation ----------

    @Override
    protected void onTick() {
        // Opening: the caster stomps and starts channelling until the throw.
        if (age == 1) {
            stompSelf(0);
            channelSelf(throwAt + 2);
            Vec3 bloom = casterFeet();
            sound(bloom, SoundEvents.SCULK_CATALYST_BLOOM, 0.85f, 0.5f);
            sound(bloom, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.5f);
            sound(bloom, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 0.6f);
        }

        // ---- gathering: each stone surfaces at its socket and climbs to slot ----
        for (Stone s : stones) {
            // This runs once per stone, on its own birth tick. Births are beats 1, 3, 5, 7, 9
            // before scaling.
            if (age != s.born) continue;
            gatherSelf(0.85f);
            sound(s.socket, SoundEvents.STONE_FALL, 0.8f, 0.45f + s.index * 0.05f);
            sound(s.socket, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.6f + s.index * 0.06f);
            for (int i = 0; i < 4; i++) {
                puff(s.socket.add(jitter(s.hx * 1.4)).add(0, 0.05, 0),
                        jitter(0.025).add(0, 0.02 + rnd.nextDouble() * 0.02, 0), 20 + rnd.nextInt(10),
                        0.26f, 0.035f, DUST, 0.26f);
            }
            // The floor around the caster kicks up dust too.
            for (int i = 0; i < 4; i++) {
                puff(casterFeet().add(jitter(orbitRadius * 0.45)).add(0, 0.06, 0),
                        jitter(0.02).add(0, 0.035 + rnd.nextDouble() * 0.03, 0), 26 + rnd.nextInt(12),
                        0.34f, 0.045f, DUST, 0.28f);
            }
            for (int i = 0; i < 4; i++) {
                mote(s.socket.add(jitter(s.hx)), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(6), 0.055f, AMBER, AMBER_DEEP, -0.002f, 0.95f);
            }
        }

        // Before the blur the floor glow builds slowly; during the blur the
        // ring accelerates, grinds and shakes nearby cameras.
        if (age <= blurAt) {
            // Using max means the glow only ratchets up while age climbs to blurAt, reaching 0.28
            // there, even though it decays by 0.94 every tick at the end of onTick.
            floorGlow = Math.max(floorGlow, age / (float) Math.max(1, blurAt) * 0.28f);
        } else if (age < throwAt) {
            gatherSelf(1.0f);   //held over the whole blur
            float b = blurOf(age);
            floorGlow = Math.max(floorGlow, 0.28f + 0.72f * b);
            if (age % 3 == 0) sound(casterFeet(), SoundEvents.GRINDSTONE_USE, 0.45f + 0.3f * b, 0.55f + 0.7f * b);
            if (age % 2 == 0) {
                // Grit shaken off a random stone.
                Stone s = stones.get(rnd.nextInt(STONES));
                mote(orbitAt(s, age).add(jitter(s.hx)), jitter(0.05).add(0, -0.02, 0),
                        10 + rnd.nextInt(6), 0.05f, AMBER, AMBER_DEEP, 0.004f, 0.94f);
            }
            // It should reach the player as a vibration before it arrives as one.
            traumaNear(0.04f * b, 22.0);
        }

        // ---- the throw: the ring breaks ----
        if (age == throwAt && !thrown) {
            thrown = true;
            thrustSelf(0);                  //the lurch that puts the stones in the air
            Vec3 body = casterFeet();
            // The point ahead of the caster the stones converge on.
            Vec3 centre = body.add(0, orbitY() - groundY, 0).add(aimFlat.scale(orbitRadius * 0.85));
            sound(body, SoundEvents.SHULKER_SHOOT, 0.9f, 0.55f);
            sound(body, SoundEvents.STONE_FALL, 0.95f, 0.45f);
            sound(body, SoundEvents.GRINDSTONE_USE, 0.7f, 1.35f);
            for (Stone s : stones) {
                // The launch point is sampled from the ring at this exact tick, so the flight
                // starts where the orbit left off.
                s.launchedFrom = orbitAt(s, age);
                // A cluster just ahead of the caster rather than a point, so
                // the stones don't all pass through the same spot.
                s.gather = centre.add(sideFlat.scale(Math.cos(s.ringAngle) * unit * 0.18))
                        .add(0, Math.sin(s.ringAngle) * unit * 0.18, 0);
                // The contact must be computed here, before flightAt or land read it. The same
                // value is used for the blow position.
                s.contact = contactFor(s);
            }
            for (int i = 0; i < 8; i++) {
                puff(centre.add(jitter(unit * 0.3)),
                        aimFlat.scale(0.05).add(jitter(0.02)), 18 + rnd.nextInt(8),
                        0.28f, 0.04f, DUST, 0.24f);
            }
        }

        // ---- the flight ----
        if (thrown) {
            // Stays braced until the last blow lands.
            if (age > throwAt && age <= hitAt[HIT_N.length - 1]) braceSelf(0.85f);
            for (Stone s : stones) {
                // The check on throwAt skips the throw tick itself, where the flight has just been
                // set up and u would be 0.
                if (s.landed || age <= throwAt) continue;
                if (age < s.hitAt) {
                    if (age % 2 == 0) {
                        puff(flightAt(s, age).add(jitter(s.hx * 0.5)), jitter(0.015).add(0, 0.01, 0),
                                16 + rnd.nextInt(8), 0.2f, 0.03f, DUST, 0.22f);
                    }
                    continue;
                }
                // A stone lands on the first tick at or after its group's hit beat. Both stones of
                // a group land on the same tick.
                land(s);
            }
        }

        // ---- the omen: rings rise around the caster and close in ----
        if (age == omenAt) {
            channelSelf(omenRise + 6);
            Vec3 omen = casterFeet();
            sound(omen, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 1.1f);
            sound(omen, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 1.3f);
            sound(omen, SoundEvents.ALLAY_ITEM_GIVEN, 0.55f, 0.8f);
        }
        if (age >= omenAt) {
            omenGlow = Math.min(1f, omenGlow + 0.14f);
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = casterFeet().add(sideFlat.scale(Math.cos(a) * orbitRadius))
                        .add(aimFlat.scale(Math.sin(a) * orbitRadius));
                // Motes rising from the edge of the ring.
                mote(at, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0),
                        14 + rnd.nextInt(8), 0.06f, OMEN, AMBER, -0.003f, 0.94f);
            }
        }
        if (age == omenAt + omenRise) {
            // The rings have closed into the heart.
            Vec3 heart = casterFeet().add(0, casterSpan * 0.55, 0);
            sound(heart, SoundEvents.ALLAY_ITEM_GIVEN, 0.8f, 1.35f);
            sound(heart, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 1.5f);
        }

        // The slab starts closing over the sockets.
        if (age == socketCloseAt) {
            sound(casterFeet(), SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.8f);
            for (Stone s : stones) {   //dust from each socket
                puff(s.socket.add(0, 0.05, 0), jitter(0.02).add(0, 0.015, 0),
                        20 + rnd.nextInt(8), 0.22f, 0.03f, DUST, 0.22f);
            }
        }

        advanceStones();
        floorGlow *= 0.94f;
    }

    private void land(Stone s) {
        s.landed = true;
        s.pos = s.contact;
        s.prev = s.contact;
        // Bounce back off the target and settle.
        s.vel = aimFlat.scale(-(0.10 + rnd.nextDouble() * 0.06))
                .add(sideFlat.scale((rnd.nextDouble() - 0.5) * 0.16))
                .add(0, 0.10 + rnd.nextDouble() * 0.07, 0);

        Blow b = new Blow();
        b.at = s.contact;
        b.along = dir;
        b.born = age;
        b.heavy = s.index == BIG;
        blows.add(b);

        int group = BLOW_OF_STONE[s.index];
        // Only the first stone of each blow group hits the target.
        if (!isStruck(group)) {
            struck[group] = true;
            // Groups 0 and 1 are the light blows; the last group is the heavy finish.
            if (group < HIT_N.length - 1) {
                strikeTarget(0.4f);
                traumaNear(0.18f, 24);
                sound(b.at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.75f + group * 0.1f);
                sound(b.at, SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f + group * 0.08f);
            } else {
                // The finish: a heavier hit that rattles the target.
                strikeTarget(1.1f, React.RATTLE);
                traumaNear(0.58f, 30);
                sound(b.at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9f, 0.4f);
                sound(b.at, SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.5f);
                sound(b.at, SoundEvents.STONE_BREAK, 0.9f, 0.35f);
            }
        }

        // Debris sprayed outward around the aim, kicked back toward the caster.
        int debris = b.heavy ? 16 : 8;
        for (int i = 0; i < debris; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(b.at, out.scale(0.10 + rnd.nextDouble() * 0.22).add(dir.scale(-0.04)),
                    14 + rnd.nextInt(10), 0.06f, rnd.nextInt(3) == 0 ? OMEN : AMBER, AMBER_DEEP, 0.016f, 0.94f);
        }
        for (int i = 0; i < (b.heavy ? 6 : 3); i++) {
            puff(b.at.add(jitter(s.hx)), aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.02, 0),
                    24 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.3f);
        }
    }

    private boolean isStruck(int group) {
        return struck[group];
    }

    private void advanceStones() {
        for (Stone s : stones) {
            if (!s.landed) continue;
            s.prev = s.pos;
            if (s.resting) continue;
            // Gravity is applied first and then 3.5% air drag each tick.
            s.vel = s.vel.add(0, -STONE_GRAVITY, 0).scale(0.965);
            s.pos = s.pos.add(s.vel);

            // Stones rest at 0.75·hy above the ground, a little higher than the 0.55·hy surface
            // they climb out of.
            double surface = groundY + s.hy * 0.75;
            if (s.pos.y <= surface) {
                s.pos = new Vec3(s.pos.x, surface, s.pos.z);
                // Only the slow impact lets the stone come to rest. A faster one bounces back up
                // with 32% of its vertical speed and keeps 55% of its horizontal speed.
                if (s.vel.y > -0.055) {
                    s.resting = true;
                    s.vel = Vec3.ZERO;
                    sound(s.pos, SoundEvents.STONE_FALL, 0.45f, 0.6f + rnd.nextFloat() * 0.2f);
                    for (int i = 0; i < 3; i++) {
                        puff(s.pos.add(jitter(s.hx)), jitter(0.02).add(0, 0.015, 0),
                                22 + rnd.nextInt(10), 0.24f, 0.035f, DUST, 0.24f);
                    }
                } else {
                    s.vel = new Vec3(s.vel.x * 0.55, -s.vel.y * 0.32, s.vel.z * 0.55);
                }
            }
        }
    }

    // ---------- client: bright pass ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderFloor(buffer, cam, t);
        renderSeams(buffer, cam, left, up, t);
        renderSmear(buffer, cam, left, up, t, true);
        renderBlows(buffer, cam, left, up, t);
        renderOmen(buffer, cam, left, up, t);
    }

    /** The glowing ring the stones turn over, and a ring under each resting stone. */
    private void renderFloor(VertexConsumer buffer, Vec3 cam, float t) {
        // Below this threshold the floor is skipped; the glow decays by 0.94 per tick once nothing
        // refreshes it.
        if (floorGlow <= 0.03f) return;
        Vec3 c = casterFeet();
        float b = 0.82f + 0.18f * (float) Math.sin(spun(t));
        // Under the caster, sized to the orbit: the ring the stones turn in.
        FxGeometry.ring(buffer, cam, c.x, groundY + 0.05, c.z,
                (float) orbitRadius, (float) (unit * 0.30), AMBER, 0.34f * floorGlow * b * fade, RING_SIDES);
        FxGeometry.ring(buffer, cam, c.x, groundY + 0.06, c.z,
                (float) (orbitRadius * 0.55), (float) (unit * 0.14), AMBER_DEEP, 0.20f * floorGlow * fade, 20);

        // A faint ring under each stone that has come to rest.
        for (Stone s : stones) {
            if (!s.resting) continue;
            FxGeometry.ring(buffer, cam, s.pos.x, groundY + 0.05, s.pos.z,
                    s.hx * 2.2f, s.hx * 0.7f, AMBER_DEEP, 0.22f * fade, 14);
        }
    }

    /**
     * Glowing seams across each boulder, growing and brightening as the
     * stone climbs out of its socket.
     */
    private void renderSeams(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (Stone s : stones) {
            if (t < s.born) continue;
            float climb = clamp01((t - s.born) / (float) riseTicks);
            // Stones that have barely surfaced get no seams, because the seam length scales with
            // climb and would collapse to a point.
            if (climb <= 0.05f) continue;
            // The seams dim once a stone is resting.
            float heat = s.resting ? 0.35f : 0.55f + 0.45f * climb;

            Vec3 c = stoneAt(s, t);
            double spin = stoneYaw(s, t);
            double cosY = Math.cos(spin), sinY = Math.sin(spin);
            for (int i = 0; i < SEAMS; i++) {
                // The seams are spread over half a turn (π/SEAMS), since each one is drawn from
                // −tip to +tip and so already spans the full width.
                double a = i * (Math.PI / SEAMS) + s.spinPhase * 0.5;
                double ex = Math.cos(a) * s.hx * 1.04 * climb;
                double ez = Math.sin(a) * s.hz * 1.04 * climb;
                double ey = Math.sin(a * 2) * s.hy * 0.7 * climb;
                // Rotate the seam into the boulder's spun frame.
                Vec3 tip = new Vec3(ex * cosY - ez * sinY, ey, ex * sinY + ez * cosY);
                FxGeometry.segment(buffer, cam, left, up,
                        c.subtract(tip), c.add(tip), s.hx * 0.26f, AMBER, 0.55f * heat * fade);
                FxGeometry.segment(buffer, cam, left, up,
                        c.subtract(tip), c.add(tip), s.hx * 0.11f, OMEN, 0.75f * heat * fade);
            }
            FxGeometry.puff(buffer, cam, left, up, c.x, c.y, c.z,
                    s.hx * 1.9f, AMBER, AMBER_DEEP, 0.20f * heat * fade, 10);
        }
    }

    /**
     * One yaw shared by a stone's bright seams and its dark body, so the two
     * halves stay together; it spins faster once the stone is thrown.
     */
    private double stoneYaw(Stone s, float t) {
        double theta = s.spinPhase + t * s.spinRate;
        // The extra yaw starts only after the throw and stops once a stone is resting, so a
        // settled stone keeps a fixed offset instead of snapping back.
        if (thrown && t > throwAt && !s.resting) theta += (t - throwAt) * 0.28;
        return theta;
    }

    /**
     * The blur: a trail of the slots each boulder held a moment ago, strung
     * back along its path. Only while the ring is turning before the throw —
     * the trail IS the motion.
     */
    private void renderSmear(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t, boolean lit) {
        // The smear draws only for the spinning ring. After the throw, or while dying, orbitAt no
        // longer matches where the stones are.
        if (thrown || dying) return;
        float b = blurOf(t);
        if (b <= 0.12f) return;
        for (Stone s : stones) {
            float climb = clamp01((t - s.born) / (float) riseTicks);
            // Stones still climbing out of their sockets get no smear yet.
            if (climb < 0.5f) continue;
            Vec3[] trail = new Vec3[SMEAR_POINTS];
            for (int i = 0; i < SMEAR_POINTS; i++) {
                // The lag runs from 0 at the stone itself to SMEAR_SPAN·b radians behind it, so
                // the trail lengthens as the ring speeds up.
                double lag = SMEAR_SPAN * b * (i / (float) (SMEAR_POINTS - 1));
                trail[i] = orbitAt(s, t, lag);
            }
            if (lit) {
                // Bright: it reads as energy in motion, not as matter.
                FxGeometry.ribbon(buffer, cam, left, up, trail,
                        s.hx * 1.4f, s.hx * 0.30f, AMBER, AMBER_DEEP, 0.40f * b * climb * fade, 0f);
            } else {
                FxGeometry.ribbon(buffer, cam, left, up, trail, s.hx * 1.9f, s.hx * 0.45f,
                        SANDSTONE, STONE_DARK, 0.55f * b * climb * fade, 0f);
            }
        }
    }

    /** A flash and shock ring at each blow; the heavy blow adds a ground ring. */
    private void renderBlows(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (Blow b : blows) {
            // Each flash fades linearly over BLOW_FLASH ticks from its own blow tick.
            float k = 1 - clamp01((t - b.born) / (float) BLOW_FLASH);
            if (k <= 0.02f) continue;
            float grow = 1 - k;
            float s = b.heavy ? 1.7f : 1.0f;
            FxGeometry.disc(buffer, cam, b.at.subtract(b.along.scale(0.04)), b.along,
                    (float) (unit * (0.18 + grow * 0.55) * s), 14, OMEN, AMBER, 0.55f * k * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, left, up, b.at,
                    (float) (unit * (0.22 + grow * 1.15) * s), (float) (unit * 0.07 * s), AMBER, 0.6f * k * fade, 22);
            if (b.heavy) {
                // A ground ring spreading out from under the target.
                FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.05, targetCenter.z,
                        (float) (unit * (0.5 + grow * 2.4)), (float) (unit * 0.20), AMBER, 0.34f * k * fade, 24);
            }
        }
    }

    /**
     * The omen: staggered rings rise around the caster and shrink inward,
     * with spurs standing up along each; near the end they close into a
     * shell at chest height.
     */
    private void renderOmen(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t < omenAt || omenGlow <= 0.02f) return;
        Vec3 c = casterFeet();
        float rise = clamp01((t - omenAt) / (float) omenRise);
        for (int ring = 0; ring < OMEN_RINGS; ring++) {
            float stagger = ring * 0.18f;
            // Ring n starts when rise reaches 0.18·n and still finishes at rise 1. The last ring
            // (n=2) runs k from rise 0.36 to 1.
            float k = clamp01((rise - stagger) / (1 - stagger));
            if (k <= 0.01f) continue;
            double y = 0.06 + casterSpan * 1.12 * k;
            float r = (float) (orbitRadius * (1 - 0.62 * k));
            // Each ring brightens then fades as it climbs and shrinks.
            float cut = (float) Math.sin(Math.PI * k) * 0.72f + 0.20f;
            FxGeometry.ring(buffer, cam, c.x, groundY + y, c.z, r, (float) (unit * 0.16),
                    OMEN, 0.55f * cut * omenGlow * fade, RING_SIDES);
            // Spurs standing on the ring, leaning inward as it closes.
            Vec3 hub = c.add(0, y, 0);
            for (int ch = 0; ch < OMEN_SPURS; ch++) {
                double a = ch * (Math.PI * 2 / OMEN_SPURS) + ring * 0.4 + t * 0.05;
                Vec3 on = hub.add(sideFlat.scale(Math.cos(a) * r)).add(aimFlat.scale(Math.sin(a) * r));
                Vec3 spur = on.add(0, unit * 0.24 * (1 - k * 0.45), 0).add(hub.subtract(on).scale(0.25 * k));
                FxGeometry.shard(buffer, cam, on, spur, (float) (unit * 0.035),
                        AMBER, OMEN, 0.65f * cut * omenGlow * fade);
            }
        }
        // Late in the rise the rings close into a shell around the caster.
        if (rise < 0.7f) return;
        // The shell only forms over the last 30% of the rise. Its radius shrinks from 0.9·orbit +
        // 0.42·casterSpan to 0.42·casterSpan.
        float settle = clamp01((rise - 0.7f) / 0.3f);
        float close = 1 - settle;
        Vec3 heart = c.add(0, casterSpan * 0.55, 0);
        float b = (0.50f * (0.35f + 0.65f * settle)) * omenGlow * fade;
        float span = (float) (orbitRadius * 0.9 * close + casterSpan * 0.42);
        FxGeometry.sphereBand(buffer, cam, heart, new Vec3(0, 1, 0),
                span, -1.4f, 1.4f, 3, 14,
                AMBER, OMEN,
                b, b);
        MoveFxDraw.camRing(buffer, cam, left, up, heart, (float) (casterSpan * (0.5 + settle * 0.9)),
                (float) (unit * 0.10), OMEN, 0.7f * settle * fade, 24);
    }

    // ---------- client: dark pass ----------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderSlab(fog, cam, t);
        renderCrater(fog, cam, t);

        // The boulders themselves, turning in their ring and then thrown.
        float b = blurOf(t);
        for (Stone s : stones) {
            if (t < s.born) continue;
            float climb = clamp01((t - s.born) / (float) riseTicks);
            float size = 0.35f + 0.65f * climb;   //emerging from the socket
            Vec3 c = stoneAt(s, t);
            double spin = stoneYaw(s, t);
            FxGeometry.boulder(fog, cam, c, s.hx * size, s.hy * size, s.hz * size,
                    0.34f, s.seed, spin, SANDSTONE, STONE_DARK, 0.92f * fade);

            // Ghosts: the same stone a little behind, fainter with each.
            if (thrown || b <= 0.12f || climb < 0.5f) continue;
            for (int g = 1; g <= GHOSTS; g++) {
                // Ghosts sit at 1/3 and 2/3 of the smear span, and each is yawed back by its own
                // lag to stay in step with the stone's spin.
                double lag = SMEAR_SPAN * b * g / (GHOSTS + 1.0);
                Vec3 gc = orbitAt(s, t, lag);
                float ga = 0.55f * b * (1f - g / (float) (GHOSTS + 1)) * fade;
                FxGeometry.boulder(fog, cam, gc, s.hx * size * 0.92f, s.hy * size * 0.92f, s.hz * size * 0.92f,
                        0.34f, s.seed, spin - lag, SANDSTONE, STONE_DARK, ga);
            }
        }

        renderSmear(fog, cam, left, up, t, false);
    }

    /**
     * The dark slab under the caster: it opens as the first stone surfaces
     * and fades out again after the socket-close beat.
     */
    private void renderSlab(VertexConsumer fog, Vec3 cam, float t) {
        // The slab opens on the fixed unscaled beat FIRST_STONE_N over SLAB_OPEN_TICKS, while the
        // close uses scaled beats.
        float open = clamp01((t - FIRST_STONE_N) / (float) SLAB_OPEN_TICKS);
        if (open <= 0.02f) return;
        float shut = clamp01((t - socketCloseAt) / (float) socketShutTicks);
        float k = open * (1 - shut);
        if (k <= 0.02f) return;
        Vec3 c = casterFeet();
        double y = groundY + 0.04;
        float hub = 0.90f * k * fade;
        float rim = 0.22f * k * fade;
        double reach = orbitRadius * 0.90 * k;
        // Wedges fanned from the centre with uneven outer radii.
        for (int i = 0; i < SLAB_WEDGES; i++) {
            double a0 = i * (Math.PI * 2 / SLAB_WEDGES) + 0.22;
            // Each wedge spans 0.691 rad. Six of them cover about 4.15 of the 2π radians, which
            // leaves gaps between the wedges.
            double a1 = a0 + 0.6911503837897545;
            // Each wedge gets its own outer radius from a sine of its index, between 0.44 and 1.0
            // of the reach.
            double r0 = reach * (0.72 + 0.28 * Math.sin(i * 2.1));
            double r1 = reach * (0.72 + 0.28 * Math.sin(i * 2.1 + 1.3));
            FxGeometry.quadShaded(fog, cam,
                    c.x, y, c.z, SOCKET, hub,
                    c.x + Math.cos(a0) * r0, y, c.z + Math.sin(a0) * r0, STONE_DARK, rim,
                    c.x + Math.cos(a1) * r1, y, c.z + Math.sin(a1) * r1, STONE_DARK, rim,
                    c.x, y, c.z, SOCKET, hub);
        }
    }

    /** The scar the heavy blow leaves, and how long it stays. */
    private void renderCrater(VertexConsumer fog, Vec3 cam, float t) {
        for (Blow b : blows) {
            if (!b.heavy) continue;
            // The crater fades over CRATER_TICKS from the heavy blow's tick. The panel alpha keeps
            // a 30% floor until that point.
            float death = 1 - clamp01((t - b.born) / (float) CRATER_TICKS);
            if (death <= 0.02f) continue;
            float grow = 1 - death;
            double r = unit * 0.8;
            Vec3 cen = new Vec3(targetCenter.x, groundY, targetCenter.z);
            Vec3 last = MoveFxDraw.onFlatRing(cen, (float) r, 0.0);
            for (int i = 1; i <= CRATER_PANELS; i++) {
                double a = i * (Math.PI * 2 / CRATER_PANELS);
                Vec3 p = MoveFxDraw.onFlatRing(cen, (float) r, a);
                // Seeding the depth with b.born gives each crater its own jagged rim that stays
                // the same from frame to frame.
                float depth = 1.0f + 0.35f * (float) Math.sin(i * 1.7 + b.born);
                FxGeometry.wall(fog, cam, last, p, (float) (unit * 0.18 * depth),
                        SOCKET, STONE_DARK, 0.85f * (0.3f + 0.7f * death) * fade, 0.45f * death * fade);
                last = p;
            }
            // Splinters thrown outward from the blow point, shrinking as they go.
            for (int i = 0; i < CRATER_SPLINTERS; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / CRATER_SPLINTERS) + b.born * 0.3);
                Vec3 base = b.at.add(out.scale(unit * (0.25 + grow * 0.7)));
                FxGeometry.shard(fog, cam, base, base.add(out.scale(unit * 0.12)).add(0, unit * 0.06 * death, 0),
                        (float) (unit * 0.12 * death), STONE_DARK, SANDSTONE, 0.9f * death * fade);
            }
        }
    }
}
