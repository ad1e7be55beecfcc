package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flesh to another creature: the user melts into a dripping mound, a wire
 * cage of a creature's skeleton grows around it and snaps shut, the limbs
 * fill in with the colour and proportions of the nearest non-player living
 * entity, a face lights up, and finally the cage burns away.
 */
final class TransformFx extends AbstractSelfFx {

    private static final int FLESH = -1011778;
    private static final int FLESH_DEEP = -6668436;
    private static final int FLESH_WET = -12826;
    private static final int WIRE = -1;
    private static final int WIRE_COOL = -3941121;
    // colours the flesh can turn into, picked by entity id
    private static final int[] OTHER = {-10231610, -15785, -7362305, -4722838, -28821, -2909185};

    // node graph: x across the facing, y up as a fraction of height, z along the facing.
    // Mirrored pairs share y and z.
    private static final double[][] NODE = {
        {-0.30, 0.02, 0.00},  // 0  L foot
        {0.30, 0.02, 0.00},  // 1  R foot
        {-0.26, 0.26, 0.03},  // 2  L hip
        {0.26, 0.26, 0.03},  // 3  R hip
        {0.00, 0.48, 0.00},  // 4  pelvis
        {0.00, 0.70, 0.02},  // 5  lower spine
        {-0.40, 0.76, 0.00},  // 6  L shoulder
        {0.40, 0.76, 0.00},  // 7  R shoulder
        {-0.54, 0.56, 0.08},  // 8  L elbow, thrown forward
        {0.54, 0.56, 0.08},  // 9  R elbow
        {-0.50, 0.34, 0.16},  // 10 L hand
        {0.50, 0.34, 0.16},  // 11 R hand
        {0.00, 0.84, 0.02},  // 12 neck
        {0.00, 0.98, 0.00},  // 13 crown
        {0.00, 0.87, 0.32},  // 14 muzzle tip (head leans forward)
        {-0.18, 1.06, -0.04},  // 15 L horn
        {0.18, 1.06, -0.04},  // 16 R horn
    };
    // node radii as fractions of span()
    private static final double[] NODE_R =
            {0.10, 0.10, 0.09, 0.09, 0.17, 0.20, 0.13, 0.13, 0.09, 0.09, 0.10, 0.10, 0.11, 0.14, 0.08, 0.05, 0.05};
    // edge list = assembly order: legs, spine and shoulders, arms, head and horns
    private static final int[][] EDGE = {
        {0, 2}, {1, 3}, // legs
        {2, 4}, {3, 4}, {4, 5}, {6, 7}, {5, 6}, {5, 7}, // spine + ribs
        {6, 8}, {7, 9}, {8, 10}, {9, 11}, // arms
        {5, 12}, {12, 13}, {13, 15}, {13, 16}, {12, 14}, // head + horns
    };
    private static final int FACE_EDGE = 16; // neck-to-muzzle edge; the face lights when it has filled
    private static final int WIRE_SIDES = 4; // cage struts: faceted glass
    private static final int LIMB_SIDES = 7;
    private static final int MASS_SIDES = 12;
    private static final int SKULL_RINGS = 4;
    private static final int SKULL_SIDES = 12;
    private static final float HALF_PI = (float) (Math.PI / 2.0);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // phase ends on a 54-tick timeline, scaled to the actual duration by beat()
    private static final int NOMINAL = 54;
    private static final int MELT_N = 16;
    private static final int CAGE_N = 34;  // the cage phase ends
    private static final int FILL_N = 46;  // the limbs have filled in
    private static final int END_N = 54;
    private static final int CONTRACT_N = 6; // ticks before the cage phase ends that the cage snaps shut
    // padding of span() over the body's footprint
    private static final double PROUD = 1.20;
    // cage scale: open wide, snap past 1.0, then settle at 1.0
    private static final float CAGE_OPEN = 2.0F;
    private static final float CAGE_SHUT = 1.0F;
    private static final float CAGE_SNAP = 1.06F; // the sealing slam: a brief overshoot then rest
    private static final float SNAP_N = 3.0F;     // ticks for the slam's overshoot
    // clamp on the other creature's size relative to the user, per axis
    private static final double SHAPE_MIN = 0.55;
    private static final double SHAPE_MAX = 1.7;
    // search radius for the other creature
    private static final double OTHER_PROBE = 16.0;
    private static final int MAX_DRIPS = 14;
    private static final int DRIP_LIFE = 14;
    private static final double DRIP_FALL = 0.42;

    private record Drip(double angle, double from, int born) {}

    private final List<Drip> drips = new ArrayList<>();
    private final int meltEnd;     // where the slump gathers
    private final int cageEnd;     // where the glass is fully shut
    private final int contractAt;  // the implode: glass snaps in
    private final int fillEnd;     // where the burn starts
    private final int endTick;

    // the colour the flesh turns into
    private int hide;
    private double otherWide = 1.0;  // other's footprint relative to the user's; widens the node graph (x/z)
    private double otherTall = 1.0;  // other's height relative to the user's; stretches the node graph (y)
    private boolean looked;
    private Vec3 flow = new Vec3(0, 0, 1);
    private float contractFlash;  // the implode bloom, decays independent of beat
    private float faceFlash;      // flash after the face lands
    private float burnFlash;
    private int litEdges;
    private boolean faceLit;

    TransformFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        meltEnd = beat(MELT_N);
        // leave room for every strut to start after the melt
        cageEnd = Math.max(meltEnd + EDGE.length, beat(CAGE_N));
        // the snap always lands after the melt and before the cage phase ends
        contractAt = Math.max(meltEnd + 2, cageEnd - Math.max(3, beat(CONTRACT_N)));
        // The fill and the end are each kept a few ticks after the phase before them, so fillEnd >
        // cageEnd >= contractAt > meltEnd always holds.
        fillEnd = Math.max(cageEnd + 6, beat(FILL_N));
        endTick = Math.max(fillEnd + 4, beat(END_N));
        // floorMod rather than % keeps the index in range for negative ids. Without a user the
        // first colour is used until findOther() finds something.
        hide = OTHER[Math.floorMod(user == null ? 0 : user.getId(), OTHER.length)];
    }

    private int beat(int nominal) {
        // maps a tick on the nominal timeline onto the actual duration
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    // ---------- the read ----------

    /** Finds the nearest living non-player entity within OTHER_PROBE and takes
     *  its colour and its drawn-box proportions. Runs once a level exists. */
    private void findOther() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Set before the search, so the lookup runs once even when nothing is found; only a
        // missing level causes a retry on the next tick.
        looked = true;
        Entity self = targetEntity();
        Vec3 c = center();
        AABB probe = new AABB(c.subtract(OTHER_PROBE, OTHER_PROBE, OTHER_PROBE),
                c.add(OTHER_PROBE, OTHER_PROBE, OTHER_PROBE));
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.getEntities((Entity) null, probe)) {
            // Only non-player living entities other than the user are considered; removed entities
            // are skipped.
            if (e.isRemoved() || e == self || !(e instanceof LivingEntity) || e instanceof Player) continue;
            AABB b = drawnBox(e);
            if (b.getYsize() < 0.6) continue; // too flat to borrow a shape from
            double d = b.getCenter().distanceToSqr(c);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best == null) return; // nothing nearby: keep the user-based colour and shape
        AABB b = drawnBox(best);
        hide = OTHER[Math.floorMod(best.getId(), OTHER.length)];
        // Both footprints are floored at 0.6, so a thin entity or a thin user cannot blow the
        // ratio up. Example: a 1.4-wide creature next to a 0.6-wide user gives 1.4 / 0.6 = 2.33,
        // then clamped to 1.7.
        double wide = Math.max(0.6, Math.max(b.getXsize(), b.getZsize()))
                / Math.max(0.6, Math.max(body().getXsize(), body().getZsize()));
        // Height has no floor on the user's side, so the ratio leans on height() being positive;
        // the clamp below bounds the result either way.
        double tall = Math.max(0.6, b.getYsize()) / height();
        otherWide = Math.min(SHAPE_MAX, Math.max(SHAPE_MIN, wide));
        otherTall = Math.min(SHAPE_MAX, Math.max(SHAPE_MIN, tall));
    }

    /** Horizontal facing of the target entity, updated once per tick; keeps
     *  the last value when there is no target. */
    private void updateFlow() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Minecraft yaw is 0 when facing +Z and grows clockwise seen from above, hence -sin for x
        // and cos for z.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Keeps the previous flow if the vector is degenerate, so flow always stays a unit
        // horizontal vector.
        if (f.lengthSqr() > 1.0E-6) flow = f.normalize();
    }

    /** Horizontal size of the effect: the body's wider side, padded by PROUD. */
    private double span() {
        // The 0.9 floor keeps very small bodies from shrinking the effect to nothing. Example: a
        // 0.6-wide body gives 0.9 * 1.2 = 1.08.
        return Math.max(0.9, Math.max(body().getXsize(), body().getZsize())) * PROUD;
    }

    private Vec3 across() { // horizontal unit perpendicular to flow
        // Rotating flow a quarter turn about Y keeps it unit length because flow has no y part.
        return new Vec3(-flow.z, 0, flow.x);
    }

    /** Position of node {@code i}, scaled horizontally about the center by
     *  {@code cage} (1 = the creature's own size). */
    private Vec3 node(int i, float cage) {
        double[] n = NODE[i];
        Vec3 f = feet();
        // node graph stretched by the other creature's proportions
        Vec3 at = f
            .add(across().scale(n[0] * span() * otherWide))
            .add(flow.scale(n[2] * span() * otherWide))
            .add(0, n[1] * height() * otherTall, 0);
        Vec3 c = new Vec3(center().x, f.y, center().z);
        // The cage scales about the center's column at foot level, so an open cage spreads outward
        // and also upward away from the feet.
        Vec3 p = c.add(at.subtract(c).scale(cage));
        // keep nodes above the ground
        return new Vec3(p.x, Math.max(f.y + 0.03, p.y), p.z);
    }

    /** Cage scale: CAGE_OPEN until contractAt, a slam down to CAGE_SNAP over
     *  SNAP_N ticks, then a settle to CAGE_SHUT by cageEnd. */
    private float cage(float t) {
        if (t <= contractAt) return CAGE_OPEN;
        // The floor of 1 keeps the settle divisor positive even if cageEnd were to meet
        // contractAt.
        float close = Math.max(1, cageEnd - contractAt); // room for the slam + settle
        // The slam can't last longer than the whole close; with a short close it takes all of it
        // and the settle is instant.
        float snap = Math.min(SNAP_N, close);
        if (t <= contractAt + snap) {
            float k = clamp01((t - contractAt) / snap);
            // Smoothstep 3k^2 - 2k^3: zero slope at both ends, so the swing starts and lands
            // without a jump.
            float s = k * k * (3 - 2 * k);
            return CAGE_OPEN + (CAGE_SNAP - CAGE_OPEN) * s; // the swing in, landing on the overshoot
        }
        float k = clamp01((t - contractAt - snap) / Math.max(1, close - snap));
        float s = k * k * (3 - 2 * k);
        return CAGE_SNAP + (CAGE_SHUT - CAGE_SNAP) * s; // settle to 1.0
    }

    /** Growth 0->1 of strut {@code i}, staggered in edge order between meltEnd
     *  and contractAt. */
    private float strut(int i, float t) {
        // Spacing between strut starts. Example: with meltEnd 16 and contractAt 28, per is 12 / 17
        // = 0.71 ticks, so the last strut starts about 11.3 ticks after the melt.
        float per = Math.max(0.35F, (float) (contractAt - meltEnd) / EDGE.length);
        // Each strut takes at least 1.5 ticks to grow, so struts overlap rather than popping in
        // one after another.
        float k = (t - meltEnd - i * per) / Math.max(1.5F, per * 0.9F);
        return clamp01(k);
    }

    /** Fill 0->1 of limb {@code i}, staggered in edge order between cageEnd
     *  and fillEnd. */
    private float meat(int i, float t) {
        float per = Math.max(1.0F, (float) (fillEnd - cageEnd) / EDGE.length);
        // Each limb takes at least two ticks and overlaps its neighbours by the 1.6 factor. With a
        // long fill the last limbs can still be growing after fillEnd.
        float k = (t - cageEnd - i * per) / Math.max(2.0F, per * 1.6F);
        return clamp01(k);
    }

    /** Burn-away 0->1 of strut {@code i} after fillEnd; later edges in the
     *  list burn first. */
    private float burn(int i, float t) {
        if (t <= fillEnd) return 0;
        // Burning targets two ticks before the end; the 0.4 stagger reverses edge order so the
        // horns and head go first and the legs last.
        float per = Math.max(0.5F, (float) ((endTick - 2) - fillEnd) / EDGE.length);
        return clamp01((t - fillEnd - (EDGE.length - 1 - i) * per * 0.4F) / Math.max(2.0F, per * 2.2F));
    }

    // ---------- the melted mass ----------

    /** The mound's presence 0->1: grows over the melt, holds through the cage,
     *  drains away during the fill. */
    private float mass(float t) {
        // meltEnd is at least 1, so this division is defined.
        if (t <= meltEnd) return clamp01(t / meltEnd);  // slumping to the floor
        if (t <= cageEnd) return 1.0F;
        // The floor of 1 guards against a zero-length fill.
        return 1.0F - clamp01((t - cageEnd) / Math.max(1, fillEnd - cageEnd));
    }

    /** Melt progress 0->1, held at 1 afterwards. */
    private float slump(float t) {
        return clamp01(t / meltEnd);
    }

    private double massTop(float t) {
        // the collapsed pile stays about half height — it's spread, not shrunk
        return height() * (0.92 - 0.42 * slump(t)) * Math.max(0.25F, mass(t));
    }

    /** Radius swells as it slumps, narrows toward the top, and falls with the mass. */
    private double massRadius(float t, double k) {
        double fat = 0.34 + 0.24 * slump(t);
        return span() * fat * (1.05 - 0.35 * k * k) * Math.max(0.25F, mass(t));
    }

    /** Point on the mass surface at ring {@code angle}, height fraction {@code k}. */
    private Vec3 onMass(float t, double angle, double k) {
        Vec3 f = feet();
        double r = massRadius(t, k);
        return new Vec3(f.x + Math.cos(angle) * r, f.y + massTop(t) * k,
            f.z + Math.sin(angle) * r);
    }

    /** Flesh -> the borrowed colour across 0-1. */
    private int hideAt(float k) {
        return FxGeometry.lerpColor(FLESH, hide, clamp01(k));
    }

    @Override
    protected void onTick() {
        updateFlow();
        // The flashes decay each tick no matter which phase is running, so a flash from one phase
        // can carry into the next.
        contractFlash *= 0.84F;
        faceFlash *= 0.88F;
        burnFlash *= 0.86F;
        // retried until a level is available
        if (!looked) findOther();
        // Sounds and shake fire once, on the first tick only.
        if (age == 1) open();

        if (age <= meltEnd) meltAct();
        else if (age <= cageEnd) cageAct();
        else if (age <= fillEnd) fillAct();
        else burnAct();
        // Drips older than DRIP_LIFE are dropped here; drawDrips also skips them in between ticks.
        drips.removeIf(d -> age - d.born() > DRIP_LIFE);
    }

    /** First tick: the start of the melt, with sounds and a light shake. */
    private void open() {
        Vec3 c = center();
        channelSelf(fillEnd);
        gatherSelf(0.8F);
        sound(c, SoundEvents.SLIME_SQUISH, 0.75F, 0.6F);
        sound(c, SoundEvents.HONEY_BLOCK_SLIDE, 0.5F, 0.7F);
        sound(c, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55F, 0.85F);
        traumaNear(0.07F, 16);
    }

    /** The melt: drips, wet sounds and puffs off the mound, and a settle at the end. */
    private void meltAct() {
        gatherSelf(0.5F + 0.4F * slump(age));  // tension builds as the body softens
        // At most one drip every two ticks and no more than MAX_DRIPS alive at once.
        if (age % 2 == 0 && drips.size() < MAX_DRIPS) {
            drips.add(new Drip(rnd.nextDouble() * Math.PI * 2, 0.35 + rnd.nextDouble() * 0.55, age));
        }
        if (age % 4 == 0) {
            Vec3 at = onMass(age, rnd.nextDouble() * Math.PI * 2, 0.15 + rnd.nextDouble() * 0.2);
            sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28F, 0.7F + rnd.nextFloat() * 0.45F);
            puff(at.add(0, 0.05, 0), new Vec3(0, 0.012, 0).add(jitter(0.01)),
                16 + rnd.nextInt(8), 0.20F, 0.022F, FLESH_DEEP, 0.20F);
        }
        if (age % 3 == 0) {
            mote(onMass(age, rnd.nextDouble() * Math.PI * 2, rnd.nextDouble()),
                new Vec3(0, -0.03, 0).add(jitter(0.012)),
                10 + rnd.nextInt(5), 0.045F, FLESH_WET, FLESH, 0.004F, 0.94F);
        }
        // Only true on the last melt tick, so the settle sounds once.
        if (age == meltEnd) {
            sound(feet(), SoundEvents.SLIME_SQUISH, 0.55F, 0.5F);        // the settle — a wet sit
            sound(feet(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 1.3F);
        }
    }

    /** The cage: struts light up one by one with a rising note, then the cage
     *  snaps shut at contractAt and motes are drawn in toward the center. */
    private void cageAct() {
        int lit = 0;
        for (int i = 0; i < EDGE.length; i++) {
            if (strut(i, age) > 0.02F) lit++;
        }
        // Counts only rise, so each strut gets its sound and motes once. The note climbs with each
        // strut lit.
        if (lit > litEdges) {
            litEdges = lit;
            // Uses the most recently lit edge's second node, where its strut grows toward.
            int leg = EDGE[lit - 1][1];
            Vec3 at = node(leg, cage(age));
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 1.1F + lit * 0.045F);
            for (int k = 0; k < 3; k++) {
                mote(at.add(jitter(0.10)), jitter(0.03), 9, 0.04F, WIRE, WIRE_COOL, 0.0F, 0.93F);
            }
        }

        if (age == contractAt) { // the snap — glass slams shut
            contractFlash = 1f;
            cupSelf(1.0F);
            sound(center(), SoundEvents.GLASS_PLACE, 0.55F, 1.5F); // crystalline seal
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 0.9F);
            sound(center(), SoundEvents.EVOKER_PREPARE_ATTACK, 0.45F, 1.55F);
            traumaNear(0.11F, 18);
        }
        if (age > contractAt) {
            cupSelf(0.8F);
            if (age % 2 == 0) {            // motes drawn in from the struts toward the center
                int i = rnd.nextInt(EDGE.length);
                Vec3 at = node(EDGE[i][0], cage(age)).lerp(node(EDGE[i][1], cage(age)), rnd.nextDouble());
                // The direction is normalized, so a mote starting exactly at the center would give
                // a zero vector.
                mote(at, center().subtract(at).normalize().scale(0.05),
                    8, 0.04F, WIRE_COOL, WIRE, 0.0F, 0.94F);
            }
        }
    }

    /** The fill: limbs grow along the struts in the borrowed colour, and the
     *  face lights up once its edge has filled. */
    private void fillAct() {
        // First fill tick only.
        if (age == cageEnd + 1) {
            sound(center(), SoundEvents.SLIME_SQUISH, 0.6F, 0.85F);
            sound(center(), SoundEvents.BONE_MEAL_USE, 0.4F, 0.7F);
        }
        braceSelf(0.35F);
        // pops and motes where a limb is still filling
        if (age % 3 == 0) {
            int i = rnd.nextInt(EDGE.length);
            float m = meat(i, age);
            // Only limbs mid-fill give off pops; a random pick of a finished or unstarted limb is
            // skipped.
            if (m > 0.05F && m < 0.95F) {
                Vec3 at = node(EDGE[i][0], 1.0F).lerp(node(EDGE[i][1], 1.0F), m);
                sound(at, SoundEvents.LAVA_POP, 0.18F, 1.2F + rnd.nextFloat() * 0.5F);
                mote(at.add(jitter(0.08)), jitter(0.025).add(0, 0.02, 0),
                    11, 0.042F, hideAt(m), FLESH_WET, -0.002F, 0.95F);
            }
        }
        // pitch climbs with fill progress
        if (age % 6 == 0) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22F, 0.95F + 0.4F * ((float) age / fillEnd));
        }
        faceAct();
    }

    /** The face lights up once its edge has filled; checked through the fill and the burn. */
    private void faceAct() {
        // meat is clamped, so >= 1 means the face edge has fully filled; faceLit keeps this from
        // repeating.
        if (!faceLit && meat(FACE_EDGE, age) >= 1.0F) { // the face lands, once
            faceLit = true;
            faceFlash = 1f;
            swaySelf(1, 8);
            Vec3 at = node(14, 1.0F);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.25F);
            sound(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.5F, 1.4F);
            sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45F, 1.55F);
            traumaNear(0.13F, 20);
            for (int k = 0; k < 14; k++) { // burst off the muzzle along the facing
                mote(at.add(jitter(0.16)), flow.scale(0.05 + rnd.nextDouble() * 0.06)
                        .add(jitter(0.04)),
                    14 + rnd.nextInt(8), 0.048F, hide, WIRE, -0.002F, 0.95F);
            }
        }
    }

    /** The burn: the cage struts burn away with rising sparks and crackles. */
    private void burnAct() {
        faceAct();
        // First burn tick only.
        if (age == fillEnd + 1) {
            burnFlash = 1f;
            swaySelf(2, 9);
            sound(center(), SoundEvents.FIRE_EXTINGUISH, 0.45F, 1.5F);
            sound(center(), SoundEvents.STONE_BREAK, 0.5F, 0.7F);
            sound(center(), SoundEvents.SLIME_SQUISH, 0.45F, 1.6F);
            traumaNear(0.14F, 20);
        }
        // sparks off struts that are mid-burn
        if (age % 2 == 0) {
            int i = rnd.nextInt(EDGE.length);
            float b = burn(i, age);
            if (b > 0.05F && b < 0.95F) {
                Vec3 a = node(EDGE[i][0], 1.0F), z = node(EDGE[i][1], 1.0F);
                // sparks near the middle, spreading out less as the burn advances
                Vec3 at = a.lerp(z, 0.5 + (rnd.nextDouble() - 0.5) * (1 - b));
                mote(at, jitter(0.05).add(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                    13 + rnd.nextInt(7), 0.045F, WIRE, WIRE_COOL, -0.003F, 0.95F);
            }
        }
        if (age % 5 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F, 1.7F + rnd.nextFloat() * 0.25F); // ember crackle
        }
    }

    // ---------- the two render passes ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawFrame(buffer, cam, camLeft, camUp, t);
        drawFace(buffer, cam, camLeft, camUp, t);
        // Drawn only while the flash is above 0.03 after decay; the floor ring widens as the flash
        // fades.
        if (contractFlash > 0.03F) { // the implode: a floor ring + a camera-facing ring
            Vec3 f = feet();
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                (float) (span() * (0.5 + 1.5 * contractFlash)), (float) (span() * 0.14),
                WIRE_COOL, 0.45F * contractFlash * fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, center(),
                (float) (span() * (0.6 + 1.4 * contractFlash)), (float) (span() * 0.06),
                WIRE, 0.55F * contractFlash * fade, 24);
        }
        if (burnFlash > 0.03F) {
            Vec3 f = feet();
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                (float) (span() * (0.7 + 2.0 * (1 - burnFlash))), (float) (span() * 0.20),
                hide, 0.50F * burnFlash * fade, 28);
        }
    }

    /** Cage struts: grow in from their first node, then burn away toward the middle. */
    private void drawFrame(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float cage = cage(t);
        float wire = (float) (span() * 0.022);
        for (int i = 0; i < EDGE.length; i++) {
            float grow = strut(i, t);
            if (grow <= 0.02F) continue;
            float gone = burn(i, t);
            // Struts nearly burned away are skipped outright instead of being drawn invisible.
            if (gone >= 0.98F) continue;

            Vec3 a = node(EDGE[i][0], cage), z = node(EDGE[i][1], cage);
            // The start moves up to the midpoint while the end is pulled toward 0.5, so a fully
            // burned strut shrinks to its middle.
            Vec3 from = a.lerp(z, gone * 0.5);          // burned edges erode in from both ends
            // Example: grow 1 and gone 0.5 gives 1 - 0.5 * 0.5 = 0.75, matching from at 0.25.
            Vec3 to = a.lerp(z, grow - (grow - 0.5) * gone);
            float alpha = (1.0F - gone) * fade;
            FxGeometry.cylinder(buffer, cam, from, to, wire, wire, WIRE_SIDES,
                WIRE_COOL, WIRE, 0.75F * alpha, 0.85F * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, wire * 2.4F,
                WIRE_COOL, 0.22F * alpha);
            if (grow >= 0.98F && gone < 0.2F) { // finished struts get a shard at their end node
                Vec3 j = z;
                FxGeometry.shard(buffer, cam, j.subtract(UP.scale(wire * 2.2)),
                    j.add(UP.scale(wire * 2.6)), wire * 1.8F,
                    WIRE, WIRE_COOL, 0.7F * alpha);
            }
        }
    }

    private Vec3 brow() {
        return node(14, 1.0F).subtract(flow.scale(span() * 0.10)).add(0, span() * 0.10, 0);
    }

    private Vec3 eyeSide() {
        return across().scale(span() * 0.10);
    }

    /** While the face flash lasts: a spinning starburst on each eye and a
     *  widening ring at the muzzle. */
    private void drawFace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (faceFlash <= 0.03F) return;
        float open = meat(FACE_EDGE, t);
        // Eyes fade in between 0.35 and 0.85 of the face edge fill.
        if (open <= 0.35F) return; // no eyes until the face edge is mostly there
        float a = Math.min(1.0F, (open - 0.35F) / 0.5F) * fade;
        Vec3 side = eyeSide();
        Vec3 brow = brow();
        for (int s = -1; s <= 1; s += 2) {
            Vec3 eye = brow.add(side.scale(s));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z,
                (float) (span() * (0.044 + 0.056 * faceFlash)), (float) (span() * 0.010),
                4, WIRE, hide, (0.6F + 0.4F * faceFlash) * a, t * 0.18F);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, node(14, 1.0F),
            (float) (span() * (0.25 + 0.90 * (1 - faceFlash))), (float) (span() * 0.05),
            hide, 0.55F * faceFlash * fade, 20);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawMass(fog, cam, t);
        drawDrips(fog, cam, t);
        drawLimbs(fog, cam, t);
    }

    /** The melted mound at the feet: stacked wobbling sections with a rounded
     *  cap and a base disc, shifting toward the borrowed colour as it drains. */
    private void drawMass(VertexConsumer fog, Vec3 cam, float t) {
        float m = mass(t);
        // Under 0.03 the mound is not drawn at all.
        if (m <= 0.03F) return;
        float alpha = 0.92F * m * fade;
        Vec3 f = feet().add(0, 0.02, 0);
        double top = massTop(t);
        // The colour shifts toward the borrowed one as the mound drains, reaching it fully when
        // the mass is gone.
        int deep = FxGeometry.lerpColor(FLESH_DEEP, hide, 1 - m);
        int skin = FxGeometry.lerpColor(FLESH, hide, 1 - m);

        // stacked sections, each shifted sideways by a slow wobble
        int sections = 4;
        for (int i = 0; i < sections; i++) {
            double k0 = (double) i / sections;
            double k1 = (double) (i + 1) / sections;
            // Each section gets its own phase (+ i) and opposite offsets at its ends, so the stack
            // wobbles rather than sliding as one.
            double wob = Math.sin(t * 0.14 + i) * span() * 0.02 * m;
            Vec3 a = f.add(across().scale(wob)).add(0, top * k0, 0);
            Vec3 b = f.add(across().scale(-wob)).add(0, top * k1, 0);
            FxGeometry.cylinder(fog, cam, a, b,
                (float) massRadius(t, k0), (float) massRadius(t, k1), MASS_SIDES,
                i == 0 ? deep : skin, skin, alpha, alpha);
        }
        // rounded crown cap + base disc
        FxGeometry.sphereBand(fog, cam, f.add(0, top, 0), UP, (float) massRadius(t, 1), 0, HALF_PI,
            3, MASS_SIDES, skin, skin, alpha, alpha);
        FxGeometry.disc(fog, cam, f.add(0, 0.01, 0), UP, (float) massRadius(t, 0), MASS_SIDES, deep, deep, alpha, alpha);
    }

    /** Drips sliding a short way down the mound, each ending in a bead. */
    private void drawDrips(VertexConsumer fog, Vec3 cam, float t) {
        for (Drip d : drips) {
            float k = clamp01((t - d.born()) / (float) DRIP_LIFE);
            if (k >= 1.0F) continue;
            // The floor of 0.02 keeps drips from sliding under the mound's base.
            double high = d.from(), low = Math.max(0.02, high - DRIP_FALL * k);
            Vec3 a = onMass(t, d.angle(), high), b = onMass(t, d.angle(), low);
            float thick = (float) (span() * 0.055 * (1 - k * 0.5));
            float alpha = 0.90F * (1 - k * k) * fade;
            FxGeometry.cylinder(fog, cam, a, b, thick * 0.6F, thick, 5,
                FLESH, FLESH_DEEP, alpha, alpha);
            // bead at the end
            FxGeometry.sphereBand(fog, cam, b, UP, thick, -HALF_PI, HALF_PI, 2, 6,
                FLESH_DEEP, FLESH, alpha, alpha);
        }
    }

    /** The filled-in creature: tapered limbs growing along each edge, the head,
     *  the muzzle, and eyes with a brow ridge once the face edge is far enough in. */
    private void drawLimbs(VertexConsumer fog, Vec3 cam, float t) {
        double s = span();
        for (int i = 0; i < EDGE.length; i++) {
            float m = meat(i, t);
            if (m <= 0.02F) continue;
            int n0 = EDGE[i][0], n1 = EDGE[i][1];
            Vec3 a = node(n0, 1.0F), b = node(n1, 1.0F);
            Vec3 to = a.lerp(b, m); // the limb advances from its first node
            float r0 = (float) (NODE_R[n0] * s);
            // The far radius eases from the first node's radius to the second's as the limb grows,
            // so a growing tip matches a finished joint.
            float r1 = (float) (NODE_R[n0] * s + (NODE_R[n1] - NODE_R[n0]) * s * m);
            float alpha = 0.94F * fade;
            FxGeometry.cylinder(fog, cam, a, to, r0, r1, LIMB_SIDES,
                hideAt(m * 0.8F), hideAt(m), alpha, alpha);
            // rounded knob at the growing tip
            FxGeometry.sphereBand(fog, cam, to, UP, r1, -HALF_PI, HALF_PI, 2, LIMB_SIDES,
                hideAt(m), hideAt(m), alpha, alpha);
        }
        // the head: a sphere between neck and crown, growing with its edge
        float m = meat(13, t);
        if (m > 0.03F) {
            Vec3 crown = node(13, 1.0F), neck = node(12, 1.0F);
            Vec3 at = neck.lerp(crown, 0.55);
            FxGeometry.sphereBand(fog, cam, at, UP, (float) (NODE_R[13] * s * m), -HALF_PI, HALF_PI,
                SKULL_RINGS, SKULL_SIDES, hideAt(m), hideAt(m * 0.7F), 0.94F * fade, 0.94F * fade);
        }
        // the muzzle extending forward from the neck
        float jaw = meat(FACE_EDGE, t);
        if (jaw > 0.03F) {
            Vec3 neck = node(12, 1.0F), muzzle = node(14, 1.0F);
            FxGeometry.cylinder(fog, cam, neck.lerp(muzzle, 0.15),
                neck.lerp(muzzle, 0.15 + 0.85 * jaw),
                (float) (NODE_R[12] * s * 0.8), (float) (NODE_R[14] * s),
                LIMB_SIDES, hideAt(jaw), hideAt(jaw), 0.94F * fade, 0.94F * fade);
        }
        // eyes with forward-facing pupils, plus a brow ridge
        if (jaw > 0.45F) {
            float e = clamp01((jaw - 0.45F) / 0.45F);
            Vec3 side = eyeSide(), brow = brow();
            float ball = (float) (span() * 0.07 * e);
            float pupil = (float) (span() * 0.03 * e);
            float ridge = (float) (span() * 0.025 * e);
            float alpha = 0.94F * fade;
            for (int k = -1; k <= 1; k += 2) {
                Vec3 eye = brow.add(side.scale(k));
                FxGeometry.sphereBand(fog, cam, eye, UP, ball, -HALF_PI, HALF_PI, 3, 10,
                    hide, hide, alpha, alpha);
                FxGeometry.sphereBand(fog, cam, eye.add(flow.scale(ball * 0.72)), UP, pupil,
                    -HALF_PI, HALF_PI, 2, 8, FLESH_DEEP, FLESH_DEEP, alpha, alpha);
            }
            FxGeometry.cylinder(fog, cam, brow.subtract(side).add(0, ball * 0.95, 0),
                brow.add(side).add(0, ball * 0.95, 0), ridge, ridge, 7,
                hideAt(0.6F), hideAt(0.6F), alpha, alpha);
        }
    }
}
