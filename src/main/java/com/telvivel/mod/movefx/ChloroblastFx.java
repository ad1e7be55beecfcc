package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chloroblast: a plant-like caster that drains its veins into a charged core, fires a ragged green bore at
 * the target, and is left drained and smoking afterwards.
 *
 * <p>The stages read: veins drain toward the muzzle &rarr; the bore fires &rarr; the bore burns through the
 * target &rarr; the beam fades &rarr; the caster pays the cost, its drained veins settling as ash. All cue
 * ticks are scaled from a nominal 60-tick cast to this cast's duration.</p>
 */
final class ChloroblastFx extends AbstractMoveFx {

    // Palette.
    private static final int WHITE_CORE = 0xFFF4FFE6;
    private static final int SAP = 0xFFBBFF7A;          // bright sap
    private static final int EMERALD = 0xFF2FD36A;
    private static final int VERDANT = 0xFF11702F;      // deep green mass
    private static final int ASH = 0xFF7A766C;          // drained grey
    private static final int ASH_DARK = 0xFF2B2926;
    private static final int SMOKE = 0xFF3C3A34;

    // Master cue ticks at the nominal 60-tick cast: draw 1-20, blast 20+, impact 38, beam off 42, cost 48.
    private static final int NOMINAL = 60;
    private static final int DRAW_END = 20;     // channel ends, the muzzle opens
    private static final int BLAST_AT = 20;     // the bore fires
    private static final int HIT_AT = 38;       // true contact
    private static final int BEAM_OFF = 42;     // the bore starts fading here
    private static final int COST_AT = 48;      // the caster pays the cost
    private static final int MOVE_END = 60;     // rendered animation end

    private static final int VEINS = 16;
    private static final int DRAIN_TICKS = 9;   // each vein's drain lasts this long
    private static final int STRAND_POINTS = 8;
    private static final double SEAT_RADIUS = 0.26;       // vein seat distance from the axis, x casterH
    // The bore.
    private static final int BEAM_SEGMENTS = 14;
    private static final int BEAM_SIDES = 9;
    private static final int BOIL_SHARDS = 14;   // jagged shards churning inside the beam, re-rolled per frame
    private static final int CORE_SHELLS = 3;   // nested core shells
    private static final int CORE_SIDES = 10;
    private static final int CORE_RINGS = 4;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int SPRAY_SHARDS = 18;
    private static final int SPRAY_LIFE = 16;
    private static final int RIM_SHARDS = 12;
    private static final int SMOKE_RIBBONS = 6;
    private static final int SMOKE_POINTS = 6;

    private static final class Vein {
        Vec3 seat;   // world-space anchor of the vein
        Vec3 out;    // horizontal, outward from the body axis
        double phase;
        double yaw;
        long seed;
        float len;

        int born;    // tick this one begins to drain away
    }

    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        int age;
    }

    private final List<Vein> veins = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    /** Ground level taken from the bottom of the target's box. */
    private final double groundY;
    private final double casterH;
    private final int drawEnd, blastAt, hitAt, beamOff, costAt, endTick;

    private long boilSeed;                            // re-rolled per tick so the beam churns
    private Vec3 muzzleAt;                            // tracks the mouth while drawing, frozen at beamOff
    private Vec3 woundAt;                             // the bore strikes here
    private float burn;                               // wound intensity, decaying each tick
    private boolean bored, fired, paid;

    ChloroblastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Caster height from the vertical gap between the cast point and the ground, clamped.
        groundY = targetBox.minY;
        // The gap is taken as absolute, so a cast point below the target's floor still gives a
        // positive height.
        double precastGap = Math.abs(source.y - groundY);
        // The height is kept within 1.2 to 4.0. A gap of 2.0 gives 2.5, and a gap of 0 still gives
        // 1.2, so sizes derived from casterH never collapse to zero.
        casterH = Math.max(1.2, Math.min(4.0, precastGap * 1.25));
        // Each cue is scaled, then forced to come after the one before, so the order channel,
        // fire, hit, fade, cost holds even for very short casts. For duration 30 the cues are:
        // drawEnd 10, blastAt 10, hitAt max(16, 19) = 19, beamOff 21, costAt 24, endTick 30.
        drawEnd = Math.max(6, beat(DRAW_END));
        blastAt = Math.max(drawEnd, beat(BLAST_AT));
        // The gap of at least 6 ticks between firing and contact keeps the beam's 2.5-tick
        // build-up visible before the burn-through.
        hitAt = Math.max(blastAt + 6, beat(HIT_AT));
        beamOff = Math.max(hitAt + 2, beat(BEAM_OFF));
        costAt = Math.max(beamOff + 2, beat(COST_AT));
        // endTick is capped at duration, so a very short cast can end before costAt + 8.
        endTick = Math.min(duration, Math.max(costAt + 8, beat(MOVE_END)));

        muzzleAt = source;
        woundAt = impactPoint;
        boilSeed = rnd.nextLong();
        buildVeins();
    }

    /** A nominal cue tick scaled to this cast's duration. */
    private int beat(int nominalTick) {
        // The product nominalTick * duration is taken in int before the float division. For
        // duration 30, beat(20) = round(600 / 60f) = 10. The result is never below 1, so every cue
        // lands on a tick that actually runs.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    /** The point on the ground directly under the cast point. */
    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /** The point the veins grow from, set back behind the mouth against the aim direction. */
    private Vec3 bodyAxis() {
        return casterFeet().subtract(dir.scale(casterH * 0.22));
    }

    private void buildVeins() {
        for (int i = 0; i < VEINS; i++) {
            Vein v = new Vein();
            double ang = (Math.PI * 2.0) * i / VEINS + rnd.nextDouble() * 0.3;
            v.out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double frac = 0.24 + rnd.nextDouble() * 0.58;
            v.seat = bodyAxis().add(0, casterH * frac, 0)
                    .add(v.out.scale(casterH * (SEAT_RADIUS + rnd.nextDouble() * 0.1)));
            v.len = (float) (casterH * (0.34 + rnd.nextDouble() * 0.18));
            v.phase = rnd.nextDouble() * Math.PI * 2;
            v.yaw = rnd.nextDouble() * Math.PI * 2;
            v.seed = rnd.nextLong();
            // Veins drain one after another, staggered across the channel.
            v.born = Math.max(1, 1 + Math.round(i * (drawEnd - DRAIN_TICKS * 0.5f) / VEINS));
            veins.add(v);
        }
    }

    /** 0 = still running, 1 = fully drained. Each vein drains on its own staggered beat. */
    private float drained(Vein v, float ticks) {
        // A vein reads 0 before its born tick and stays at 1 once finished, so callers can test
        // for the open interval (0, 1) to find veins that are still draining.
        return clamp01((ticks - v.born) / (float) DRAIN_TICKS);
    }

    /** Average drain over all veins. */
    private float ashFilm(float ticks) {
        float have = 0f;
        for (Vein v : veins) have += drained(v, ticks);
        // The sum is divided by the VEINS constant. This equals the list size because buildVeins
        // adds exactly VEINS veins.
        return have / VEINS;
    }

    /** Where the bore is drawn from: the mouth, frozen once the beam switches off. */
    private Vec3 muzzle() {
        return muzzleAt;
    }

    /** The bore's far end: the impact point until {@link #hitAt}, then pushed a little past it over 3 ticks. */
    private Vec3 boreEnd(float ticks) {
        // Before contact the bore ends exactly on the impact point. Afterwards it slides past over
        // 3 ticks, by at least 0.44 blocks (0.8 * 0.55) even for tiny targets.
        if (ticks < hitAt) return impactPoint;
        double past = Math.max(0.8, targetBox.getSize()) * 0.55;
        float through = clamp01((ticks - hitAt) / 3f);
        return impactPoint.add(dir.scale(past * through));
    }

    /** Beam envelope: climbs to full over 2.5 ticks from {@link #blastAt}, then fades over 5 ticks from
     *  {@link #beamOff}. */
    private float bore(float ticks) {
        if (ticks < blastAt) return 0f;
        float build = clamp01((ticks - blastAt) / 2.5f);
        // The taper reaches zero 5 ticks after beamOff, and after that the bore draws nothing.
        float taper = ticks >= beamOff ? Math.max(0f, 1f - (ticks - beamOff) / 5f) : 1f;
        return build * taper;
    }

    /** The bore's full girth. */
    private float barrelGirth() {
        return (float) (casterH * 0.26 * scale);
    }

    @Override
    protected void onMissed() {
        // Without a burn-through, the wound stays at the impact point.
        if (!bored) woundAt = impactPoint;
    }

    @Override
    protected void onTick() {
        // Re-roll the boil so the beam and core churn every tick.
        boilSeed = rnd.nextLong();

        // Track the mouth until the beam switches off, then keep it fixed.
        if (age < beamOff) muzzleAt = mouth();

        if (age == 1) {
            channelSelf(drawEnd + 4);
            sound(source, SoundEvents.SCULK_CATALYST_BLOOM, 0.85f, 0.7f);
        }

        // Returning early means no blast, splinter motion or burn decay runs during the channel.
        if (age <= drawEnd) {
            drawAct();
            return;
        }
        // The fired flag makes the firing sounds, thrust and shake happen exactly once, on the
        // first tick after drawEnd.
        if (!fired) {
            fired = true;
            thrustSelf(0f);
            sound(muzzle(), SoundEvents.WIND_CHARGE_THROW, 1.0f, 0.6f);
            sound(muzzle(), SoundEvents.WITHER_SHOOT, 0.9f, 0.55f);
            sound(muzzle(), SoundEvents.BEACON_POWER_SELECT, 0.85f, 0.55f);
            traumaNear(0.3f, 26);
        }

        if (age < beamOff) blastAct();
        // The bored flag limits the burn-through to one tick, even though age stays at or past
        // hitAt.
        if (age >= hitAt && !bored) burnThrough();
        if (age >= costAt) costAct();
        advanceSplinters();
        // The burn loses 10% per tick, so it falls below the 0.03 draw cutoff about 34 ticks after
        // contact.
        burn *= 0.9f;
    }

    /** THE CHANNEL. Sap motes run from each draining vein toward the mouth while the caster gathers. */
    private void drawAct() {
        float c = ease(clamp01((float) age / drawEnd));
        gatherSelf(0.5f + c * 0.5f);

        // Sap rising up each vein from its root, converging at the mouth.
        for (Vein v : veins) {
            float dr = drained(v, age);
            // Only veins that are mid-drain emit sap. Veins that have not started or are finished
            // are skipped.
            if (dr <= 0f || dr >= 1f) continue;
            // Each draining vein emits a mote on roughly 55% of ticks.
            if (rnd.nextFloat() > 0.45f) continue;
            Vec3 mouth = muzzle();
            Vec3 along = mouth.subtract(v.seat);
            Vec3 at = v.seat.add(along.scale(rnd.nextDouble())).add(v.out.scale(v.len * 0.4));
            double rise = 0.16 + rnd.nextDouble() * 0.1;
            mote(at, along.normalize().scale(rise), 7, (float) (casterH * 0.035),
                    SAP, EMERALD, 0f, 0.97f);
        }

        // Smoke curls off the veins that have run dry.
        if (age % 3 == 0) {
            for (Vein v : veins) {
                // Only veins that are fully dry smoke, each with a 22% chance on every third tick.
                if (drained(v, age) < 1f || rnd.nextFloat() > 0.22f) continue;
                Vec3 at = v.seat.add(jitter(casterH * 0.06));
                puff(at, new Vec3(0, 0.035, 0).add(jitter(0.012)),
                        22 + rnd.nextInt(10), (float) (casterH * 0.1), 0.02f, SMOKE, 0.2f);
            }
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.GRASS_BREAK, 0.26f + c * 0.18f, 0.6f + c * 0.85f);
        }
        if (age % 7 == 0) {
            sound(source, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.24f, 1.45f + c * 0.4f);
        }
        traumaNear(0.04f * c, 22);
    }

    /** THE BLAST. Bright motes stream along the muzzle-to-wound line, with smoke shed along it. */
    private void blastAct() {
        braceSelf(1f);
        pressTarget(0.9f);

        Vec3 end = boreEnd(age);
        // Three motes a tick scattered along the beam, drifting outward and forward.
        for (int i = 0; i < 3; i++) {
            double scat = 0.15 + rnd.nextDouble() * 0.85;
            Vec3 wide = aroundAim(rnd.nextDouble() * Math.PI * 2);
            // The motes are placed between 15% and 100% of the way along the beam, offset just
            // outside its girth.
            Vec3 on = muzzle().add(end.subtract(muzzle()).scale(scat)).add(wide.scale(barrelGirth() * 1.1));
            mote(on, wide.scale(0.1 + rnd.nextDouble() * 0.1).add(dir.scale(0.16)),
                    9 + rnd.nextInt(6), (float) (casterH * 0.045),
                    rnd.nextInt(3) == 0 ? WHITE_CORE : SAP, VERDANT, 0.006f, 0.96f);
        }
        // Smoke shed along the beam.
        if (age % 2 == 0) {
            Vec3 on = muzzle().add(end.subtract(muzzle()).scale(0.35 + rnd.nextDouble() * 0.5));
            puff(on.add(jitter(barrelGirth() * 1.4)), dir.scale(0.05).add(0, 0.035, 0), 20 + rnd.nextInt(10),
                    (float) (casterH * 0.14), 0.035f, SMOKE, 0.15f);
            sound(on, SoundEvents.MOSS_BREAK, 0.2f, 0.75f + rnd.nextFloat() * 0.5f);
        }
        if (age % 3 == 0) sound(end, SoundEvents.VINE_BREAK, 0.32f, 0.55f + rnd.nextFloat() * 0.45f);
        if (age % 3 == 0) traumaNear(0.08f, 26);
    }

    /** BURN-THROUGH. The bore reaches the target: it is knocked down, splinters spray out past it, and a
     *  burst of motes and smoke erupts at the wound. */
    private void burnThrough() {
        bored = true;
        burn = 1f;
        woundAt = impactPoint;

        // The hit is delivered once, from the one-time burn-through.
        strikeTarget(1.7f, React.KNOCKDOWN);

        traumaNear(0.75f, 36);
        sound(woundAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(woundAt, SoundEvents.SCULK_SHRIEKER_BREAK, 0.85f, 0.55f);
        sound(woundAt, SoundEvents.SLIME_ATTACK, 0.95f, 0.55f);
        sound(woundAt, SoundEvents.GRASS_BREAK, 1.0f, 0.5f);

        // Splinters seeded just past the impact point, thrown outward and along the bore.
        Vec3 through = woundAt.add(dir.scale(Math.max(0.6, targetBox.getSize() * 0.4)));
        for (int i = 0; i < SPRAY_SHARDS; i++) {
            Splinter s = new Splinter();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            s.pos = through;
            s.prev = through;
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.26)
                    .add(dir.scale(0.10 + rnd.nextDouble() * 0.14))
                    .add(0, 0.10 + rnd.nextDouble() * 0.12, 0);
            // The axis starts along the launch velocity. advanceSplinters keeps updating it only
            // while the velocity is non-zero.
            s.axis = s.vel.normalize();
            s.len = (float) (casterH * (0.14 + rnd.nextDouble() * 0.14) * scale);
            splinters.add(s);
        }

        // Bright motes bursting from the wound.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(woundAt, out.scale(0.24 + rnd.nextDouble() * 0.36).add(dir.scale(0.12)).add(0, 0.14, 0),
                    16 + rnd.nextInt(12), (float) (casterH * 0.055),
                    rnd.nextBoolean() ? WHITE_CORE : SAP, EMERALD, 0.02f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            puff(woundAt.add(jitter(0.5)), dir.scale(0.06).add(0, 0.07, 0).add(jitter(0.03)),
                    28 + rnd.nextInt(14), 0.42f, 0.055f, SMOKE, 0.28f);
        }
    }

    /** THE COST. Once: the caster recoils and sways. Afterwards, smoke keeps rising from its veins. */
    private void costAct() {
        // The paid flag makes the recoil, sway and sounds happen once. The smoke below repeats on
        // every later tick.
        if (!paid) {
            paid = true;
            recoilSelf(1.4f, 1.0f);
            swaySelf(3, 7.5f);
            sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.85f, 0.6f);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.75f);
        }
        // Smoke rising from a random vein.
        if (age % 3 == 0) {
            Vein v = veins.get(rnd.nextInt(veins.size()));
            Vec3 at = v.seat.add(jitter(casterH * 0.05));
            puff(at, new Vec3(0, 0.045, 0).add(jitter(0.015)), 26 + rnd.nextInt(12),
                    (float) (casterH * 0.11), 0.028f, SMOKE, 0.24f);
        }
        if (age % 5 == 0) {
            sound(source, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.2f, 0.55f + rnd.nextFloat() * 0.2f);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // prev is stored before the move, so drawWound can interpolate the splinter between
            // its last two positions.
            s.prev = s.pos;
            // Gravity is applied before drag.
            s.vel = s.vel.add(0, -0.03, 0).scale(0.965);
            s.pos = s.pos.add(s.vel);
            if (s.vel.lengthSqr() > 1e-6) s.axis = s.vel.normalize();
            // A splinter that goes below the ground is placed just above it and loses all
            // velocity, so it rests there until its life runs out.
            if (s.pos.y < groundY + 0.05) {
                s.pos = new Vec3(s.pos.x, groundY + 0.05, s.pos.z);
                s.vel = new Vec3(0, 0, 0);
            }
            s.age++;
            // Splinters are removed after SPRAY_LIFE ticks. Removing through the iterator keeps
            // the loop valid.
            if (s.age >= SPRAY_LIFE) it.remove();
        }
    }

    // ========================================================================
    // THE PLANT: venation + the bore.
    // ========================================================================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 mouth = muzzle();
        drawVeins(buf, cam, left, up, t, mouth);
        drawCore(buf, cam, left, up, t, mouth);
        drawBore(buf, cam, left, up, t, mouth);
        drawWound(buf, cam, left, up, t);
    }

    /** Each vein is drawn as a bowed strand to the mouth while it drains, fading in and out over its drain,
     *  with a bright bead riding along it. */
    private void drawVeins(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t, Vec3 mouth) {
        for (Vein v : veins) {
            float dry = drained(v, t);
            if (dry <= 0f || dry >= 1f) continue;
            Vec3[] pts = strand(v, mouth, t);
            // The sine hump fades each strand in and out over its drain, reaching zero at both
            // ends so strands appear and vanish without popping.
            float fade = (float) Math.sin(dry * Math.PI) * this.fade;
            float girth = (float) (casterH * 0.05 * scale);
            FxGeometry.ribbon(buf, cam, left, up, pts, girth * 2.1f, girth * 0.5f,
                    VERDANT, EMERALD, 0.22f * fade, 0.10f * fade);
            FxGeometry.ribbon(buf, cam, left, up, pts, girth, girth * 0.22f,
                    EMERALD, SAP, 0.62f * fade, 0.30f * fade);
            // The bead reaches the mouth when drain is about 87%, before the strand fades out.
            float along = clamp01(dry * 1.15f);
            Vec3 bead = onStrand(pts, along);
            // A small sphere marks the bead so it stays visible from every angle.
            float eye = (float) (casterH * 0.055 * scale);
            FxGeometry.sphereBand(buf,cam,bead,dir,eye,-POLE,POLE,2,7,EMERALD,WHITE_CORE,0.45f*fade,0.8f*fade);
        }
    }

    /** The charged core ahead of the muzzle: nested boiling shells that grow while drawing, then follow the
     *  beam envelope and vanish once it is gone. */
    private void drawCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t, Vec3 mouth) {
        float draw = ease(clamp01(t / (float) drawEnd));
        // Before firing, the core follows the charge. After firing, it follows the beam envelope,
        // so it vanishes once the beam has faded.
        float live = t < blastAt ? draw : bore(t);     // the charge follows the bore once it fires
        if (live <= 0.03f) return;
        Vec3 at = mouth.add(dir.scale(casterH * 0.16)); // just ahead of the muzzle
        float base = (float) (casterH * (0.10 + 0.17 * draw) * scale) * (0.6f + 0.4f * live);

        for (int s = 0; s < CORE_SHELLS; s++) {
            float boil = 1f + 0.18f * (float) Math.sin(t * (0.34 + s * 0.19) + s * 2.1);
            float r = base * boil * (1f - s * 0.22f); // nested shells, each smaller
            // Shells 0 and 1 are banded about the aim direction and vertical. The last shell's
            // axis turns with t, so the nested shells do not line up.
            Vec3 axis = s == 0 ? dir : (s == 1 ? UP : aroundAim(t * 0.07 + s));
            FxGeometry.sphereBand(buf, cam, at, axis, r, -POLE, POLE, CORE_RINGS, CORE_SIDES,
                    s == 0 ? VERDANT : EMERALD, s == CORE_SHELLS - 1 ? WHITE_CORE : SAP,
                    0.26f * live * fade, 0.44f * live * fade);
        }
        FxGeometry.puff(buf, cam, left, up, at.x, at.y, at.z, base * 1.9f, EMERALD, VERDANT,
                0.26f * live * fade, 12);
    }

    /** The beam: a ragged outer body, a bright inner column and white center line, with shards churning
     *  around it and a glow at the far end. */
    private void drawBore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t, Vec3 mouth) {
        float live = bore(t);
        if (live <= 0.02f) return;
        Vec3 end = boreEnd(t);
        float fade = live * this.fade;
        float girth = barrelGirth() * live;

        raggedBeam(buf, cam, mouth, end, girth, boilSeed, fade);
        FxGeometry.cylinder(buf, cam, mouth, end, girth * 0.3f, girth * 0.36f, 8,SAP, WHITE_CORE, 0.55f * fade, 0.7f * fade);

        // The shard dashes, re-randomised each tick by boilSeed and fanned about the axis.
        FxGeometry.segment(buf, cam, left, up, mouth, end, girth * 0.16f, WHITE_CORE, 0.95f * fade);
        // The Random is seeded from boilSeed, so the shards change each tick but stay put across
        // frames within that tick.
        Random br = new Random(boilSeed);
        Vec3 span = end.subtract(mouth);
        for (int i = 0; i < BOIL_SHARDS; i++) {
            double f = 0.1 + br.nextDouble() * 0.85;
            Vec3 on = mouth.add(span.scale(f));
            Vec3 out = aroundAim(br.nextDouble() * Math.PI * 2);
            float len = girth * (0.7f + br.nextFloat() * 1.3f);
            FxGeometry.shard(buf, cam, on.add(out.scale(girth * 0.55)),
                    on.add(out.scale(girth * 0.55 + len)).add(dir.scale(len * 0.35)),
                    girth * 0.20f, EMERALD, SAP, 0.55f * fade);
        }
        // Glow at the beam's far end.
        FxGeometry.puff(buf, cam, left, up, end.x, end.y, end.z, girth * 2.6f, WHITE_CORE, EMERALD,
                0.42f * fade, 12);
    }

    /** The splinter spray, and while the burn lasts: a ground ring, a camera-facing ring, a flash, the
     *  torn hole and a star burst at the wound. */
    private void drawWound(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The strike's spray, interpolated between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            // Splinters dim linearly to zero at SPRAY_LIFE, just as they are removed.
            float dim = 1f - s.age / (float) SPRAY_LIFE;
            FxGeometry.shard(buf, cam, at, at.add(s.axis.scale(s.len)), s.len * 0.22f,
                    VERDANT, SAP, 0.8f * dim * fade);
        }
        // The rings, flash and hole last only as long as the decaying burn stays above 0.03.
        if (burn <= 0.03f) return;
        // g rises from 0 to 1 as the burn fades, and drives the rings and the hole outward.
        float g = 1f - burn;
        FxGeometry.ring(buf, cam, woundAt.x, groundY + 0.05, woundAt.z,
                (float) (1.4 + 5.2 * g) * scale, 0.55f * scale, EMERALD, 0.55f * burn * fade, 30);
        MoveFxDraw.camRing(buf, cam, left, up, woundAt, (float) (0.9 + 3.2 * g) * scale, 0.26f * scale,
                SAP, 0.6f * burn * fade, 26);
        // The epicentre flash, then the hole.
        FxGeometry.puff(buf, cam, left, up, woundAt.x, woundAt.y, woundAt.z,
                1.8f * scale * burn, WHITE_CORE, EMERALD, 0.6f * burn * fade, 14);
        drawHole(buf, cam);
        FxGeometry.starBurst(buf, cam, left, up, woundAt.x, woundAt.y, woundAt.z,
                0.3f, 0.11f, 7, SAP, WHITE_CORE, 0.28f * burn * fade, t * 0.2f);
    }

    /** The torn hole: a ring of shards bent back toward the caster around the wound, and a cone running
     *  out along the bore's line that widens as the burn fades. */
    private void drawHole(VertexConsumer buf, Vec3 cam) {
        float g = 1f - burn;
        // The hole's radius is at least 0.5 blocks, even for small targets.
        float r = (float) Math.max(0.5, targetBox.getSize() * 0.32) * scale;
        // Shards radiating from the wound centre.
        Random br = new Random(boilSeed);
        for (int i = 0; i < RIM_SHARDS; i++) {
            // The 12 shards are spaced 30 degrees apart around the aim, covering a full circle.
            Vec3 out = aroundAim(Math.PI / 6.0 * i);
            Vec3 foot = woundAt.add(out.scale(r * (0.55 + g * 0.45)));
            Vec3 tip = foot.add(out.scale(r * (0.45 + br.nextDouble() * 0.55)))
                    .subtract(dir.scale(r * (0.35 + br.nextDouble() * 0.5)));
            FxGeometry.shard(buf, cam, foot, tip, r * 0.16f, VERDANT, SAP, 0.75f * burn * fade);
        }
        // A cone from the wound along the bore's line, opening as the wound grows.
        Vec3 exit = woundAt.add(dir.scale(Math.max(0.6, targetBox.getSize() * 0.45) + r * g * 2.2));
        FxGeometry.cylinder(buf,cam,woundAt,exit,r*0.25f,r*(1.1f+g*2.0f),14,WHITE_CORE,EMERALD,0.6f*burn*fade,0f);
    }

    // ========================================================================
    // THE AFTERMATH: drained veins settling as ash.
    // ========================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float film = ashFilm(t);

        // Drained veins settle into growing ash lumps.
        for (Vein v : veins) {
            float used = drained(v, t);
            // Ash starts once a vein is a quarter drained, and the lump grows from zero to full
            // size over the rest of the drain.
            if (used <= 0.25f) continue;
            float settle = clamp01((used - 0.25f) / 0.75f);
            float rr = (float) (casterH * 0.085 * scale) * settle;
            FxGeometry.boulder(fog, cam, v.seat, rr, rr * 0.34f, rr, 0.42f, v.seed, v.yaw, ASH, ASH_DARK, 0.8f * fade);
        }
        // An ash dome over the body, thickening as the veins drain.
        if (film > 0.04f) {
            Vec3 mound = bodyAxis().add(0, casterH * 0.5, 0);
            FxGeometry.sphereBand(fog, cam, mound, UP, (float) (casterH * 0.38 * scale),-1.1f,POLE,3,10,ASH_DARK,ASH,0.2f*film*fade,0.11f*film*fade);
        }

        if (t < costAt) return;
        // After the cost: smoke ribbons rising from the veins.
        float dawn = clamp01((t - costAt) / Math.max(2f, (endTick - costAt) * 0.5f));
        for (int i = 0; i < SMOKE_RIBBONS; i++) {
            // Stepping by 5 modulo 16 picks six distinct veins (0, 5, 10, 15, 4, 9), spread around
            // the body.
            Vein v = veins.get(i * 5 % veins.size());
            Vec3[] pts = new Vec3[SMOKE_POINTS];
            for (int p = 0; p < SMOKE_POINTS; p++) {
                float f = p / (float) (SMOKE_POINTS - 1);
                double sway = Math.sin(v.phase + t * 0.09 + f * 3.4) * casterH * 0.1 * f;
                pts[p] = v.seat.add(v.out.scale(sway)).add(0, casterH * 0.55 * f * dawn, 0);
            }
            FxGeometry.ribbon(fog, cam, left, up, pts, (float) (casterH * 0.07 * scale),
                    (float) (casterH * 0.02 * scale), ASH_DARK, SMOKE, 0.3f * dawn * fade, 0f);
        }
    }

    // ---------- geometry helpers ----------

    /** Strand world points for a vein: a bow outward from its seat toward the mouth, with a vertical wobble. */
    private Vec3[] strand(Vein v, Vec3 mouth, float t) {
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRAND_POINTS; i++) {
            float k = i / (float) (STRAND_POINTS - 1);
            Vec3 straight = v.seat.lerp(mouth, k);
            // The bow is zero at the seat and at the mouth, so the strand stays attached to both
            // ends.
            double bow = Math.sin(k * Math.PI) * v.len;
            double wob = Math.sin(v.phase + k * 6.0 + t * 0.3) * v.len * 0.3;
            pts[i] = straight.add(v.out.scale(bow)).add(0, wob, 0);
        }
        return pts;
    }

    private Vec3 onStrand(Vec3[] pts, float k) {
        float f = k * (pts.length - 1);
        // Capping i at length - 2 keeps i + 1 within the array when k is 1.
        int i = Math.min(pts.length - 2, (int) f);
        return pts[i].lerp(pts[i + 1], f - i);
    }

    /** The ragged beam body: segments whose ring radii widen toward the far end and are jittered per
     *  segment, each drawn as a dark outer and a brighter inner cylinder. */
    private void raggedBeam(VertexConsumer buf, Vec3 cam, Vec3 a, Vec3 b, float r, long seed, float alpha) {
        // The same seed gives the same ragged radii within a frame. Segment radii repeat across
        // frames until boilSeed is re-rolled.
        Random st = new Random(seed);
        Vec3 last = a;
        float girth = r * 0.55f;
        int n = BEAM_SEGMENTS;
        Vec3 step = b.subtract(a).scale(1.0 / n);
        for (int s = 0; s < n; s++) {
            Vec3 next = a.add(step.scale(s + 1));
            float frac = (s + 1) / (float) n;
            float grown = r * (0.62f + 0.48f * frac) * (float) (0.7 + st.nextDouble() * 0.6);
            // Dark body, then the brighter core.
            FxGeometry.cylinder(buf, cam, last, next, girth, grown, BEAM_SIDES,
                    VERDANT, EMERALD, alpha * 0.16f, alpha * 0.24f);
            FxGeometry.cylinder(buf, cam, last, next, girth * 0.6f, grown * 0.58f, BEAM_SIDES,
                    EMERALD, SAP, alpha * 0.30f, alpha * 0.38f);
            last = next;
            // Each segment starts at the radius where the last one ended, so the beam body stays
            // continuous despite the per-segment jitter.
            girth = grown;
        }
    }
}
