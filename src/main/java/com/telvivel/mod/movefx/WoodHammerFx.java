/*
 * Drives a timed effect in which a log-shaped trunk forms at the user's body, swings horizontally
 * into the impact point, then sheds bark chunks and fades to a quarter. onTick runs a phase
 * machine, comparing age against tick marks that the constructor derives from a nominal 54-tick
 * timeline; the turned, swung and landed flags make one-off events fire once. The trunk's pose is
 * recomputed on every call from the user's live bounding box and a swing angle that is a function
 * of time, so tick code and render code agree at any fractional t. Chips live in a list that
 * renderCore steps once per tick and renderDark draws interpolated between prev and pos, while the
 * decaying shock value drives the impact drawing.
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
 * Wood Hammer: a trunk grows out of the user's body, swings across into the
 * target, then sheds its bark in layers and fades back.
 */
final class WoodHammerFx extends AbstractMoveFx {
    // --- palette ------------------------------------------------------------
    private static final int BARK = 0xFF6B4A28;
    /**
     * Colours are packed ARGB with an opaque alpha byte; the opacity actually drawn comes from the
     * separate alpha arguments at each draw call.
     */
    private static final int BARK_DARK = 0xFF2C1D0E;
    private static final int HEARTWOOD = 0xFFD8BE8C;
    private static final int SPLINTER = 0xFFF2E0B6;
    private static final int SAP = 0xFF9FD466;
    private static final int SAP_BRIGHT = 0xFFE4F8B0;
    private static final int SOIL = 0xFF453626;
    private static final int SOIL_DARK = 0xFF1F1810;

    // --- timeline (nominal 54 ticks; scaled to the move's duration) ----------
    private static final int NOMINAL = 54;
    /** Spawn -> trunk fully grown; the swing starts here. */
    private static final int TURN_END = 14;
    /**
     * Nominal tick of the blow; like the other marks it is rescaled by beat() and then pushed
     * later if needed to keep minimum gaps.
     */
    private static final int CONTACT_TICK = 26;
    /** Ring-out after contact; the recoil starts here. */
    private static final int HIT_END = 36;
    /**
     * End of the recoil fade, where barkAt reaches a quarter of full presence.
     */
    private static final int MOVE_END = 54;

    // --- trunk angle in the horizontal plane (0 = forward, positive toward lateral) ---
    private static final double REST_ANGLE = -1.95;   // head swung back behind the user
    /**
     * REST_ANGLE + 2.33 = 0.38, so the quadratic in swingAngle lands exactly on STRIKE_ANGLE at
     * contact.
     */
    private static final double STRIKE_ANGLE = 0.38;  // head across the front at contact
    /**
     * Ticks over which the post-contact overshoot of sin(after * PI) rises and returns to
     * STRIKE_ANGLE.
     */
    private static final float FOLLOW_TICKS = 7f;

    // --- build --------------------------------------------------------------
    private static final int TRUNK_SIDES = 8;
    /**
     * Number of thin cylinders bundled around the axis to form the trunk body.
     */
    private static final int TRUNK_STAVES = 6;
    private static final int SHOVE_SEGMENTS = 5;
    private static final int GRAIN_LINES = 6;
    private static final int GRAIN_POINTS = 9;
    /**
     * Radians each grain line and sap thread turns from butt to head, roughly a quarter turn.
     */
    private static final double GRAIN_TWIST = 1.6;
    private static final int KNOT_BANDS = 3;
    private static final int CUT_RINGS = 3;
    private static final int CUT_SIDES = 12;
    private static final int CRACKS = 5;
    /**
     * Also reused as the sample count of each sap thread in drawSapSeam.
     */
    private static final int WAKE_POINTS = 9;
    /**
     * Compared squared against the distance between newest and oldest wake points, so a head that
     * barely moved draws no trail.
     */
    private static final double WAKE_MIN_SPAN = 0.3;
    /**
     * Cap on live chips; shedChips and peelBark stop adding once it is reached, so excess requests
     * are silently dropped.
     */
    private static final int MAX_DEBRIS = 44;
    /**
     * Ticks each chip lives before advanceChips removes it.
     */
    private static final int DEBRIS_LIFE = 38;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * May be null or removed; body() then falls back to a box around source.
     */
    private final Entity user;
    /**
     * Trunk-head positions, newest first, capped at WAKE_POINTS and filled only during swing
     * ticks.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();

    private final List<Chip> chips = new ArrayList<>();
    /**
     * The constructor keeps turnEnd == swingStart < contactTick < hitEnd == recoilStart < moveEnd,
     * with gaps of at least 6, 6 and 12 ticks.
     */
    private final int turnEnd, swingStart, contactTick, hitEnd, recoilStart, moveEnd;
    /**
     * Ticks on which a layer of bark is peeled during the recoil.
     */
    private final int[] sheds;

    // impact state
    private Vec3 swingPoint;
    /**
     * Floor the chips land on: tracks the body's minY every tick until the blow lands, then stays
     * frozen.
     */
    private double floorY;

    // per-tick state
    private float shock;
    /**
     * Latches so the start of each phase fires its sounds and bursts only once.
     */
    private boolean turned, swung, landed;

    // chips advance once per tick, from the render pass
    private int lastAdvanced = -1;

    /** A flying wood chip or bark chunk. */
    private static final class Chip {
        /**
         * prev holds last tick's position for render interpolation; along is the chip's long
         * direction, rotated by spin while airborne.
         */
        Vec3 pos, prev, vel, along;
        double spin;
        float size;
        int age, life;
        /**
         * down is set once the chip touches floorY, after which it stops moving but keeps ageing.
         */
        boolean chunk, down;
        /**
         * Passed to FxGeometry.boulder so a chunk keeps the same shape every frame.
         */
        long seed;
    }

    WoodHammerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Only a starting value; onTick replaces it with the body's minY before landing.
        this.floorY = targetFallback.y;
        // Example with duration 27: turnEnd = 7, contactTick = max(13, 13) = 13, hitEnd = max(19,
        // 18) = 19, sheds = 20, 23, 26, 29 and moveEnd = max(31, 27) = 31.
        this.turnEnd = Math.max(4, beat(TURN_END));
        this.swingStart = turnEnd;
        this.contactTick = Math.max(swingStart + 6, beat(CONTACT_TICK));
        this.hitEnd = Math.max(contactTick + 6, beat(HIT_END));
        this.recoilStart = hitEnd;
        // Four sheds three ticks apart, so the last falls at recoilStart + 10, within the 12 ticks
        // moveEnd guarantees.
        this.sheds = new int[]{recoilStart + 1, recoilStart + 4, recoilStart + 7, recoilStart + 10};
        this.moveEnd = Math.max(recoilStart + 12, beat(MOVE_END));
    }

    private int beat(int nominal) {
        // Scales a nominal tick by duration / 54 and rounds, never returning less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // --- measurement: the user's real volume, read live ----------------------

    /** The user's body as it stands this tick — the trunk comes out of it. */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            // Fallback body 1.2 wide and 1.5 tall, reaching 1.0 below and 0.5 above source.
            return new AABB(source.subtract(0.6, 1.0, 0.6), source.add(0.6, 0.5, 0.6));
        }
        return drawnBox(user);
    }

    /** The user's body size: the trunk scales with this. */
    private double bulk() {
        // AABB.getSize is the mean of the three edge lengths; the fallback box gives (1.2 + 1.5 +
        // 1.2) / 3 = 1.3, and the 0.9 floor keeps tiny bodies from getting a stub trunk.
        return Math.max(0.9, body().getSize());
    }

    private double trunkLength() {
        // With the fallback body, 1.3 * 2.5 = 3.25 blocks end to end.
        return bulk() * 2.5;
    }

    /** Trunk radius: half the body's width plus a margin. */
    private float trunkRadius() {
        // Fallback body: 1.2 * 0.5 + 0.12 = 0.72.
        return (float) (body().getXsize() * 0.5 + 0.12);
    }

    /** The move direction flattened onto the ground plane. */
    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Falls back to +X when the move direction is nearly vertical and has no horizontal part.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 lateral() {
        // For forward (1, 0, 0) this cross product is (0, 0, 1); the swing's positive angles turn
        // toward it.
        Vec3 l = forward().cross(UP);
        return l.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : l.normalize();
    }

    // --- the trunk's motion ---------------------------------------------------

    private static float ease(float k) {
        // Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at k = 0.5 with zero slope
        // at both ends.
        if (k < 0f) return 0f;
        if (k > 1f) return 1f;
        return k * k * (3f - 2f * k);
    }

    /**
     * Trunk angle in the horizontal plane: settles into REST while the trunk
     * grows, accelerates to STRIKE at contact, then a short follow-through
     * overshoot that swings back.
     */
    private double swingAngle(float t) {
        // Three branches: settle while growing, accelerate to contact, then overshoot and return;
        // the first and second meet at REST_ANGLE when t == swingStart.
        if (t <= swingStart) {
            // settling into the rest pose while the trunk grows
            double k = ease(Math.min(1f, t / (float) turnEnd));
            // Starts 0.18 rad further back (-2.13) and eases to -1.95 by turnEnd.
            return REST_ANGLE - 0.18 * (1 - k);
        }
        if (t < contactTick) {
            float k = (t - swingStart) / (float) (contactTick - swingStart);
            // Quadratic, so the head speeds up: halfway through the swing the angle is -1.95 +
            // 2.33 * 0.25 = -1.3675.
            return REST_ANGLE + 2.33 * k * k;          // accelerating across the body
        }
        float after = Math.min(1f, (t - contactTick) / FOLLOW_TICKS);
        // Peaks at 0.68 halfway through FOLLOW_TICKS, then holds at 0.38 once after reaches 1.
        return STRIKE_ANGLE + 0.30 * Math.sin(after * Math.PI);
    }

    private Vec3 trunkAxis(float t) {
        double a = swingAngle(t);
        // forward and lateral are perpendicular unit vectors, so the sum is already unit length;
        // normalize only absorbs rounding.
        return forward().scale(Math.cos(a)).add(lateral().scale(Math.sin(a))).normalize();
    }

    private Vec3 trunkCenter() {
        AABB box = body();
        // Centered on the body at about mid height, kept clear of the floor.
        double y = Math.max(floorY + trunkRadius() + 0.12, box.minY + box.getYsize() * 0.52);
        return new Vec3(box.getCenter().x, y, box.getCenter().z);
    }

    /** Presence: grows in over the turn, fades to a quarter during the recoil. */
    private float barkAt(float t) {
        // t is a float, so the division is not truncated; out is 0 before the recoil because ease
        // clamps negatives, and at moveEnd presence is 1 * (1 - 0.75) = 0.25.
        float in = ease(t / turnEnd);
        float out = ease((t - recoilStart) / (float) (moveEnd - recoilStart));
        return in * (1f - out * 0.75f);
    }

    private Vec3 headAt(float t) {
        // The trunk is centred on trunkCenter, so head and butt sit half a length either side
        // along the axis.
        return trunkCenter().add(trunkAxis(t).scale(trunkLength() * 0.5));
    }

    private Vec3 buttAt(float t) {
        return trunkCenter().subtract(trunkAxis(t).scale(trunkLength() * 0.5));
    }

    /** Where the blow lands: the impact point fixed when the swing began. */
    private Vec3 hit() {
        // Falls back to the live impactPoint until the swing start or a miss fixes swingPoint.
        return swingPoint != null ? swingPoint : impactPoint;
    }

    @Override
    protected void onTick() {
        // Decays 14% per tick: from 1 at contact it drops below drawShock's 0.03 cutoff after
        // about 24 ticks.
        shock *= 0.86f;
        if (!landed) {
            // follow the user's feet until the blow lands
            floorY = body().minY;
        }

        // Growth phase; the early return keeps the later phases from running before the trunk is
        // grown.
        if (age <= turnEnd) {
            float grown = barkAt(age);
            // The argument ramps from 0.5 to 1 as the trunk grows in.
            gatherSelf(0.5f + 0.5f * grown);
            if (!turned) {
                turned = true;
                // the trunk starts growing out of the body
                sound(trunkCenter(), SoundEvents.WOOD_PLACE, 0.9f, 0.5f);
                sound(trunkCenter(), SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.55f);
                sound(trunkCenter(), SoundEvents.BAMBOO_BREAK, 0.55f, 0.6f);
            }
            if (age % 3 == 0) {
                // The placing sound climbs 0.03 in pitch per tick as the trunk grows.
                float p = 0.5f + age * 0.03f;
                sound(trunkCenter(), SoundEvents.WOOD_PLACE, 0.4f, p);
                sound(headAt(age), SoundEvents.MOSS_BREAK, 0.3f, 0.6f + age * 0.035f);
            }
            // One creak two ticks before growth finishes.
            if (age == turnEnd - 2) {
                sound(trunkCenter(), SoundEvents.BONE_BLOCK_BREAK, 0.7f, 0.5f);
            }
            for (int i = 0; i < 2; i++) {
                // sap motes along the whole trunk
                double u = rnd.nextDouble() - 0.5;
                Vec3 on = trunkCenter().add(trunkAxis(age).scale(trunkLength() * u));
                mote(on.add(jitter(trunkRadius() * 0.9)), jitter(0.02).add(0, 0.015, 0),
                        10 + rnd.nextInt(5), 0.045f * scale, SAP_BRIGHT, SAP, -0.002f, 0.95f);
            }
            return;
        }

        if (age < contactTick) {
            if (!swung) {
                swung = true;
                // Freezes the target at swing start, so hit() keeps pointing at this spot even if
                // impactPoint moves later.
                swingPoint = impactPoint;
                thrustSelf(0f);
                // swing start: a sweep, a rush of wind and a leafy whoosh
                sound(trunkCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
                sound(trunkCenter(), SoundEvents.BREEZE_WHIRL, 0.8f, 1.0f);
                sound(trunkCenter(), SoundEvents.AZALEA_LEAVES_BREAK, 0.55f, 0.55f);
            }
            Vec3 head = headAt(age);
            // addFirst with removeLast keeps the newest WAKE_POINTS head positions, ordered head
            // first.
            wake.addFirst(head);
            while (wake.size() > WAKE_POINTS) {
                wake.removeLast();
            }
            // the sweep and the leaves rise in pitch as contact nears
            if (age % 2 == 0) {
                // Pitch climbs 0.05 per tick since swingStart, so the whoosh rises toward contact.
                sound(head, SoundEvents.PLAYER_ATTACK_SWEEP, 0.3f, 1.1f + (age - swingStart) * 0.05f);
                sound(head, SoundEvents.AZALEA_LEAVES_BREAK, 0.22f, 0.9f + (age - swingStart) * 0.04f);
            }
            // A trickle of small, slow chips drops off the head on every swing tick.
            shedChips(head, 2, false);
            for (int i = 0; i < 2; i++) {
                mote(head.add(jitter(trunkRadius() * 0.8)), trunkAxis(age).scale(-0.06).add(jitter(0.05)),
                        8 + rnd.nextInt(5), 0.05f * scale, HEARTWOOD, BARK, 0.005f, 0.94f);
            }
            traumaNear(0.07f, 22);
            return;
        }

        // Landing runs once, on the first tick at or after contactTick; it sets shock to 1, which
        // starts drawShock.
        if (!landed) {
            landed = true;
            shock = 1f;
            if (swingPoint == null) {
                // Covers the case where swingPoint was never set before contact.
                swingPoint = impactPoint;
            }
            strikeTarget(1.6f, React.RATTLE);
            traumaNear(0.85f, 40);
            // the big hit: a heavy crack of wood, anvil, bass and leaves
            sound(hit(), SoundEvents.WOOD_BREAK, 1.0f, 0.45f);
            sound(hit(), SoundEvents.ANVIL_LAND, 0.85f, 0.5f);
            sound(hit(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.55f);
            sound(hit(), SoundEvents.AZALEA_LEAVES_BREAK, 0.8f, 0.5f);
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.5f);

            // 30 chips requested, but chips still alive from the swing count toward MAX_DEBRIS, so
            // the cap may trim this burst.
            shedChips(hit(), 22, true);
            shedChips(trunkCenter(), 8, true);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                // Every third mote on average is bright sap, the rest are splinters; each gets a
                // 0.12 upward kick.
                mote(hit(), out.scale(0.22 + rnd.nextDouble() * 0.38).add(0, 0.12, 0),
                        14 + rnd.nextInt(12), 0.07f * scale,
                        rnd.nextInt(3) == 0 ? SAP_BRIGHT : SPLINTER, BARK, 0.028f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                // A unit direction on the flat ring, then scaled out to a random distance of up to
                // roughly the body's size.
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                puff(ground().add(out.scale(0.3 + rnd.nextDouble() * bulk() * 0.9)).add(0, 0.1, 0),
                        out.scale(0.07 + rnd.nextDouble() * 0.06).add(0, 0.045, 0),
                        26 + rnd.nextInt(12), 0.44f, 0.06f, SOIL, 0.36f);
            }
            return;
        }

        // Braced hold between contact and recoil; the early return stops the recoil code from
        // running early.
        if (age < hitEnd) {
            // hold the blow, braced
            braceSelf(0.45f);
            if (age % 4 == 0) {
                sound(ground().add(jitter(1.2)), SoundEvents.GRASS_BREAK, 0.32f, 0.8f + rnd.nextFloat() * 0.4f);
            }
            return;
        }

        // ---- recoil: the trunk sheds its bark in layers ----
        if (age == recoilStart) {
            // Runs once, on the first recoil tick.
            recoilSelf(1.1f, 0f);
            sound(trunkCenter(), SoundEvents.WOOD_BREAK, 0.85f, 0.6f);
            sound(trunkCenter(), SoundEvents.CHAIN_BREAK, 0.45f, 0.55f);
        }
        if (age == recoilStart + 2) {
            swaySelf(2, 10f);
        }
        // Each listed tick peels three chunks, so the recoil asks for up to 12, subject to the
        // chip cap.
        for (int s : sheds) {
            if (age == s) {
                peelBark(3);
                // each shed a little lower in pitch
                sound(trunkCenter(), SoundEvents.BAMBOO_BREAK, 0.5f, Math.max(0.5f, 0.85f - (age - recoilStart) * 0.02f));
                sound(trunkCenter(), SoundEvents.STONE_FALL, 0.3f, 0.7f);
            }
        }
        if (age % 3 == 0) {
            // Sap beads start anywhere along the trunk and drift downward.
            Vec3 on = trunkCenter().add(trunkAxis(age).scale(trunkLength() * (rnd.nextDouble() - 0.5)))
                    .add(jitter(trunkRadius() * 0.7));
            mote(on, new Vec3(0, -0.02, 0).add(jitter(0.02)), 16 + rnd.nextInt(8), 0.045f * scale,
                    SAP, SAP_BRIGHT, 0.01f, 0.97f);
        }
        if (age % 7 == 0) {
            sound(ground(), SoundEvents.WOOD_PLACE, 0.28f, 0.6f + rnd.nextFloat() * 0.3f);
        }
    }

    /** On a miss the blow lands on the impact point. */
    @Override
    protected void onMissed() {
        // A miss after landing leaves the already-fixed point alone.
        if (!landed) {
            swingPoint = impactPoint;
        }
    }

    // --- chips: the shed bark and the drop -----------------------------------

    private void shedChips(Vec3 at, int count, boolean burst) {
        // Stops early once MAX_DEBRIS chips are alive, even if fewer than count were added.
        for (int i = 0; i < count && chips.size() < MAX_DEBRIS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Chip c = new Chip();
            // A burst spreads chips 0.55 around the point; a swing trickle spreads them about the
            // trunk's radius.
            c.pos = at.add(jitter(burst ? 0.55 : trunkRadius() * 0.9));
            c.prev = c.pos;
            // Burst speed 0.24 to 0.56 versus 0.07 to 0.19 for the trickle, in a random horizontal
            // direction.
            double power = burst ? 0.24 + rnd.nextDouble() * 0.32 : 0.07 + rnd.nextDouble() * 0.12;
            c.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(power)
                    .add(0, (burst ? 0.20 : 0.06) + rnd.nextDouble() * 0.16, 0);
            // Random orientation for the splinter's long axis.
            c.along = jitter(1.0).normalize();
            c.size = (float) (0.22 + rnd.nextDouble() * 0.22);
            c.spin = (rnd.nextDouble() - 0.5) * 0.28;
            c.life = DEBRIS_LIFE;
            c.seed = rnd.nextLong();
            chips.add(c);
        }
    }

    /**
     * Peels bark chunks off the trunk's surface, each lying along the trunk's
     * grain.
     */
    private void peelBark(int count) {
        // Same cap as shedChips, checked before every chunk.
        for (int i = 0; i < count && chips.size() < MAX_DEBRIS; i++) {
            double u = rnd.nextDouble() - 0.5;
            Vec3 axis = trunkAxis(age);
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            Chip c = new Chip();
            c.chunk = true;
            // Placed at a random point along the length, 0.9 radius out in the aroundAim
            // direction.
            c.pos = trunkCenter().add(axis.scale(trunkLength() * u))
                    .add(out.scale(trunkRadius() * 0.9));
            c.prev = c.pos;
            c.vel = out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.03, 0);
            c.along = axis; // chunk lies along the trunk
            // Chunk size scales with the trunk, 0.4 to 0.7 of its radius.
            c.size = (float) (trunkRadius() * (0.4 + rnd.nextDouble() * 0.3));
            c.spin = (rnd.nextDouble() - 0.5) * 0.18;
            c.life = DEBRIS_LIFE;
            c.seed = rnd.nextLong();
            chips.add(c);
        }
    }

    /**
     * One physics step per call: gravity and drag while airborne, landing on floorY, then ageing
     * and removal.
     */
    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            if (!c.down) {
                // Chunks fall faster than splinters; the 0.96 factor damps speed each tick.
                c.vel = c.vel.add(0, c.chunk ? -0.030 : -0.022, 0).scale(0.96);
                c.pos = c.pos.add(c.vel);
                double cs = Math.cos(c.spin), sn = Math.sin(c.spin);
                // Turns along about the vertical axis by spin radians and shrinks its vertical
                // part, so airborne chips slowly flatten out.
                c.along = new Vec3(c.along.x * cs - c.along.z * sn, c.along.y * 0.95,
                        c.along.x * sn + c.along.z * cs).normalize();
                // Landing snaps the chip just above the floor and lays it nearly flat, and it is
                // then skipped until it expires.
                if (c.pos.y <= floorY + 0.06) {
                    c.down = true;
                    c.pos = new Vec3(c.pos.x, floorY + 0.05, c.pos.z);
                    c.along = new Vec3(c.along.x, 0.05, c.along.z).normalize();
                }
            }
            // Removal through the iterator avoids modifying the list mid-loop; landed chips still
            // count toward life.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    // --- rendering: the trunk body itself lives in renderDark ----------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Frames can render several times per tick, so chips advance only when age changes.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceChips();
        }
        // Skips drawing while the trunk is essentially absent.
        float on = barkAt(t);
        if (on > 0.02f) {
            drawSapSeam(buffer, cam, camLeft, camUp, t, on);
        }
        drawWake(buffer, cam, camLeft, camUp, t);
        if (shock > 0.03f) {
            drawShock(buffer, cam, camLeft, camUp, t);
        }
    }

    /** Sap threads spiralling along the trunk and a sap glow on the head face. */
    private void drawSapSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float on) {
        Vec3 axis = trunkAxis(t);
        Vec3[] f = frame(axis);
        Vec3 butt = buttAt(t);
        float r = trunkRadius();

        // two sap threads spiralling along the trunk
        for (int s = 0; s < 2; s++) {
            // Two threads half a turn apart, each twisting GRAIN_TWIST from butt to head.
            Vec3[] pts = new Vec3[WAKE_POINTS];
            for (int i = 0; i < WAKE_POINTS; i++) {
                double u = i / (double) (WAKE_POINTS - 1);
                double a = s * Math.PI + u * GRAIN_TWIST;
                pts[i] = butt.add(axis.scale(trunkLength() * u))
                        .add(f[0].scale(Math.cos(a) * r * 1.02))
                        .add(f[1].scale(Math.sin(a) * r * 1.02));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.16f, r * 0.10f,
                    SAP, SAP_BRIGHT, 0.55f * on * fade, 0.35f * on * fade);
        }
        // a sap glow over the head face
        FxGeometry.disc(buffer, cam, headAt(t).add(axis.scale(0.02)), axis, r * 0.96f, 12,
                SAP_BRIGHT, HEARTWOOD, 0.10f * on * fade, 0.28f * on * fade);
    }

    /** The trail behind the trunk head, fading out shortly after contact. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Needs at least three points to form a ribbon and stops six ticks after contact.
        if (wake.size() < 3 || t > contactTick + 6) {
            return;
        }
        // Skips the trail when the head has moved less than WAKE_MIN_SPAN across the stored
        // points.
        if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN * WAKE_MIN_SPAN) {
            return;
        }
        // Full strength up to contact, then linear to zero: three ticks after contact out = 0.5.
        float out = Math.max(0f, 1f - Math.max(0f, t - contactTick) / 6f);
        Vec3[] pts = wake.toArray(new Vec3[0]);
        float w = trunkRadius() * 1.7f;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.1f,
                HEARTWOOD, BARK_DARK, 0.38f * out * fade, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.32f, w * 0.05f,
                SPLINTER, SAP, 0.5f * out * fade, 0f);
    }

    /** Impact: ring-out arcs, walls along the trunk's line and a camera-facing ring. */
    private void drawShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // open grows from 0 toward 1 as shock decays, so the rings and walls widen over time.
        float open = 1f - shock;
        Vec3 h = hit();
        // Heading of the forward vector, passed as the yaw of each arc.
        float yaw = (float) Math.atan2(-forward().x, forward().z);
        float base = (float) bulk();
        // Overall impact strength fades linearly to zero over nine ticks after contact.
        float blow = Math.max(0f, 1f - Math.max(0f, t - contactTick) / 9f);
        // three arcs, each starting a tick later
        int[] tone = {SPLINTER, HEARTWOOD, BARK};
        for (int i = 0; i < 3; i++) {
            // Each arc ramps in over three ticks starting at contactTick + i; arc 1 at contact +
            // 2.5 has k = 0.5.
            float k = Math.min(1f, Math.max(0f, (t - (contactTick + i)) / 3f));
            if (k <= 0.02f) {
                continue;
            }
            // Later arcs are 0.1 rad narrower on each side, wider in radius and fainter.
            FxGeometry.arc(buffer, cam, h.x, h.y, h.z, yaw,
                    -1.15f + i * 0.10f, 1.15f - i * 0.10f,
                    base * (0.9f + i * 0.4f) * (0.85f + open * 0.4f),
                    (float) (bulk() * 0.7), tone[i], (0.75f - i * 0.12f) * blow * k * fade, 16);
        }

        // five walls stepping down along the trunk's line
        Vec3 axis = trunkAxis(t);
        // The walls start below the hit point, by 0.45 of the body's size.
        Vec3 foot = h.subtract(0, bulk() * 0.45, 0);
        // Segment length grows from 0.6 to 1.6 times half the body's size as open rises.
        double step = bulk() * 0.5 * (0.6 + open);
        float tall = (float) (bulk() * 0.9);
        for (int i = 0; i < SHOVE_SEGMENTS; i++) {
            Vec3 a = foot.add(axis.scale(step * i));
            Vec3 b = foot.add(axis.scale(step * (i + 1)));
            // Height steps from tall at i = 0 down to 0.2 at i = 4, the last of the five segments.
            float hgt = tall - (tall - 0.2f) * (i / 4f);
            FxGeometry.wall(buffer, cam, a, b, hgt, HEARTWOOD, BARK_DARK, 0.4f * blow * fade, 0.1f * blow * fade);
        }

        // The ring grows from 0.55 to 2.95 times the body's size while fading with shock.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h,
                (float) (bulk() * (0.55 + open * 2.4)), (float) (bulk() * 0.16),
                HEARTWOOD, 0.45f * shock * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the trunk itself, then the flying chips
        float on = barkAt(t);
        if (on > 0.02f) {
            Vec3 axis = trunkAxis(t);
            drawTrunk(dark, cam, axis, t, on);
            drawGrain(dark, cam, camLeft, camUp, axis, t, on);
            drawCutFaces(dark, cam, axis, t, on);
            // Cracks appear only once the recoil has started.
            if (t >= recoilStart) {
                drawCracks(dark, cam, axis, t, on);
            }
        }
        drawChips(dark, cam, t);
    }

    /** The trunk: a bundle of staves around the axis, with knot bands. */
    private void drawTrunk(VertexConsumer dark, Vec3 cam, Vec3 axis, float t, float on) {
        Vec3 butt = buttAt(t);
        Vec3 head = headAt(t);
        Vec3[] f = frame(axis);
        float r = trunkRadius();
        float alpha = 0.94f * on * fade;

        // six staves around the axis in varied bark shades
        for (int s = 0; s < TRUNK_STAVES; s++) {
            // Staves sit at 60-degree steps, 0.8 radius out and 0.22 radius thick, so their outer
            // edge reaches about 1.02 radius.
            double a0 = Math.PI * 2 / TRUNK_STAVES * s;
            Vec3 off = f[0].scale(Math.cos(a0) * r * 0.80).add(f[1].scale(Math.sin(a0) * r * 0.80));
            FxGeometry.cylinder(dark, cam, butt.add(off), head.add(off),
                    r * 0.22f, r * 0.22f, TRUNK_SIDES,
                    FxGeometry.lerpColor(BARK_DARK, BARK, 0.35f + (s % 3) * 0.22f),
                    FxGeometry.lerpColor(BARK_DARK, BARK, 0.55f + (s % 2) * 0.25f),
                    alpha, alpha);
        }

        // knot bands around the trunk
        for (int k = 0; k < KNOT_BANDS; k++) {
            // Bands at 22%, 50% and 78% of the length, each 5% long, at 1.10 radius so they stand
            // proud of the staves.
            double u = 0.22 + 0.28 * k;
            Vec3 a = butt.add(axis.scale(trunkLength() * u));
            Vec3 b = butt.add(axis.scale(trunkLength() * (u + 0.05)));
            FxGeometry.cylinder(dark, cam, a, b, r * 1.10f, r * 1.10f, TRUNK_SIDES, BARK_DARK, BARK,
                    alpha, alpha);
        }
    }

    /** Grain lines spiralling along the trunk. */
    private void drawGrain(VertexConsumer dark, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 axis, float t, float on) {
        Vec3[] f = frame(axis);
        Vec3 butt = buttAt(t);
        float r = trunkRadius();
        Vec3[] pts = new Vec3[GRAIN_POINTS];
        for (int g = 0; g < GRAIN_LINES; g++) {
            // Lines are evenly spaced around the trunk at 1.04 radius, just outside the staves.
            double phase = Math.PI * 2 / GRAIN_LINES * g;
            for (int i = 0; i < GRAIN_POINTS; i++) {
                double u = i / (double) (GRAIN_POINTS - 1);
                double a = phase + u * GRAIN_TWIST;
                pts[i] = butt.add(axis.scale(trunkLength() * u))
                        .add(f[0].scale(Math.cos(a) * r * 1.04))
                        .add(f[1].scale(Math.sin(a) * r * 1.04));
            }
            FxGeometry.ribbon(dark, cam, camLeft, camUp, pts, r * 0.16f, r * 0.13f,
                    BARK_DARK, BARK_DARK, 0.85f * on * fade, 0.7f * on * fade);
        }
    }

    /** Heart rings on both cut ends. */
    private void drawCutFaces(VertexConsumer dark, Vec3 cam, Vec3 axis, float t, float on) {
        float r = trunkRadius();
        float alpha = 0.95f * on * fade;
        // Both ends are nudged 0.01 outward along the axis so the faces sit just past the staves'
        // ends.
        for (Vec3 end : new Vec3[]{headAt(t).add(axis.scale(0.01)), buttAt(t).subtract(axis.scale(0.01))}) {
            for (int i = 0; i < CUT_RINGS; i++) {
                // Ring radii step 1.02, 0.72 and 0.42 times the radius, alternating plain and
                // bark-tinted heartwood.
                float rr = r * (1.02f - i * 0.30f);
                int c = i % 2 == 0 ? HEARTWOOD : FxGeometry.lerpColor(HEARTWOOD, BARK, 0.45f);
                FxGeometry.disc(dark, cam, end.add(axis.scale(i * 0.004)), axis, rr, CUT_SIDES, c,
                        FxGeometry.lerpColor(c, BARK_DARK, 0.35f), alpha, alpha);
            }
        }
    }

    /** The split opening before the last chips leave: dark seams across the bark. */
    private void drawCracks(VertexConsumer dark, Vec3 cam, Vec3 axis, float t, float on) {
        // Cracks open over ten ticks from the start of the recoil.
        float open = ease((t - recoilStart) / 10f);
        if (open <= 0.02f) {
            return;
        }
        Vec3[] f = frame(axis);
        Vec3 butt = buttAt(t);
        float r = trunkRadius();
        for (int i = 0; i < CRACKS; i++) {
            double phase = i * 1.31;
            // Start points cycle 10%, 34% and 58% along the trunk; each crack lengthens as open
            // rises, capped at 95%.
            double u0 = 0.10 + (i % 3) * 0.24;
            double u1 = Math.min(0.95, u0 + 0.22 + open * 0.35);
            Vec3 a = butt.add(axis.scale(trunkLength() * u0))
                    .add(f[0].scale(Math.cos(phase) * r * 1.06))
                    .add(f[1].scale(Math.sin(phase) * r * 1.06));
            // The end sits 0.5 rad further around than the start, so each crack runs diagonally
            // across the bark.
            Vec3 b = butt.add(axis.scale(trunkLength() * u1))
                    .add(f[0].scale(Math.cos(phase + 0.5) * r * 1.06))
                    .add(f[1].scale(Math.sin(phase + 0.5) * r * 1.06));
            // A tapering four-sided cylinder reads as a thin dark seam.
            FxGeometry.cylinder(dark, cam, a, b, r * 0.11f, r * 0.05f, 4,
                    SOIL_DARK, BARK_DARK, 0.95f * open * on * fade, 0.4f * open * on * fade);
        }
    }

    // --- chips ----------------------------------------------------------------

    private void drawChips(VertexConsumer dark, Vec3 cam, float t) {
        if (chips.isEmpty()) {
            return;
        }
        // Fraction of the current tick, clamped to 0–1, used to interpolate between prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Alpha is full until less than 1/2.6 of life remains, about the last 15 of 38 ticks,
            // then falls to zero.
            float left = 1f - c.age / (float) c.life;
            float a = 0.92f * Math.min(1f, left * 2.6f) * fade;
            if (c.chunk) {
                // The boulder's yaw comes from along's horizontal direction.
                FxGeometry.boulder(dark, cam, at, c.size, c.size * 0.42f, c.size * 0.8f,
                        0.3f, c.seed, Math.atan2(c.along.z, c.along.x), BARK, BARK_DARK, a);
            } else {
                // The shard spans from 0.45 size behind to 0.65 size ahead of the chip along its
                // long axis.
                FxGeometry.shard(dark, cam, at.subtract(c.along.scale(c.size * 0.45)),
                        at.add(c.along.scale(c.size * 0.65)), c.size * 0.2f, BARK_DARK, SPLINTER, a);
            }
        }
    }

    /** Two unit vectors perpendicular to the axis and to each other. */
    private static Vec3[] frame(Vec3 axis) {
        // Uses UP as the helper unless the axis is nearly vertical; for axis (1, 0, 0) this yields
        // (0, 0, 1) and then (0, -1, 0).
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        Vec3 u = a.cross(Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0));
        u = u.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }
}
