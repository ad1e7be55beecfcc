package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electro Shot. Two prongs stand at the caster's chest with an arc between their tips and a charge core
 * just in front of them. Charge beads spiral in from around the caster and collapse into the core, each
 * leaving a flash. After charging, a straight bolt travels from the core through the impact point, with a
 * flaring muzzle cone. On impact the target convulses and branching ground paths spread out from the
 * strike point. A cooling phase sparks the prong tips and puffs the path ends while everything fades.
 */
final class ElectroShotFx extends AbstractMoveFx {

    // ARGB colours
    private static final int WHITE = 0xFFFFFFFF, SPARK = 0xFFFFF4A6, STEAM = 0xFFC6E4F2, WATER = 0xFF6FA8CE;
    private static final int VIOLET = 0xFF9B7BFF, VIOLET_DEEP = 0xFF4A2FA0, ROOT_LIGHT = 0xFFD8F0FF;
    private static final int GRIT = 0xFF574E44;

    private static final int NOMINAL = 58;            // nominal length in ticks that the beats are scaled from
    private static final int CHARGE_END = 22;
    private static final int SHOT_AT = 22, SHOT_TRAVEL = 4, SHOT_OFF = 34, HIT_AT = 34;
    private static final int ROOT_GROW = 8, COOL_AT = 44, MOVE_END = 58;
    private static final int BEADS = 14, BEAD_TICKS = 11;
    private static final double BEAD_TURNS = 1.35;
    private static final int BEAD_SIDES = 7, BEAD_RINGS = 3;
    private static final int MAX_FLASHES = 10, FLASH_LIFE = 6;
    private static final int SHAFT_SIDES = 6, SHAFT_THREADS = 3;
    private static final int CONE_SIDES = 12;

    private static final int ROOT_PRIMARIES = 7, ROOT_STEPS = 6, MAX_ROOTS = 22, ROOT_SPURS = 4;

    private static final int PRONG_TICKS = 4;        // cooling spark cadence
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Bead { double a0, r0, y0; int born; boolean flashed; }
    private static final class Flash { Vec3 at; int born; float size; }
    private static final class Root { Vec3[] pts; int born; float width; boolean branch; }

    private final List<Bead> beads = new ArrayList<>();
    private final List<Flash> flashes = new ArrayList<>();
    private final List<Root> roots = new ArrayList<>();

    private final double groundY;                    // ground level under the target
    private final double casterH;                    // vertical unit scaled from the caster's height above ground

    // phase ticks, scaled to the actual duration
    private final int chargeEnd;
    private final int shotAt;
    private final int shotOff;
    private final int hitAt;
    private final int coolAt;
    private final int endTick;

    private Vec3 aimFlat = new Vec3(1, 0, 0);        // horizontal unit, source -> target centre
    private Vec3 lateral = new Vec3(0, 0, 1);        // perpendicular to aimFlat
    private Vec3 muzzleAt;                      // where the shot leaves from
    private Vec3 earthAt;                       // ground point under the target
    private long strikeSeed;
    private float charge;
    private float cone;
    private float burst;
    private boolean fired;
    private boolean earthed;

    ElectroShotFx(Vec3 playerC, Entity targetEntity, Vec3 targetPos, float scale, int ticks) {
        super(playerC, targetEntity, targetPos, scale, ticks);
        this.groundY = targetBox.minY;
        // Caster height above the target's ground times 1.25, held to 1.2..4.0, so a caster on a
        // ledge or in a pit still gets prongs of sane size.
        this.casterH = Math.max(1.2, Math.min(4.0, Math.abs(playerC.y - groundY) * 1.25));
        this.chargeEnd = Math.max(8, beat(CHARGE_END));
        this.shotAt = Math.max(chargeEnd, beat(SHOT_AT));
        // Floors keep the beats in order when scaling squeezes them: the bolt has SHOT_TRAVEL
        // ticks to land and two more before the shaft begins fading.
        this.shotOff = Math.max(shotAt + SHOT_TRAVEL + 2, beat(SHOT_OFF));
        // The hit never comes before the bolt head finishes its travel, whatever the nominal ratio
        // gives.
        this.hitAt = Math.max(shotAt + SHOT_TRAVEL, beat(HIT_AT));
        this.coolAt = Math.max(hitAt + 6, beat(COOL_AT));
        // Capped at duration, so on a very short move endTick can fall below coolAt + 8 and the
        // cooling fade then leans on its own floors.
        this.endTick = Math.min(duration, Math.max(coolAt + 8, beat(MOVE_END)));

        this.strikeSeed = rnd.nextLong();
        reaim();
        this.muzzleAt = capacitor();
        this.earthAt = new Vec3(targetCenter.x, groundY, targetCenter.z);
        buildBeads();
    }

    /** Nominal beat scaled to the actual duration, clamped to at least one tick. */
    private int beat(int nominal) {
        // Float division before rounding; with duration 29, beat(22) = round(11.0) = 11, and an
        // integer divide would truncate every beat.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float smoothstep(float t) { return t * t * (3 - 2 * t); }

    /* ---- live orientation: re-aims as the target drifts ---- */

    private void reaim() {
        Vec3 d = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // When caster and target stand on the same column the direction is undefined, so it falls
        // back to +X rather than normalising a zero vector.
        this.aimFlat = (d.lengthSqr() > 1e-6) ? d.normalize() : new Vec3(1, 0, 0);
        // A 90-degree turn about Y of the flat aim; it stays a horizontal unit because aimFlat is
        // one.
        this.lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    private Vec3 casterFeet() { return new Vec3(source.x, groundY, source.z); }

    /** Base of a prong: at chest height, offset sideways. side = +1 / -1 picks the prong. */
    private Vec3 prongBase(int side) {
        Vec3 feet = casterFeet();
        return feet.add(0, casterH * 0.84, 0).add(lateral.scale(side * casterH * 0.17));
    }

    /** Tip of a prong: stands up off the base, angled outward and forward. */
    private Vec3 prongTip(int side) {
        Vec3 base = prongBase(side);
        return base.add(0, casterH * 0.32, 0)
                .add(lateral.scale(side * casterH * 0.11))
                .add(aimFlat.scale(casterH * 0.07));
    }

    /** Where the charge gathers: just in front of the two prong tips. */
    private Vec3 capacitor() {
        Vec3 mid = prongTip(1).add(prongTip(-1)).scale(0.5);
        return mid.add(aimFlat.scale(casterH * 0.10));
    }

    /* ---- charge beads: spiral in from around the caster toward the capacitor ---- */

    private void buildBeads() {
        for (int i = 0; i < BEADS; i++) {
            Bead b = new Bead();
            b.a0 = rnd.nextDouble() * Math.PI * 2;
            b.r0 = casterH * (1.8 + rnd.nextDouble() * 1.5);
            b.y0 = casterH * (-0.35 + rnd.nextDouble() * 1.1);
            // Spreads births over chargeEnd - BEAD_TICKS so the last bead lands by chargeEnd; with
            // chargeEnd 22 bead 13 is born at 1 + round(13*11/14) = 11 and arrives at 22. If
            // chargeEnd is under BEAD_TICKS the offset goes negative and the floor of 1 takes
            // over.
            b.born = Math.max(1, 1 + Math.round(i * (chargeEnd - BEAD_TICKS) / (float) BEADS));
            beads.add(b);
        }
    }

    private Vec3 beadAt(Bead b, float t) {
        // k is clamped, so before birth a bead sits at its start orbit and after arrival it stays
        // on the capacitor.
        float k = clamp01((t - b.born) / (float) BEAD_TICKS);
        double sp = smoothstep(k);
        // The angle runs linearly while the radius and height ease in, so the bead spins fastest
        // as it closes.
        double a = b.a0 + k * BEAD_TURNS * Math.PI * 2;
        double r = b.r0 * (1 - sp);
        Vec3 cap = capacitor();
        double y = b.y0 * (1 - sp);
        // Built on the live capacitor each call, so beads follow the prongs as the aim turns.
        return cap.add(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    private float charged(float t) {
        int in = 0;
        // Counts beads that have fully arrived; charge steps up by 1/14 per bead rather than
        // rising smoothly.
        for (Bead b : beads) if (t - b.born >= BEAD_TICKS) in++;
        return in / (float) BEADS;
    }

    /* ---- shot: a straight bolt from the muzzle through the impact point ---- */

    private Vec3 shotHead(float t) {
        if (t <= shotAt) return muzzleAt;
        float k = smoothstep(clamp01((t - shotAt) / (float) SHOT_TRAVEL));
        // The bolt overshoots the impact point by 45% of the target box size, at least half a
        // block, so it reads as passing through.
        Vec3 end = impactPoint.add(dir.scale(Math.max(0.5, targetBox.getSize() * 0.45)));
        return muzzleAt.lerp(end, k);
    }

    private float shaft(float t) {
        if (t < shotAt) return 0;
        // Fades in over 1.5 ticks rather than popping on at full girth.
        float a = clamp01((t - shotAt) / 1.5f);
        // Fades out over SHOT_TRAVEL ticks from shotOff.
        float b = t >= shotOff ? Math.max(0, 1 - (t - shotOff) / (float) (SHOT_TRAVEL)) : 1f;
        return a * b;
    }

    private float shaftGirth() { return (float) (casterH * 0.17 * scale); }

    @Override
    protected void onMissed() {
        // Until the ground strike happens the ground point keeps tracking the target; once earthed
        // it is frozen where the roots were built.
        if (!earthed) earthAt = new Vec3(targetCenter.x, groundY, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // Re-aim every tick so the prongs and core follow the target.
        this.strikeSeed = rnd.nextLong();
        reaim();
        // The muzzle follows the prongs only until firing; after that the bolt keeps its launch
        // point.
        if (age < shotAt) this.muzzleAt = capacitor();
        this.charge = charged(age);

        // ---- charge phase (beads collapse into the core, flashes, puffs) ----
        if (age == 1) {
            channelSelf(chargeEnd + 3.0f);
            sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 0.9f);
        }
        // The whole charge phase returns early, so nothing below runs until chargeEnd has passed.
        if (age <= chargeEnd) { chargeAct(); return; }

        // ---- first tick after charging: fire ----
        if (!fired) {
            fired = true; cone = 1.0f;
            // Re-reads the capacitor so the launch point matches this tick's aim.
            this.muzzleAt = capacitor();
            thrustSelf(0.0f);
            sound(muzzleAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.55f);
            sound(muzzleAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.8f);
            sound(muzzleAt, SoundEvents.BEACON_DEACTIVATE, 0.7f, 0.55f);
            traumaNear(0.32f, 28.0);
            for (int i = 0; i < 14; i++) {
                Vec3 e = aroundAim(rnd.nextDouble() * Math.PI * 2);
                puff(muzzleAt.add(e.scale(casterH * 0.22)),
                        e.scale(0.10 + rnd.nextDouble() * 0.08).add(dir.scale(0.05)),
                        20 + rnd.nextInt(10), (float) (casterH * 0.16), 0.04f, STEAM, 0.30f);
            }
        }

        if (age < shotOff) shotAct();
        // earthed makes the strike run once, on the first tick at or after hitAt.
        if (age >= hitAt && !earthed) earthAct();

        // ---- cooling: spark the prongs, puff the root tips ----
        if (age >= coolAt) coolAct();

        // Per-tick decay drives the muzzle cone and ground burst fades; cone drops under the 0.03
        // draw cut-off after about 14 ticks.
        cone *= 0.78f; burst *= 0.88f;
    }

    private void chargeAct() {
        float t = clamp01(age / (float) chargeEnd);
        float sm = smoothstep(t);
        float g = 0.45f + sm * 0.55f;

        gatherSelf(g);

        // beads collapsing into the charge core; flash on arrival
        for (Bead b : beads) {
            // flashed keeps each arrival to one flash, puff set and sound, even after the bead
            // sits at the core.
            if (!b.flashed && age - b.born >= BEAD_TICKS) {
                b.flashed = true;
                // Flashes past the cap are dropped, but the bead still counts as arrived and still
                // puffs.
                if (flashes.size() < MAX_FLASHES) {
                    Flash fl = new Flash();
                    fl.at = beadAt(b, age); fl.born = age;
                    fl.size = (float) (casterH * (0.14 + rnd.nextDouble() * 0.06) * scale);
                    flashes.add(fl);
                }
                Vec3 cap = capacitor();
                for (int i = 0; i < 4; i++)
                    puff(cap.add(jitter(casterH * 0.10)),
                            jitter(0.035).add(0, 0.045, 0), 18 + rnd.nextInt(10),
                            (float) (casterH * 0.11), 0.03f, STEAM, 0.26f);
                sound(cap, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 1.3f + rnd.nextFloat() * 0.5f);
            }
        }
        // Expired flashes are only pruned here, during charging; drawBeads skips them by age
        // afterwards.
        flashes.removeIf(fl -> age - fl.born > FLASH_LIFE);

        // ground dust drifting in toward the caster
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = casterFeet().add(out.scale(casterH * (1.4 + rnd.nextDouble() * 1.2))).add(0, 0.06, 0);
            puff(p, out.scale(-0.05 - rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                    18 + rnd.nextInt(10), (float) (casterH * 0.12), 0.02f, GRIT, 0.18f);
        }

        // crackling spark flies from a prong tip
        if (rnd.nextFloat() < 0.25f + sm * 0.45f) {
            int side = rnd.nextBoolean() ? 1 : -1;
            Vec3 tip = prongTip(side).add(jitter(casterH * 0.05));
            mote(tip, jitter(0.05).add(0, 0.03, 0), 6, (float) (casterH * 0.035),
                    SPARK, VIOLET, 0f, 0.93f);
        }

        if (age % 5 == 0) sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 0.7f + sm * 1.2f);
        if (age % 9 == 0) sound(source, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.26f, 0.8f + rnd.nextFloat() * 0.6f);

        traumaNear(0.05f * sm, 22.0);
    }

    private void shotAct() {
        braceSelf(0.80f);
        Vec3 head = shotHead(age);
        // bright energy travelling the straight bolt
        for (int i = 0; i < 3; i++) {
            Vec3 e = aroundAim(rnd.nextDouble() * Math.PI * 2);
            double along = rnd.nextDouble();
            Vec3 at = muzzleAt.add(head.subtract(muzzleAt).scale(along));
            mote(at.add(e.scale(shaftGirth() * 1.2)), e.scale(0.08 + rnd.nextDouble() * 0.08).add(dir.scale(0.2)),
                    8 + rnd.nextInt(5), (float) (casterH * 0.04), rnd.nextInt(3) == 0 ? WHITE : SPARK,
                    VIOLET, 0f, 0.95f);
        }
        if (age % 2 == 0) sound(head, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.9f);
    }

    private void earthAct() {
        earthed = true; burst = 1.0f;
        this.earthAt = new Vec3(targetCenter.x, groundY, targetCenter.z);
        strikeTarget(1.6f, AbstractMoveFx.React.CONVULSE);
        traumaNear(0.70f, 34.0);

        // detonation at the impact point
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.7f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(impactPoint, SoundEvents.COPPER_BREAK, 0.9f, 0.6f);
        buildRoots();
        for (int i = 0; i < 24; i++) {
            // The jitter tilts the burst directions off the aim ring before normalising.
            Vec3 e = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(impactPoint, e.scale(0.22 + rnd.nextDouble() * 0.30).add(0, 0.10, 0),
                    14 + rnd.nextInt(10), (float) (casterH * 0.05), rnd.nextBoolean() ? WHITE : SPARK, VIOLET, 0.02f, 0.94f);
        }
        for (int i = 0; i < 8; i++)
            puff(earthAt.add(jitter(0.6)).add(0, 0.08, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    24 + rnd.nextInt(12), 0.34f, 0.045f, GRIT, 0.24f);
    }

    /* ---- root-work: branching ground paths spreading out from the strike point ---- */

    private void buildRoots() {
        // Roots reach at least three blocks, longer for big targets.
        double reach = Math.max(3.0, targetBox.getSize() * 2.8);
        // MAX_ROOTS caps primaries, children and grandchildren together; 7 primaries with at most
        // 2 offspring each is 21, so the cap does not bind at these constants.
        for (int i = 0; i < ROOT_PRIMARIES && roots.size() < MAX_ROOTS; i++) {
            double base = (Math.PI * 2 / ROOT_PRIMARIES) * i + rnd.nextDouble() * 0.5;
            Root r = walk(earthAt, base, reach, hitAt, (float) (casterH * 0.085 * scale), false);
            roots.add(r);
            if (rnd.nextFloat() > 0.33f && roots.size() < MAX_ROOTS) {
                // Index 2 or 3 on the parent, inside its ROOT_STEPS + 1 points.
                int at = 2 + rnd.nextInt(2);
                double b1 = base + (rnd.nextBoolean() ? 0.8 : -0.8);
                // Children are born later than the parent so they grow out after it.
                Root c1 = walk(r.pts[at], b1, reach * 0.6, hitAt + 2, (float) (casterH * 0.055 * scale), false);
                roots.add(c1);
                if (rnd.nextFloat() > 0.5f && roots.size() < MAX_ROOTS) {
                    double b2 = base + (rnd.nextBoolean() ? 1.5 : -1.5);
                    // Grandchildren are flagged branch, so they never sprout shards once settled.
                    roots.add(walk(c1.pts[2], b2, reach * 0.35, hitAt + 4, (float) (casterH * 0.035 * scale), true));
                }
            }
        }
    }

    /** One root: a random walk of ROOT_STEPS steps along the ground, starting from the given heading. */
    private Root walk(Vec3 from, double heading, double reach, int bornAt, float width, boolean branch) {
        Root r = new Root(); r.pts = new Vec3[ROOT_STEPS + 1]; r.born = bornAt; r.width = width; r.branch = branch;
        // Points are pinned just above groundY; a root drawn over a slope or drop stays flat at
        // the target's foot level.
        Vec3 p = new Vec3(from.x, groundY + 0.05, from.z);
        r.pts[0] = p;
        double step = reach / ROOT_STEPS;
        double heading2 = heading;
        for (int s = 1; s <= ROOT_STEPS; s++) {
            // Each step turns by up to ±0.45 radians, so the path wanders but keeps its general
            // heading.
            heading2 += (rnd.nextDouble() - 0.5) * 0.9;
            p = p.add(Math.cos(heading2) * step, 0, Math.sin(heading2) * step);
            r.pts[s] = new Vec3(p.x, groundY + 0.05, p.z);
        }
        return r;
    }

    /** Cooling: the prong tips spark in turn, fading toward endTick, and root tips puff. */
    private void coolAct() {
        if ((age - coolAt) % PRONG_TICKS == 0) {
            // Alternates prongs every PRONG_TICKS ticks, starting with side +1.
            int side = (((age - coolAt) / PRONG_TICKS) % 2 == 0) ? 1 : -1;
            // The divisor floor of 2 avoids dividing by zero when endTick does not exceed coolAt.
            float cool = 1.0f - clamp01((float) (age - coolAt) / Math.max(2, endTick - coolAt));
            Vec3 tip = prongTip(side);
            mote(tip, jitter(0.04).add(0, 0.05, 0), 9, (float) (casterH * 0.04),
                    SPARK, VIOLET, -0.002f, 0.94f);
            sound(tip, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f * (0.4f + cool), 2.0f);
            // The copper clink sounds only on the +1 prong's turn, at half the spark rate.
            if (side > 0) sound(source, SoundEvents.COPPER_HIT, 0.26f * (0.4f + cool), 1.25f);
        }
        if (age % 3 == 0) {
            Root r = roots.isEmpty() ? null : roots.get(rnd.nextInt(roots.size()));
            if (r != null) {
                Vec3 tip = r.pts[r.pts.length - 1];
                puff(tip.add(0, 0.05, 0), new Vec3(0, 0.03, 0), 20 + rnd.nextInt(8),
                        0.20f, 0.02f, GRIT, 0.14f);
            }
        }
    }

    /* ----------------------------------- EMISSIVE CORE RENDER ---------------------------------- */

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawProngs(vc, cam, camLeft, camUp, t);
        drawBeads(vc, cam, camLeft, camUp, t);
        drawShot(vc, cam, camLeft, camUp, t);
        drawRoots(vc, cam, camLeft, camUp, t);
    }

    /** Twin prongs + the charge core in front of them, with arcs across the gap between the tips. */
    private void drawProngs(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        boolean charging = t < shotAt;
        // While charging brightness follows charge from 0.25 up; after firing it decays over at
        // least four ticks but never below 0.12, so the prongs stay faintly lit to the end.
        float lit = charging ? (0.25f + charge * 0.75f) : Math.max(0.12f, 1f - (t - shotAt) / Math.max(4f, endTick - shotAt));
        if (lit <= 0.03f) return;
        float pr = (float) (casterH * 0.055 * scale);

        // prong legs (a dark shard + glowing tapered cylinder)
        for (int s = -1; s <= 1; s += 2) {
            Vec3 b = prongBase(s), tip = prongTip(s);
            FxGeometry.shard(vc, cam, b, tip, pr * 1.5f, VIOLET_DEEP, SPARK, 0.35f * lit * fade);
            FxGeometry.cylinder(vc, cam, b, tip, pr * 0.6f, pr * 0.12f, 6, VIOLET, WHITE, 0.45f * lit * fade, 0.85f * lit * fade);
        }
        // the arc holding BETWEEN the two prongs
        int arcs = 1 + Math.round(charge * 2f);
        for (int k = 0; k < arcs; k++) {
            // Distinct seed offsets keep the arcs from drawing on top of each other.
            FxGeometry.bolt(vc, cam, camLeft, camUp, prongTip(-1), prongTip(1), strikeSeed + k * 811L,
                    pr * 0.8f, SPARK, 0.55f * lit * fade, 6);
        }
        // the charge core: a violet glow that grows with charge
        Vec3 cap = capacitor();
        // Scaled by lit as well, so the core shrinks as the prongs fade.
        float cr = (float) (casterH * (0.04 + 0.13 * charge) * scale) * lit;
        FxGeometry.sphereBand(vc, cam, cap, UP, cr, -POLE, POLE, 3, 9, VIOLET, WHITE, 0.40f * lit * fade, 0.75f * lit * fade);
        FxGeometry.sphereBand(vc, cam, cap, aimFlat, cr * 1.45f, -POLE, POLE, 2, 9, VIOLET_DEEP, SPARK, 0.16f * lit * fade, 0.24f * lit * fade);
        FxGeometry.puff(vc, cam, camLeft, camUp, cap.x, cap.y, cap.z, cr * 2.4f, SPARK, VIOLET, 0.28f * lit * fade, 12);
    }

    /** Charge beads: compact cores that spiral inward and collapse, plus their arrival flashes. */
    private void drawBeads(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Two ticks of grace let the last bead finish drawing as it lands.
        if (t <= chargeEnd + 2) {
            for (Bead b : beads) {
                float k = (t - b.born) / (float) BEAD_TICKS;
                // Beads are drawn only mid-flight; before birth and after arrival they are hidden.
                if (k <= 0 || k >= 1) continue;
                Vec3 p = beadAt(b, t);
                float r = (float) (casterH * 0.055 * scale) * (0.6f + 0.4f * (1 - k));
                FxGeometry.sphereBand(vc, cam, p, UP, r, -POLE, POLE, BEAD_RINGS, BEAD_SIDES, WATER, STEAM, 0.55f * fade, 0.80f * fade);
                // short ribbon wake trailing back along the spiral
                Vec3[] pts = new Vec3[4];
                // Sample times are clamped to the bead's birth so the wake never trails back
                // before it started.
                for (int s = 0; s < 4; s++) pts[s] = beadAt(b, Math.max(b.born, t - s * 0.9f));
                FxGeometry.ribbon(vc, cam, camLeft, camUp, pts, r * 1.2f, r * 0.15f, STEAM, WATER, 0.30f * fade, 0f);
            }
        }
        for (Flash f : flashes) {
            float k = clamp01((t - f.born) / (float) FLASH_LIFE);
            if (k >= 1) continue;
            float a = (1 - k) * fade;
            MoveFxDraw.camRing(vc, cam, camLeft, camUp, f.at, f.size * (1 + 2.6f * k), f.size * 0.2f, WHITE, 0.55f * a, 16);
            FxGeometry.disc(vc, cam, f.at, aimFlat, f.size * (1 + 1.4f * k), 12, STEAM, WATER, 0.30f * a, 0f);
        }
    }

    /** The bright forked bolt that rides SHOT_TRAVEL ticks from the core to the impact point. */
    private void drawShot(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float sh = shaft(t);
        if (sh > 0.02f) {
            Vec3 a = muzzleAt, b = shotHead(t);
            float g = shaftGirth() * sh;
            // outer glow -> violet shell -> bright white core
            FxGeometry.cylinder(vc, cam, a, b, g * 1.35f, g * 1.05f, SHAFT_SIDES, VIOLET_DEEP, VIOLET, 0.14f * sh * fade, 0.20f * sh * fade);
            FxGeometry.cylinder(vc, cam, a, b, g * 0.7f, g * 0.55f, SHAFT_SIDES, VIOLET, SPARK, 0.32f * sh * fade, 0.42f * sh * fade);
            FxGeometry.cylinder(vc, cam, a, b, g * 0.24f, g * 0.20f, 5, SPARK, WHITE, 0.75f * sh * fade, 0.95f * sh * fade);
            // three interleaved forks along the bolt for an arcing read
            for (int f = 0; f < SHAFT_THREADS; f++)
                FxGeometry.bolt(vc, cam, camLeft, camUp, a, b, strikeSeed + f * 4099L, g * 0.42f, WHITE, 0.45f * sh * fade, 9);
            // flare at the bolt head
            FxGeometry.puff(vc, cam, camLeft, camUp, b.x, b.y, b.z, g * 2.8f, WHITE, SPARK, 0.40f * sh * fade, 12);
        }
        // muzzle cone flaring out along the firing direction, widening as it fades
        if (cone > 0.03f) {
            float len = (float) (casterH * 0.95 * scale);
            float wide = (float) (casterH * 0.52 * scale) * (0.6f + 0.7f * (1 - cone));
            Vec3 mouth = muzzleAt.add(dir.scale(len));
            FxGeometry.cylinder(vc, cam, muzzleAt, mouth, (float) (casterH * 0.05 * scale), wide, CONE_SIDES,
                    WHITE, STEAM, 0.30f * cone * fade, 0f);
            MoveFxDraw.camRing(vc, cam, camLeft, camUp, mouth, wide, wide * 0.10f, STEAM, 0.45f * cone * fade, 20);
            MoveFxDraw.camRing(vc, cam, camLeft, camUp, muzzleAt.add(dir.scale(len * 0.55)), wide * 0.6f, wide * 0.08f, WHITE, 0.35f * cone * fade, 18);
        }
    }

    /** Expanding ground ring + the root-work spreading outward from the strike point. */
    private void drawRoots(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst > 0.03f) {
            float k = 1 - burst;
            FxGeometry.ring(vc, cam, earthAt.x, groundY + 0.05, earthAt.z,
                    (float) (1.2 + 4.6 * k) * scale, 0.45f * scale, SPARK, 0.55f * burst * fade, 28);
            // a last forked spark down the strike
            FxGeometry.bolt(vc, cam, camLeft, camUp, impactPoint.add(dir.scale(Math.max(0.4, targetBox.getSize() * 0.4))), earthAt,
                    strikeSeed + 77L, (float) (casterH * 0.09 * scale), WHITE, 0.7f * burst * fade, 7);
            FxGeometry.puff(vc, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, 1.5f * scale * burst, WHITE, VIOLET, 0.55f * burst * fade, 14);
        }

        if (roots.isEmpty()) return;
        float lit = t < coolAt ? 1f : Math.max(0f, 1f - (t - coolAt) / Math.max(4f, endTick - coolAt));
        if (lit <= 0.02f) return;

        for (Root r : roots) {
            float grown = clamp01((t - r.born) / (float) ROOT_GROW);
            if (grown <= 0) continue;
            // At least one segment shows once growth begins; last reaches ROOT_STEPS at full
            // growth, and pts has ROOT_STEPS + 1 entries, so s + 1 and last stay in range.
            int last = Math.max(1, Math.round(grown * ROOT_STEPS));
            for (int s = 0; s < last; s++) {
                Vec3 a = r.pts[s], b = r.pts[s + 1];
                float along = s / (float) ROOT_STEPS;
                float a01 = lit * fade * (1 - along * 0.55f);
                // wide violet glow then a bright core line down its middle
                FxGeometry.segment(vc, cam, camLeft, camUp, a, b, r.width * 2.2f * (1 - along * 0.4f), VIOLET, 0.20f * a01);
                FxGeometry.segment(vc, cam, camLeft, camUp, a, b, r.width * 1.0f * (1 - along * 0.4f), ROOT_LIGHT, 0.6f * a01);
            }
            // glowing tip while still growing
            Vec3 tip = r.pts[last];
            if (grown < 1f) {
                FxGeometry.puff(vc, cam, camLeft, camUp, tip.x, tip.y + 0.06, tip.z, r.width * 3.0f, WHITE, ROOT_LIGHT, 0.5f * lit * fade, 10);
            } else if (!r.branch) {
                // settled root: a few shards rising near its far end
                for (int s = 0; s < ROOT_SPURS; s++) {
                    Vec3 base = r.pts[ROOT_STEPS - s];
                    Vec3 d = base.subtract(r.pts[Math.max(0, ROOT_STEPS - s - 1)]);
                    // A zero-length segment has no direction, so the shard leans along the aim
                    // instead.
                    d = (d.lengthSqr() < 1e-6) ? aimFlat : d.normalize();
                    double len = casterH * 0.35 * (1 - s * 0.16f);
                    FxGeometry.shard(vc, cam, base, base.add(d.scale(len * 0.45)).add(0, len, 0),
                            r.width * 0.9f, VIOLET_DEEP, ROOT_LIGHT, 0.45f * lit * fade);
                }
            }
        }
    }

    /** Steam cloud at the capacitor that thickens while charging and drifts forward briefly after the shot. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The steam is gone six ticks after firing; before that it follows charge, then fades
        // linearly over those six ticks.
        if (t > shotAt + 6) return;
        float k = t < shotAt ? charge : Math.max(0f, 1f - (t - shotAt) / 6f);
        if (k <= 0.04f) return;
        // lower part of a sphere at the capacitor that rolls forward along the shot direction after firing
        Vec3 core = capacitor();
        // Rolls forward 0.042 casterH per tick after firing, from 0.35 × 0.12.
        Vec3 roll = core.add(dir.scale(casterH * 0.35 * Math.max(0, t - shotAt) * 0.12));
        float r = (float) (casterH * 0.34 * scale) * (0.5f + k);
        // The band runs from the bottom pole to 0.35 radians above the equator, drawing the lower
        // part of the sphere only.
        FxGeometry.sphereBand(fog, cam, roll, UP, r, -POLE, 0.35f, 2, 9, STEAM, WATER, 0.16f * k * fade, 0.08f * k * fade);
    }
}
