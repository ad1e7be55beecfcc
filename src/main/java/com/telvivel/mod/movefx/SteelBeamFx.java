package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Steel beam move: plates peel off the caster's body and fly into a bar at the hands, the bar fires a
// square steel beam that punches through the target, then the hollowed caster recoils and sags with
// chain plates hanging off the body.
final class SteelBeamFx extends AbstractMoveFx {
    // forge palette
    private static final int WHITE_STEEL = 0xFFF6FAFF;
    private static final int CHROME = 0xFFC9D6E4;
    private static final int STEEL = 0xFF8C9BAA;
    private static final int GUNMETAL = 0xFF4B555F;
    private static final int HOLLOW = 0xFF0A0C0F;
    private static final int MOLTEN = 0xFFFF7A18;
    private static final int EMBER = 0xFFFFC24D;
    private static final int SMOKE = 0xFF2B2E33;

    // nominal 60-tick timeline; beat() scales each mark to the actual duration.
    private static final int NOMINAL_TICKS = 60;
    private static final int DRAW_END = 20;     // the bar is fully formed at the hands
    private static final int HIT_AT = 36;       // the beam punches the target
    private static final int BEAM_OFF = 42;     // the beam shuts off
    private static final int COST_AT = 46;      // the caster recoils, the cost sets in
    private static final int SAG_AT = 54;       // the caster sags

    private static final int PLATES = 18;       // plates that fly off the body into the bar
    private static final int PLATE_FLIGHT = 7;  // ticks a plate spends flying to the hands
    private static final int HANGERS = 8;       // plates left hanging off the caster after the cost
    private static final int CAGE_RIBS = 8;     // ribs of the hollowed body
    private static final double SEAT_RADIUS = 0.62;   // ring radius of the plate seats, fraction of caster height
    private static final double HANGER_RADIUS = 0.7;  // ring radius of the hangers, fraction of caster height
    private static final double PEEL_OUT = 0.18;      // how far a plate lifts off its seat, fraction of height
    private static final int PEEL_TICKS = 4;          // ticks a plate takes to lift off its seat
    private static final int BAR_SIDES = 4;     // faces of the square bar and beam
    private static final double HALF_FACET = Math.PI / 4; // 45 degree roll between square sections
    private static final int SHEEN_PERIOD = 9;  // period of the sheen sliding along the beam
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Plate {
        Vec3 from, swing, normal;
        Vec3 windA, windB;     // plane the plate tumbles in
        double phase;
        float len, wide, thick;
        int born;
    }

    private static final class Hanger {
        Vec3 at, out;
        double phase;
        float len, wide;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Hanger> hangers = new ArrayList<>();
    private final double groundY;
    private final double casterH;
    private final int drawEnd, flight, hitAt, beamOff, costAt, sagAt;
    private Vec3 muzzleAt, beamDir, woundAt, punchAt;
    private boolean fired, punched;
    private float flash, bar;

    SteelBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Caster height is taken as 1.25 times the source's height above the target box floor, and
        // never less than 1.2. Every size and offset in the effect scales from it.
        this.casterH = Math.max(1.2, Math.abs(source.y - groundY) * 1.25);
        // Each mark is floored against the one before it, so the order drawEnd < hitAt < beamOff <
        // costAt < sagAt holds even for short durations. With a 20-tick duration: drawEnd = max(6,
        // 7) = 7, hitAt = max(15, 12) = 15, beamOff = 19, costAt = 21 and sagAt = 25. The later
        // marks can then land past the duration.
        this.drawEnd = Math.max(6, beat(DRAW_END));
        this.flight = Math.max(3, beat(PLATE_FLIGHT));
        this.hitAt = Math.max(drawEnd + 8, beat(HIT_AT));
        this.beamOff = Math.max(hitAt + 4, beat(BEAM_OFF));
        this.costAt = Math.max(beamOff + 2, beat(COST_AT));
        this.sagAt = Math.max(costAt + 4, beat(SAG_AT));
        // the caster's hands: where the bar forms and the beam fires from
        this.muzzleAt = mouth();
        this.beamDir = dir;
        this.woundAt = impactPoint;
        this.punchAt = impactPoint;

        // the plate seats: a ring around the body at random heights, each plate launched in turn during the draw
        for (int i = 0; i < PLATES; i++) {
            Plate p = new Plate();
            double a = rnd.nextDouble() * Math.PI * 2;
            double h = 0.22 + rnd.nextDouble() * 0.62;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            p.from = casterFeet().add(0, casterH * h, 0).add(out.scale(casterH * (SEAT_RADIUS + rnd.nextDouble() * 0.10)));
            p.normal = out;
            // Launches are spread over drawEnd - flight - 1 ticks, so even the last plate lands by
            // drawEnd. With drawEnd 20 and flight 7, plate 17 is born at 1 + round(17 * 12 / 18) =
            // 12 and arrives at 19.
            p.born = Math.max(1, 1 + Math.round((float) i * (drawEnd - flight - 1) / PLATES));
            // the flight swings out and up before curving in to the hands
            p.swing = p.from.add(out.scale(casterH * 0.35)).add(0, casterH * 0.18, 0);
            p.len = (float) (casterH * (0.13 + rnd.nextDouble() * 0.09) * scale);
            p.wide = p.len * (0.55f + rnd.nextFloat() * 0.35f);
            p.thick = p.len * 0.14f;
            p.windA = jitter(1.0).normalize();
            Vec3 cb = p.windA.cross(jitter(1.0));
            // If the two jittered vectors are nearly parallel, the cross product collapses. The
            // fallback takes windA x UP so the tumble plane stays defined.
            p.windB = cb.lengthSqr() < 1.0E-6 ? p.windA.cross(UP).normalize() : cb.normalize();
            p.phase = rnd.nextDouble() * Math.PI * 2;
            plates.add(p);
        }

        // the chain plates that hang off the caster once the cost sets in
        for (int i = 0; i < HANGERS; i++) {
            Hanger h = new Hanger();
            // The 8 hangers sit 45 degrees apart around a full ring. i % 4 stacks them on four
            // height levels, 0.30 to 0.78 of the caster height.
            double a = Math.PI / 4 * i + 0.3;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            h.at = casterFeet().add(0, casterH * (0.30 + i % 4 * 0.16), 0).add(out.scale(casterH * HANGER_RADIUS));
            h.out = out;
            h.phase = rnd.nextDouble() * Math.PI * 2;
            h.len = (float) (casterH * 0.20 * scale);
            h.wide = h.len * 0.5f;
            hangers.add(h);
        }
    }

    /**
     * Converts a mark on the 60-tick timeline to this effect's duration, never below 1. For
     * example, with a 30-tick duration HIT_AT 36 becomes round(36 * 30 / 60) = 18.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private Vec3 bodyPoint() {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        return casterFeet().add(0, casterH * (0.22 + rnd.nextDouble() * 0.62), 0).add(out.scale(casterH * (0.62 + rnd.nextDouble() * 0.12)));
    }

    private double span() {
        // Target size is floored at 0.9 so wound, smoke and exit effects stay visible on very
        // small targets.
        return Math.max(0.9, targetBox.getSize());
    }

    // 0..1 across the draw: the bar shortens and thickens as the plates pack in.
    private float packed(float t) {
        return ease(clamp01(t / drawEnd));
    }

    private float barLength(float t) {
        return (float) (casterH * (0.62 - 0.28 * packed(t)) * scale);
    }

    private float barRadius(float t) {
        return (float) (casterH * (0.055 + 0.075 * packed(t)) * scale);
    }

    // after the hit the tip pushes through and past the target.
    private Vec3 beamTip(float t) {
        // Before the hit the tip sits at the impact point. Over the 4 ticks after the hit it
        // pushes 1.7 target sizes further along the beam.
        if (t < hitAt) return impactPoint;
        float over = clamp01((t - hitAt) / 4f);
        return impactPoint.add(beamDir.scale(span() * 1.7 * over));
    }

    // beam strength: ramps in just after the draw, holds until beamOff, then fades over three ticks.
    private float beam(float t) {
        // Zero through drawEnd + 1, then a ramp that reaches full strength at drawEnd + 2.5. After
        // beamOff it fades linearly to zero over 3 ticks.
        if (t < drawEnd + 1) return 0;
        if (t <= beamOff) return Math.min(1f, (t - drawEnd - 1) / 1.5f);
        return Math.max(0f, 1f - (t - beamOff) / 3f);
    }

    private float hollow(float t) {
        return ease(clamp01(t / drawEnd));
    }

    private float plateFlight(Plate p, float t) {
        return clamp01((t - p.born) / flight);
    }

    // where a plate is this frame: lifted off its seat, then curving through its swing point to the hands.
    private Vec3 plateAt(Plate p, float t) {
        float k = plateFlight(p, t);
        // Lifts the plate along its seat normal over its first 4 ticks, reaching 0.18 of caster
        // height. This matches PEEL_OUT and PEEL_TICKS.
        Vec3 root = p.from.add(p.normal.scale(casterH * PEEL_OUT * clamp01((t - p.born) / PEEL_TICKS)));
        Vec3 near = t < drawEnd ? mouth() : muzzleAt;
        // The lerp of two lerps gives a quadratic Bezier from the lifted seat through the swing
        // point to the hands. During the draw the end point is read live from mouth(), so plates
        // track a moving caster.
        return root.lerp(p.swing, k).lerp(p.swing.lerp(near, k), k);
    }

    @Override
    protected void onTick() {
        // Decays 15% per tick. Starting from the hit's 1.0, the flash drops below the 0.03 cutoff
        // in renderWound after about 22 ticks.
        flash *= 0.85f;
        if (age == 1) {
            channelSelf(drawEnd + 4f);
            sound(source, SoundEvents.SMITHING_TABLE_USE, 0.9f, 0.55f);
            sound(source, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 0.5f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.4f);
        }

        // The whole draw phase returns early. Nothing below, including firing and the hit, can run
        // before drawEnd has passed.
        if (age <= drawEnd) {
            gatherSelf(0.5f + 0.5f * packed(age));
            bar = packed(age);
            for (Plate p : plates) {
                // Matching on the exact birth tick makes each plate's tear-off sparks and sound
                // fire once.
                if (age != p.born) continue;
                sound(p.from, SoundEvents.CHAIN_BREAK, 0.45f, 0.8f + rnd.nextFloat() * 0.6f);
                for (int i = 0; i < 3; i++) { // sparks as the plate tears off its seat
                    mote(p.from.add(jitter(p.len)), p.normal.scale(0.04).add(jitter(0.03)), 10 + rnd.nextInt(6),
                            p.len * 0.30f, CHROME, WHITE_STEEL, 0.006f, 0.95f);
                }
            }
            if (age % 3 == 0) {
                // grinding and hammering, the pitch rising as the bar packs
                sound(source, SoundEvents.GRINDSTONE_USE, 0.6f, 0.55f + packed(age) * 0.9f);
                sound(source, SoundEvents.COPPER_HIT, 0.4f, 0.7f + packed(age) * 0.8f);
            }
            if (age % 2 == 0) {
                puff(bodyPoint(), new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), (float) (casterH * 0.10), 0.03f, SMOKE, 0.20f);
            }
            // sparks around the forming bar
            Vec3 m = mouth();
            for (int i = 0; i < 2; i++) {
                mote(m.add(jitter(barRadius(age) * 2.2f)), jitter(0.02), 8 + rnd.nextInt(5),
                        barRadius(age) * 0.5f, WHITE_STEEL, CHROME, 0f, 0.95f);
            }
            return;
        }

        // Runs once on the first tick after the draw. The muzzle and aim are re-read here, because
        // the constructor values were taken at spawn.
        if (!fired) {
            fired = true;
            muzzleAt = mouth();
            beamDir = dir;
            flash = 0.70f;
            thrustSelf(0);
            sound(muzzleAt, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0f, 1.5f);
            sound(muzzleAt, SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 1.25f);
            sound(muzzleAt, SoundEvents.ANVIL_USE, 0.8f, 0.6f);
            traumaNear(0.35f, 30);
        }

        if (age < beamOff) {
            braceSelf(1);
            pressTarget(0.9f);
            // Re-read every tick while the beam holds, so the beam root follows the caster's
            // hands.
            muzzleAt = mouth();
            // sparks streaming down the beam
            for (int i = 0; i < 3; i++) {
                Vec3 at = muzzleAt.add(beamDir.scale(rnd.nextDouble() * muzzleAt.distanceTo(beamTip(age))));
                mote(at.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(barRadius(age) * 1.6f)), beamDir.scale(0.32),
                        6 + rnd.nextInt(4), barRadius(age) * 0.45f, WHITE_STEEL, CHROME, 0f, 0.97f);
            }
            if (age % 2 == 0) {
                // metal ringing at the target while the beam holds
                sound(impactPoint, SoundEvents.COPPER_HIT, 0.35f, 1.3f + rnd.nextFloat() * 0.5f);
            }
            if (age % 5 == 0) sound(muzzleAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.6f);
        }

        // The hit fires once, on the first tick at or after hitAt. woundAt and punchAt are
        // re-anchored to the impact point at that moment.
        if (age >= hitAt && !punched) {
            punched = true;
            flash = 1f;
            woundAt = impactPoint;
            punchAt = impactPoint;
            // the punch knocks the target flat
            strikeTarget(1.7f, React.KNOCKDOWN);
            faceplantTarget(5);
            traumaNear(0.90f, 44);
            sound(woundAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
            sound(woundAt, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
            sound(woundAt, SoundEvents.METAL_BREAK, 1.0f, 0.6f);
            sound(woundAt, SoundEvents.LAVA_POP, 0.8f, 0.7f);
            sound(woundAt, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.8f);
            for (int i = 0; i < 34; i++) { // molten scatter at the impact
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(woundAt, out.scale(0.14 + rnd.nextDouble() * 0.30).subtract(beamDir.scale(0.06)),
                        16 + rnd.nextInt(12), (float) (casterH * 0.050),
                        rnd.nextInt(3) == 0 ? EMBER : MOLTEN, WHITE_STEEL, 0.026f, 0.95f);
            }
            // the exit spray past the far side of the target
            Vec3 exit = woundAt.add(beamDir.scale(span() * 1.05));
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.16);
                mote(exit, beamDir.scale(0.22 + rnd.nextDouble() * 0.30).add(out),
                        18 + rnd.nextInt(12), (float) (casterH * 0.045),
                        rnd.nextBoolean() ? WHITE_STEEL : EMBER, MOLTEN, 0.022f, 0.96f);
            }
            for (int i = 0; i < 10; i++) { // smoke at the wound
                puff(woundAt.add(jitter(span() * 0.30)), beamDir.scale(0.04).add(0, 0.05, 0).add(jitter(0.03)),
                        28 + rnd.nextInt(14), (float) (span() * 0.22), 0.06f, SMOKE, 0.34f);
            }
        }

        // the wound follows the target where the line from the muzzle enters its box
        if (punched) woundAt = targetBox.inflate(0.05).clip(muzzleAt, targetCenter).orElse(woundAt);
        // the cost: the caster recoils as the plates give way
        if (age == costAt) {
            recoilSelf(1.4f, 0);
            sound(source, SoundEvents.METAL_BREAK, 0.7f, 0.5f);
            sound(source, SoundEvents.CHAIN_BREAK, 0.6f, 0.75f);
            sound(source, SoundEvents.ANVIL_USE, 0.5f, 0.55f);
        }
        if (age == sagAt) {
            swaySelf(2, 20f);
            sound(source, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5f, 0.5f);   // the dropped weight settles
        }

        if (age > costAt) {
            if (age % 3 == 0) { // flakes dropping off the spent body
                Vec3 at = bodyPoint();
                mote(at, new Vec3(0, -0.04, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
                        (float) (casterH * 0.035), CHROME, STEEL, 0.018f, 0.96f);
            }
            if (age % 4 == 0) {
                puff(woundAt.add(jitter(span() * 0.20)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), (float) (span() * 0.16), 0.04f, SMOKE, 0.24f);
                sound(source, SoundEvents.COPPER_HIT, 0.25f, 0.55f + rnd.nextFloat() * 0.2f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderBar(buffer, cam, camLeft, camUp, t);
        renderBeam(buffer, cam, camLeft, camUp, t);
        renderWound(buffer, cam, camLeft, camUp, t);
    }

    private void renderBar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The bar is drawn only through the draw plus one tick, and only once it has some packing.
        if (t > drawEnd + 1 || bar <= 0.02f) return;
        Vec3 m = mouth();
        float len = barLength(t), r = barRadius(t);
        Vec3 a = m.subtract(dir.scale(len * 0.5)), b = m.add(dir.scale(len * 0.5));
        Vec3[] f = axes(dir, 0), g = axes(dir, HALF_FACET);
        int hot = FxGeometry.lerpColor(CHROME, WHITE_STEEL, bar);
        prism(buffer, cam, a, b, r, r, f[0], f[1], STEEL, hot, 0.85f * fade, 0.95f * fade);
        prism(buffer, cam, a, b, r * 0.72f, r * 0.72f, g[0], g[1], hot, WHITE_STEEL, 0.75f * fade, 0.9f * fade);
        // bright edges along the bar
        for (int i = 0; i < BAR_SIDES; i++) {
            Vec3 d = facet(f[0], f[1], i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.add(d.scale(r)), b.add(d.scale(r)), r * 0.2f, WHITE_STEEL, 0.95f * fade);
        }
        // glow at the bar's tip, and trails behind plates still in flight
        FxGeometry.disc(buffer, cam, b, dir, r * 1.5f, 10, WHITE_STEEL, CHROME, 0.55f * bar * fade, 0f);
        for (Plate p : plates) {
            float k = plateFlight(p, t);
            // Only plates still in flight get a trail.
            if (k <= 0f || k >= 1f) continue; // at the hands it is simply part of the bar
            Vec3 at = plateAt(p, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(p.from.subtract(at).scale(0.22)), p.thick * 1.6f, CHROME, 0.45f * (1f - k) * fade);
        }
    }

    // the beam: three nested square shells, edge lines, a sliding sheen and a muzzle flare.
    private void renderBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float b = beam(t);
        if (b <= 0.02f) return;
        Vec3 a = muzzleAt, z = beamTip(t);
        float r = (float) (casterH * 0.130 * scale) * b;
        Vec3[] f = axes(beamDir, 0), g = axes(beamDir, HALF_FACET);
        prism(buffer, cam, a, z, r * 1.45f, r * 1.45f, f[0], f[1], STEEL, CHROME, 0.20f * fade, 0.14f * fade);
        prism(buffer, cam, a, z, r, r, g[0], g[1], CHROME, WHITE_STEEL, 0.70f * fade, 0.70f * fade);
        prism(buffer, cam, a, z, r * 0.52f, r * 0.52f, f[0], f[1], WHITE_STEEL, WHITE_STEEL, 0.98f * fade, 0.98f * fade); // bright core
        for (int i = 0; i < BAR_SIDES; i++) {
            Vec3 d = facet(g[0], g[1], i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.add(d.scale(r)), z.add(d.scale(r)), r * 0.22f, WHITE_STEEL, 0.95f * fade);
        }
        double len = z.subtract(a).length();
        // Float % keeps the sign of its operand, so abs keeps k in 0..1. The sheen restarts at the
        // muzzle every 9 ticks.
        float k = Math.abs((t - drawEnd) / SHEEN_PERIOD % 1f); // sheen slides along the beam every nine ticks
        // The sheen is a slice 12% of the beam length, clamped so it never extends past the tip.
        Vec3 s0 = a.add(beamDir.scale(len * k)), s1 = a.add(beamDir.scale(Math.min(len, len * k + len * 0.12)));
        prism(buffer, cam, s0, s1, r * 1.3f, r * 1.05f, f[0], f[1], WHITE_STEEL, CHROME, 0.60f * fade, 0.25f * fade);
        FxGeometry.disc(buffer, cam, a, beamDir, r * 2.1f, 4, WHITE_STEEL, CHROME, 0.55f * b * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, a, r * 2.6f, r * 0.25f, CHROME, 0.35f * b * fade, 18);
    }

    private void renderWound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!punched) return;
        // Fades from 1 at the hit to 0 at the end of the duration. Both operands are floored at 1,
        // which avoids a division by zero when hitAt meets the duration.
        float cool = Math.max(0, 1f - (t - hitAt) / Math.max(1, duration - hitAt));
        float r = (float) (span() * 0.16);
        int heat = FxGeometry.lerpColor(GUNMETAL, MOLTEN, cool);
        FxGeometry.disc(buffer, cam, woundAt.subtract(beamDir.scale(0.04)), beamDir, r * (1f + 0.4f * cool), 12, EMBER, heat, 0.85f * cool * fade, 0.20f * cool * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, woundAt, r * 1.5f, r * 0.22f, heat, 0.5f * cool * fade, 18);
        if (flash > 0.03f) { // a shock slab thrown out past the target while the flash lasts
            float k = flash, spread = 1f - k;
            // As the flash decays, the slab widens from 0.45 to about 3.45 target sizes and moves
            // further past the target.
            float cr = (float) (span() * (0.45 + spread * 3.0));
            Vec3 c0 = punchAt.add(beamDir.scale(span() * (0.10 + spread * 0.90))), c1 = c0.add(beamDir.scale(span() * 0.18));
            Vec3[] f = axes(beamDir, 0);
            prism(buffer, cam, c0, c1, cr, cr * 1.14f, f[0], f[1], WHITE_STEEL, CHROME, 0.55f * k * fade, 0.10f * k * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // None of the dark pass is drawn once the effect is dying.
        if (dying) return;
        renderSockets(fog, cam, t);
        renderPlates(fog, cam, t);
        renderHollow(fog, cam, t);
        renderHangers(fog, cam, t);
    }

    private void renderSockets(VertexConsumer fog, Vec3 cam, float t) {
        for (Plate p : plates) {
            // Each seat opens over 2 ticks, starting from its plate's birth tick.
            if (t < p.born) continue; // a plate opens its seat when it leaves
            float open = clamp01((t - p.born) / 2f);
            FxGeometry.disc(fog, cam, p.from, p.normal, p.wide * 0.9f * open, 6, HOLLOW, GUNMETAL, 0.92f * fade, 0.45f * fade);
        }
    }

    private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
        for (Plate p : plates) {
            float k = plateFlight(p, t);
            if (k <= 0f || k >= 1f) continue; // only plates in flight
            Vec3 at = plateAt(p, t);
            double a = t * 0.22 + p.phase;
            Vec3 face = p.windA.scale(Math.cos(a)).add(p.windB.scale(Math.sin(a))).normalize();
            Vec3 side = face.cross(UP);
            // The face can point straight up, making face x UP degenerate. In that case the side
            // axis falls back to the x axis.
            side = side.lengthSqr() < 1.0E-6 ? face.cross(new Vec3(1, 0, 0)).normalize() : side.normalize();
            Vec3 upAx = side.cross(face).normalize();
            // Plates shrink to 40% of their size as they reach the hands.
            float shrink = 1f - k * 0.6f;
            plate(fog, cam, at, side.scale(p.wide * 0.5 * shrink), upAx.scale(p.len * 0.5 * shrink),
                    face.scale(p.thick * 0.5), CHROME, GUNMETAL, 0.95f * fade);
        }
    }

    private void renderHollow(VertexConsumer fog, Vec3 cam, float t) {
        float h = hollow(t);
        if (h <= 0.05f) return;
        Vec3 core = casterFeet().add(0, casterH * 0.52, 0);
        // The rib ring closes from 0.72 to 0.50 of caster height as the hollowing eases in over
        // the draw.
        double r = casterH * (0.72 - 0.22 * h) * scale;
        float alpha = (0.55f + 0.4f * h) * fade;
        // ribs of the hollowed-out body, closing in as the draw packs
        for (int i = 0; i < CAGE_RIBS; i++) {
            double a = Math.PI / 4 * i + 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            plate(fog, cam, core.add(out.scale(r)), tangent.scale(casterH * 0.16), UP.scale(casterH * 0.275),
                    out.scale(casterH * 0.03), GUNMETAL, HOLLOW, alpha);
        }
        float br = (float) (casterH * 0.14 * scale);
        Vec3 bore = core.add(dir.scale(casterH * 0.62));
        FxGeometry.cylinder(fog, cam, bore, bore.add(dir.scale(casterH * 0.2)), br * 1.1f * h, br * h, 10, HOLLOW, HOLLOW, 0.9f * fade, 0.86f * fade);
        FxGeometry.disc(fog, cam, bore.add(dir.scale(casterH * 0.2)), dir, br * h, 10, HOLLOW, GUNMETAL, 0.92f * fade, 0.5f * fade);
    }

    private void renderHangers(VertexConsumer fog, Vec3 cam, float t) {
        if (t < costAt) return;
        // Hangers grow to full length over the 6 ticks after costAt.
        float in = clamp01((t - costAt) / 6f);
        for (Hanger h : hangers) {
            double swing = Math.sin(t * 0.13 + h.phase) * 0.35;
            // The hanging direction swings up to 0.35 outward and back, on each hanger's own
            // phase.
            Vec3 down = UP.scale(-1).add(h.out.scale(swing)).normalize();
            Vec3 side = h.out.cross(UP);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 face = side.cross(down).normalize();
            Vec3 center = h.at.add(down.scale(h.len * 0.5 * in));
            plate(fog, cam, center, side.scale(h.wide * 0.5 * in), down.scale(h.len * 0.5 * in),
                    face.scale(h.len * 0.05), GUNMETAL, HOLLOW, 0.9f * fade);
        }
    }

    // --- kit primitives -----------------------------------------------------------------------

    // an orthonormal pair perpendicular to the axis, rolled around it by the given radians.
    private static Vec3[] axes(Vec3 axis, double roll) {
        // A near-zero axis falls back to UP, which avoids normalizing a zero vector.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        // The reference vector is swapped for the x axis when the axis is close to vertical, so
        // the cross product stays well defined.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        double c = Math.cos(roll), s = Math.sin(roll);
        // Rotates the (u, v) pair by roll radians around the axis. With HALF_FACET, a second
        // square section is turned 45 degrees against the first.
        return new Vec3[]{ u.scale(c).add(v.scale(s)).normalize(), v.scale(c).subtract(u.scale(s)).normalize() };
    }

    // direction to corner i of a square section, rotated 45deg off the frame axes.
    private static Vec3 facet(Vec3 u, Vec3 v, int i) {
        // The 45 degree offset puts the corners on the diagonals between u and v. Index i + 1 is
        // the next corner, so i = 3 pairs with corner 4, which is the same as corner 0.
        double ang = Math.PI / 2 * i + HALF_FACET;
        return u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
    }

    // the four side faces of a square-section tube from a to b, tapering from ra to rb.
    private static void prism(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float ra, float rb,
            Vec3 u, Vec3 v, int colorA, int colorB, float alphaA, float alphaB) {
        for (int i = 0; i < BAR_SIDES; i++) {
            // Each face spans two neighbouring corners. Four faces close the tube, but the two
            // ends are left open.
            Vec3 d0 = facet(u, v, i), d1 = facet(u, v, i + 1);
            Vec3 a0 = a.add(d0.scale(ra)), a1 = a.add(d1.scale(ra));
            Vec3 b0 = b.add(d0.scale(rb)), b1 = b.add(d1.scale(rb));
            FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, colorA, alphaA, a1.x, a1.y, a1.z, colorA, alphaA,
                    b1.x, b1.y, b1.z, colorB, alphaB, b0.x, b0.y, b0.z, colorB, alphaB);
        }
    }

    // an oriented flat box from half-extent vectors: the two broad faces are shaded from dark to color,
    // the four edge strips are drawn flat in the dark color.
    private static void plate(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv, Vec3 hw,
            int color, int dark, float alpha) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the sign of hu, bit 1 the sign of hv, and bit 2 the sign of hw. So
            // p[0..3] are the -hw face and p[4..7] are the +hw face.
            p[i] = center.add(hu.scale((i & 1) == 0 ? -1 : 1)).add(hv.scale((i & 2) == 0 ? -1 : 1))
                    .add(hw.scale((i & 4) == 0 ? -1 : 1));
        }
        // The first two entries are the broad faces at -hw and +hw. The other four are the edge
        // strips, ordered so that each quad's corners run around its edge.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        for (int f = 0; f < 2; f++) { // the broad faces
            Vec3 a = p[faces[f][0]], b = p[faces[f][1]], c = p[faces[f][2]], d = p[faces[f][3]];
            FxGeometry.quadShaded(fog, cam, a.x, a.y, a.z, dark, alpha, b.x, b.y, b.z, color, alpha,
                    c.x, c.y, c.z, color, alpha, d.x, d.y, d.z, dark, alpha);
        }
        for (int f = 2; f < 6; f++) { // the edge strips
            Vec3 a = p[faces[f][0]], b = p[faces[f][1]], c = p[faces[f][2]], d = p[faces[f][3]];
            FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, dark, alpha);
        }
    }
}
