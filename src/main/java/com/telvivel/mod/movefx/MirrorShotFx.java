package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Illusioner's Mirror Shot.
 * <p>
 * Mirror plates light up one after another across the user's hull while the
 * muzzle gathers a glow. Then a spray of spinning mirror chips is fired at the
 * target's eyes. At the glare tick every chip stops and hangs around the eyes,
 * the first few shatter into splinters, and a blinding flash goes off. Once the
 * glare is over the remaining chips dull, drop to the floor and fade out.
 */
final class MirrorShotFx extends AbstractMoveFx {

    private static final int MIRROR = -854017;
    private static final int SILVER = -3417882;
    private static final int CHROME = -7363400;
    private static final int GUNMETAL = -11905437;
    private static final int MATTE = -9736072;
    private static final int GLINT = -1377281;
    private static final int WHITE = -1;

    /** Reference ticks for a nominal 46-tick cast; scaled to the real duration by {@link #beat}. */
    private static final int NOMINAL_TICKS = 46, POLISH_END = 16, FLIGHT_END = 28,
            GLARE_TICK = 30, GLARE_END = 36;
    /** Polish plates stamped across the hull, in the order they catch the silver. */
    private static final int PATCHES = 9;
    /** Chips fired. At the glare the first {@link #SHATTERED} burst into splinters;
     *  the rest hang around the eyes until they fall. */
    private static final int CHIPS = 14, SHATTERED = 7, SPLINTERS_PER_CHIP = 4;
    private static final int SPLINTER_LIFE = 10;
    private static final float CAP_LAT = 1.081f;
    private static final float CAP_SINK = 0.882f;
    private static final float GLARE_POWER = 1.3f, GLARE_TRAUMA = 0.7f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A polished plate tacked to the hull face: {@code at}=centre riding the facing
     *  normal, {@code u}/{@code v}=tangent frame, {@code w}/{@code h}=half-extents.
     *  {@code lit} is the tick the reflective face snaps out of the gunmetal. */
    private static final class Patch {
        Vec3 at, normal, u, v;
        float w, h;
        double phase;
        int lit;
    }

    /** One chip in flight. {@code squared} holds it around the eyes after the glare;
     *  {@code released} marks the start of its fall. {@code tumble} is the axis it
     *  spins about; {@code face} the current normal it shows. {@code dull} dims
     *  spent chips. */
    private static final class Chip {
        Vec3 at, prev, vel, face, spinU, spinV, tumble;
        float w, dull;
        double rate, phase;
        boolean squared, landed, shattered, released;
        /** Age at landing; drives the fade-out. */
        int landedAt;
    }

    /** Splinter shed when a chip shatters: {@code at}/{@code prev}=world
     *  position riding {@code vel}, {@code born}=age born, {@code w}=size. */
    private static final class Splinter {
        Vec3 at, prev, vel;
        float w;
        int born;
    }

    private final List<Patch> patches = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final AABB userBody;
    private final double unit;
    private final double hullH;
    private final double floorY;
    private final int polishEnd, flightEnd, glareTick, glareEnd; // ages, duration-scaled
    private float lens;      // muzzle glow, lit at the end of the polish
    private float glare;     // the glare flash at the eyes
    private boolean fired;
    private boolean blinded;

    MirrorShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The user's hull is estimated from the source height above the target's
        // floor; nothing here consults the player's model.
        this.floorY = targetBox.minY;
        // Hull height is at least 1.2 and otherwise 1.25 times the source's height above the
        // target's floor; its width is 0.42 of that, at least 0.55.
        double h = Math.max(1.2, Math.abs(source.y - floorY) * 1.25);
        double w = Math.max(0.55, h * 0.42);
        double feet = source.y - h * 0.72;
        Vec3 c = new Vec3(source.x, feet + h * 0.5, source.z);
        this.userBody = new AABB(c.subtract(w, h * 0.5, w), c.add(w, h * 0.5, w));
        this.hullH = h;
        // Size unit used for every offset and width below; it is never below 1 so effects stay
        // visible against a small body.
        this.unit = Math.max(1.0, Math.max(userBody.getYsize(), targetBox.getYsize()));

        this.polishEnd = beat(POLISH_END);
        // Each anchor is clamped past the one before it, so on short casts the flight still gets
        // at least 6 ticks and the glare at least 4, and the phases never collapse onto the same
        // tick.
        this.flightEnd = Math.max(polishEnd + 6, beat(FLIGHT_END));
        this.glareTick = Math.max(flightEnd + 1, beat(GLARE_TICK));
        this.glareEnd = Math.max(glareTick + 4, beat(GLARE_END));

        buildPatches();
    }

    /** Scale a reference-tick anchor into this cast's duration. */
    private int beat(int ref) {
        // Integer ref times duration is promoted to float before rounding; a 23-tick cast maps
        // POLISH_END 16 to 8, and the result is never below tick 1.
        return Math.max(1, Math.round(ref * duration / (float) NOMINAL_TICKS));
    }

    private void buildPatches() {
        for (int i = 0; i < PATCHES; i++) {
            Patch p = new Patch();
            // Walk a spiral over the hull so the plates tile it without doubling up.
            double a = i * 3.8830085198369844 + rnd.nextDouble() * 0.3;
            // Latitude cycles through five bands from -0.35 to 0.61 radians, so the plates sit
            // mostly around and above the hull's middle.
            double lat = (i % 5) / 5.0 * 1.2 - 0.35;
            Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat)).normalize();
            p.normal = out;
            p.at = userBody.getCenter().add(out.scale(hullH * 0.78));
            Vec3[] tg = planeAxes(out);
            p.u = tg[0];
            p.v = tg[1];
            p.w = (float) (hullH * 0.20 + rnd.nextDouble() * hullH * 0.08);
            p.h = p.w * (0.65f + rnd.nextFloat() * 0.5f);
            p.phase = rnd.nextDouble();
            // Catch the silver in stages: first run to last across the polish.
            p.lit = Math.max(1, Math.round(polishEnd * (0.10f + 0.78f * i / (PATCHES - 1))));
            patches.add(p);
        }
    }

    /** Ticks a plate takes to fully light once it catches. */
    private float polishRamp() {
        return Math.max(3f, polishEnd * 0.45f);
    }

    /** Plate visibility: full through the polish, then following the muzzle glow. */
    private float patchHold(float t) {
        // The argument is the partial-tick render time; after the polish the plates fade with the
        // decaying lens value instead of vanishing at once.
        return t <= polishEnd ? 1f : lens;
    }

    @Override
    protected void onTick() {
        // Both lights decay every tick, so setting them to 1 once is enough to give a flash that
        // fades out.
        glare *= 0.9f;
        lens *= 0.86f;

        if (age == 1) {
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8f, 1.15f);
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 1.5f);
        }

        // The polish phase returns early, so the shot, the chips and the splinters are only
        // touched after it.
        if (age <= polishEnd) {
            gatherSelf(0.7f);
            // The metal catches, one patch at a time: the crack of cold silver.
            for (Patch p : patches) {
                if (age == p.lit) {
                    sound(p.at, SoundEvents.GLASS_PLACE, 0.45f, 1.3f + rnd.nextFloat() * 0.5f);
                    sound(p.at, SoundEvents.COPPER_HIT, 0.3f, 1.7f);
                }
            }
            if (age % 3 == 0) {
                Patch p = patches.get(rnd.nextInt(patches.size()));
                mote(p.at.add(p.normal.scale(unit * 0.04)), p.normal.scale(0.03),
                        8, (float) (unit * 0.035), GLINT, SILVER, 0f, 0.95f);
            }
            if (age == polishEnd) {
                lens = 1f;
                sound(muzzle(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.9f);
                sound(muzzle(), SoundEvents.GLASS_HIT, 0.5f, 0.9f);
                thrustSelf(1.0f);
            }
            return;
        }

        // Fires once, on the first tick after the polish; fired keeps later ticks from respawning
        // chips.
        if (!fired) {
            fired = true;
            fireShot();
            sound(muzzle(), SoundEvents.GLASS_BREAK, 0.9f, 1.35f);
            sound(muzzle(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.5f);
            sound(muzzle(), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.95f);
            traumaNear(0.18f, 24);
        }

        if (age <= flightEnd) {
            if (age % 2 == 0) {
                sound(midField(), SoundEvents.GLASS_HIT, 0.3f, 1.4f + rnd.nextFloat() * 0.5f);
            }
        }

        if (age == glareTick) {
            // The glare: every chip stops around the eyes, the first few shatter.
            glare = 1f;
            blinded = true;
            // Chips are indexed in firing order, so the first SHATTERED fired are the ones that
            // burst; shattered chips are skipped by movement and rendering from then on.
            for (int i = 0; i < chips.size(); i++) {
                Chip ch = chips.get(i);
                ch.squared = true;
                ch.vel = Vec3.ZERO;
                if (i < SHATTERED) {
                    ch.shattered = true;
                    shatter(ch);
                }
            }
            strikeTarget(GLARE_POWER, React.WOOZY);
            traumaNear(GLARE_TRAUMA, 32);
            sound(eyeLine(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.6f);
            sound(eyeLine(), SoundEvents.GLASS_BREAK, 0.9f, 1.05f);
            sound(eyeLine(), SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.45f);
            for (int i = 0; i < 18; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(eyeLine().add(out.scale(unit * 0.3)),
                        out.scale(0.10 + rnd.nextDouble() * 0.16),
                        14 + rnd.nextInt(10), (float) (unit * 0.05),
                        WHITE, SILVER, 0.004f, 0.94f);
            }
        }
        if (age > glareTick && age <= glareEnd) {
            pressTarget(0.3f);
            if (age % 3 == 0) sound(eyeLine(), SoundEvents.COPPER_HIT, 0.28f, 1.8f + rnd.nextFloat() * 0.2f);
        }

        // Dim the chips once the glare is over.
        if (age > glareEnd) {
            // Dullness reaches 1 ten ticks after the glare; renderChipLight drops the flare once
            // shine falls to 0.05 or below.
            for (Chip ch : chips) ch.dull = Math.min(1f, ch.dull + 0.1f);
        }

        advanceChips();
        advanceSplinters();
    }

    /** A shattered chip bursts into splinters at the eyes. */
    private void shatter(Chip ch) {
        Vec3 eyes = eyeLine();
        for (int i = 0; i < SPLINTERS_PER_CHIP; i++) {
            Splinter s = new Splinter();
            s.at = eyes.add(jitter(unit * 0.12));
            s.prev = s.at;
            s.vel = jitter(1.0).normalize().scale(0.18 + rnd.nextDouble() * 0.12);
            s.w = ch.w * 0.35f;
            s.born = age;
            splinters.add(s);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Splinters live exactly SPLINTER_LIFE ticks after birth; they are removed before
            // moving, so a removed splinter is never rendered.
            if (age - s.born >= SPLINTER_LIFE) {
                it.remove();
                continue;
            }
            s.prev = s.at;
            // Drag of 0.94 per tick plus a small constant pull downward gives a short arc that
            // sags.
            s.vel = s.vel.scale(0.94).add(0, -0.012, 0);
            s.at = s.at.add(s.vel);
        }
    }

    /** The muzzle, a touch forward of the source. */
    private Vec3 muzzle() {
        return orbAnchor(source.add(dir.scale(unit * 0.28)));
    }

    private Vec3 eyeLine() {
        // The eyes sit just under the crown, pulled back toward the shooter.
        Vec3 crown = new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.22, targetCenter.z);
        return crown.subtract(dir.scale(Math.max(0.35, targetBox.getSize() * 0.35)));
    }

    private Vec3 midField() {
        return muzzle().add(eyeLine().subtract(muzzle()).scale(0.5));
    }

    /** Fire {@link #CHIPS} chips at the eyes, each aimed at a point fanned around
     *  the aim line so they arrive spread around the face. */
    private void fireShot() {
        Vec3 from = muzzle();
        Vec3 aim = eyeLine();
        // Travel is at least 4 ticks, so each velocity covers the distance to its fanned aim point
        // in that many ticks and chips arrive near the end of the flight.
        int travel = Math.max(4, flightEnd - polishEnd);
        for (int i = 0; i < CHIPS; i++) {
            Chip ch = new Chip();
            // Spawn spread across the muzzle ring, fan out around the face.
            ch.at = from.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(unit * 0.10));
            ch.prev = ch.at;
            // The index times a fixed step spaces the chips around the aim line in a fan instead
            // of a random cluster.
            Vec3 spread = aroundAim(i * 0.4487989505128276)
                    .scale(unit * (0.25 + rnd.nextDouble() * 0.55));
            ch.vel = aim.add(spread).subtract(ch.at).scale(1.0 / travel);
            ch.w = (float) (unit * (0.10 + rnd.nextDouble() * 0.07));
            ch.tumble = jitter(1.0).normalize();
            Vec3[] t = planeAxes(ch.tumble);
            ch.spinU = t[0];
            ch.spinV = t[1];
            ch.rate = 0.22 + rnd.nextDouble() * 0.30;
            ch.phase = rnd.nextDouble() * Math.PI * 2;
            ch.face = ch.spinU; // a flat throwing star to start
            chips.add(ch);
        }
    }

    private void advanceChips() {
        for (Chip ch : chips) {
            // prev is updated before any early exit, so landed chips interpolate to zero motion
            // instead of replaying their last step.
            ch.prev = ch.at;
            if (ch.landed || ch.shattered) continue;

            // This branch goes before the held case, so a squared chip starts falling once the
            // glare ends.
            if (age > glareEnd) {
                // After the glare the chips drop, each with a small random drift,
                // spinning until they rest on the floor.
                if (!ch.released) {
                    ch.released = true;
                    ch.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.05, -0.06,
                            (rnd.nextDouble() - 0.5) * 0.05);
                }
                ch.vel = ch.vel.scale(0.985).add(0, -0.055, 0);
                ch.at = ch.at.add(ch.vel);
                ch.phase += ch.rate * 1.4;
                ch.face = ch.spinU.scale(Math.cos(ch.phase)).add(ch.spinV.scale(Math.sin(ch.phase))).normalize();
                // The resting height sits slightly above the floor by the chip's size, so the flat
                // chip does not sink into the ground.
                double rest = floorY + ch.w * 0.12;
                if (ch.at.y <= rest) {
                    ch.at = new Vec3(ch.at.x, rest, ch.at.z);
                    ch.landed = true;
                    ch.landedAt = age;
                    ch.face = UP;
                    sound(ch.at, SoundEvents.COPPER_HIT, 0.3f, 1.5f + rnd.nextFloat() * 0.4f);
                }
                continue;
            }

            if (ch.squared) {
                // Held in a ring around the eyes with a slight bob, each chip
                // turned to face them.
                Vec3 want = eyeLine().add(aroundAim(ch.phase).scale(unit * 0.55))
                        .add(0, Math.sin(age * 0.18 + ch.phase) * unit * 0.08, 0);
                // Eases 24% of the way toward its ring slot each tick instead of snapping, so
                // chips glide from the flight into the ring.
                ch.at = ch.at.add(want.subtract(ch.at).scale(0.24));
                ch.vel = Vec3.ZERO;
                Vec3 toFace = eyeLine().subtract(ch.at);
                // If the chip sits on the eye point the old face is kept, which avoids normalizing
                // a zero vector.
                ch.face = toFace.lengthSqr() < 1.0e-6 ? ch.face : toFace.normalize();
                continue;
            }

            ch.at = ch.at.add(ch.vel);
            ch.phase += ch.rate;
            ch.face = ch.spinU.scale(Math.cos(ch.phase)).add(ch.spinV.scale(Math.sin(ch.phase))).normalize();
        }
    }

    @Override
    protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float t) {
        renderPolish(v, cam, right, up, t);
        renderLens(v, cam, right, up, t);
        renderChipLight(v, cam, right, up, t);
        renderSplinters(v, cam, t);
        renderGlare(v, cam, t);
    }

    /** The plates: an outline shifting from gunmetal to mirror, with a bright
     *  seam sweeping across its width. */
    private void renderPolish(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float t) {
        float hold = patchHold(t);
        if (hold <= 0.04f) return;
        for (Patch p : patches) {
            float k = Math.max(0f, Math.min(1f, (t - p.lit) / polishRamp()));
            if (k <= 0f) continue;
            int rim = FxGeometry.lerpColor(GUNMETAL, MIRROR, k);
            float a = (0.35f + 0.5f * k) * hold * fade;
            outlinePlate(v, cam, right, up, p.at, p.u, p.v, p.w, p.h, rim, a);
            // The sweep: a bright seam riding across the plate.
            double band = ((t * 0.09 + p.phase) % 1.0) * 2.0 - 1.0;
            Vec3 c = p.at.add(p.u.scale(band * p.w));
            FxGeometry.segment(v, cam, right, up, c.subtract(p.v.scale(p.h)),
                    c.add(p.v.scale(p.h)), p.w * 0.22f, WHITE, 0.8f * k * hold * fade);
        }
    }

    /** The muzzle glow lit at the end of the polish, with faint streaks from
     *  each plate to the muzzle. */
    private void renderLens(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (lens <= 0.04f) return;
        Vec3 m = muzzle();
        float r = (float) (unit * 0.24 * lens);
        FxGeometry.disc(v, cam, m, dir, r, 16, WHITE, SILVER, 0.85f * lens * fade, 0.20f * lens * fade);
        FxGeometry.sphereBand(v, cam, m, dir, r * 0.75f, -0.5f, 0.5f, 2, 16,
                SILVER, MIRROR, 0.4f * lens * fade, 0.7f * lens * fade);
        MoveFxDraw.camRing(v, cam, right, up, m, r * 1.25f, r * 0.16f, GLINT, 0.6f * lens * fade, 22);
        // Streaks: one from each plate to the muzzle.
        for (Patch p : patches) {
            FxGeometry.segment(v, cam, right, up, p.at, m, (float) (unit * 0.025),
                    SILVER, 0.35f * lens * fade);
        }
    }

    private void renderChipLight(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (chips.isEmpty()) return;
        // The fraction into the current tick, clamped to 0..1, used to interpolate between prev
        // and at.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3 eyes = eyeLine();
        for (Chip ch : chips) {
            if (ch.shattered) continue;
            Vec3 at = ch.prev.lerp(ch.at, pt);
            // A dulled or landed chip carries no flare.
            float shine = 1f - ch.dull;
            if (shine <= 0.05f || ch.landed) continue;
            // Its flare is the camera catching the face — only when it turns that way.
            Vec3 toCam = cam.subtract(at);
            // Facing uses the absolute value, so either side of the chip flashes, and only within
            // about 26 degrees of the camera.
            double facing = toCam.lengthSqr() < 1.0e-6 ? 0 : Math.abs(toCam.normalize().dot(ch.face));
            if (facing < 0.90) continue;
            // Maps facing from 0.90..1 onto a heat of 0..1, so the flare fades in as the face
            // turns to the camera.
            float hot = (float) ((facing - 0.90) / (1.0 - 0.90)) * shine;
            FxGeometry.cylinder(v, cam, at, eyes, ch.w * 0.30f, ch.w * 0.02f, 6,
                    WHITE, GLINT, 0.9f * hot * fade, 0f);
            MoveFxDraw.camArc(v, cam, right, up, at, ch.w * 1.05f, ch.w * 0.16f,
                    WHITE, 0.8f * hot * fade, 5, ch.phase, ch.phase + 1.7);
        }
    }

    private void renderSplinters(VertexConsumer v, Vec3 cam, float t) {
        if (splinters.isEmpty()) return;
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter s : splinters) {
            float k = Math.max(0f, Math.min(1f, (t - s.born) / (float) SPLINTER_LIFE));
            Vec3 at = s.prev.lerp(s.at, pt);
            Vec3 run = s.vel.lengthSqr() < 1.0e-6 ? UP : s.vel.normalize();
            FxGeometry.shard(v, cam, at, at.add(run.scale(s.w * 3.2)),
                    s.w * (1f - k * 0.5f), SILVER, WHITE, (1f - k) * fade);
        }
    }

    /** The blinding flash at the eyes: beams from each held chip, a disc facing
     *  the shooter and a swelling halo. */
    private void renderGlare(VertexConsumer v, Vec3 cam, float t) {
        if (!blinded || glare <= 0.03f) return;
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3 eyes = eyeLine();
        // Grows as the glare fades.
        float k = 1f - glare;
        int drawn = 0;
        for (Chip ch : chips) {
            // The counter only grows for chips that pass the earlier checks, so at most 14 beams
            // are drawn.
            if (ch.shattered || ch.landed || drawn++ >= 14) continue;
            Vec3 at = ch.prev.lerp(ch.at, pt);
            FxGeometry.cylinder(v, cam, at, eyes, ch.w * 0.16f, ch.w * 0.04f, 4,
                    WHITE, GLINT, 0.8f * glare * fade, 0.15f * glare * fade);
        }
        FxGeometry.disc(v, cam, eyes.subtract(dir.scale(unit * 0.04)), dir.scale(-1),
                (float) (unit * (0.50 + k * 1.6)), 20, WHITE, MIRROR,
                0.75f * glare * fade, 0f);
        FxGeometry.sphereBand(v, cam, eyes, UP, (float) (unit * 0.35 * (0.6f + k)), -1.5707964f, 1.5707964f,
                2, 12, MIRROR, WHITE, 0.25f * glare * fade, 0.45f * glare * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f right, Vector3f up, float t) {
        double pt = Math.max(0, Math.min(1, t - age));
        // After the polish the plates fade with the muzzle glow.
        float hold = patchHold(t);
        if (hold > 0.04f) {
            for (Patch p : patches) {
                float k = Math.max(0f, Math.min(1f, (t - p.lit) / polishRamp()));
                if (k <= 0f) continue;
                int face = FxGeometry.lerpColor(GUNMETAL, SILVER, k);
                plate(fog, cam, p.at, p.u, p.v, p.w, p.h, face, 0.85f * hold * fade);
            }
        }
        for (Chip ch : chips) {
            if (ch.shattered) continue;
            Vec3 at = ch.prev.lerp(ch.at, pt);
            int face = FxGeometry.lerpColor(SILVER, MATTE, ch.dull);
            int back = FxGeometry.lerpColor(CHROME, GUNMETAL, ch.dull);
            // Landed chips fade out over 40 ticks.
            float a = (ch.landed ? Math.max(0f, 1f - (age - ch.landedAt) / 40f) : 1f) * fade;
            // Seen edge-on a chip is a sliver, so read it as a shell
            // rather than a flat sprite.
            mirrorShell(fog, cam, at, ch.face, ch.w, face,
                    FxGeometry.lerpColor(face, MIRROR, 0.5f), 0.9f * a);
            FxGeometry.disc(fog, cam, at.subtract(ch.face.scale(ch.w * 0.1)), ch.face,
                    ch.w * 0.98f, 10, back, back, 0.9f * a, 0.9f * a);
        }
    }

    // --- silverchip shapes ---------------------------------------------------

    /** A chip as a shallow dome on its leading face: a {@link FxGeometry#sphereBand}
     *  cap of a larger sphere, rim colour at the edge and crown colour at the pole. */
    private static void mirrorShell(VertexConsumer v, Vec3 cam, Vec3 at, Vec3 face, float w,
                                    int rimColor, int crownColor, float alpha) {
        Vec3 n = face.lengthSqr() < 1.0e-9 ? UP : face.normalize();
        // Radius 2.13w with a cap from latitude CAP_LAT to the pole gives a rim radius near w, so
        // the dome matches the backing disc.
        float r = w * 2.13f;                 // sphere radius; the cap's rim lands at w
        // The sphere's pole on the facing axis, its centre sunk behind the chip.
        Vec3 centre = at.subtract(n.scale(r * CAP_SINK));
        FxGeometry.sphereBand(v, cam, centre, n, r, CAP_LAT, 1.5707964f, 2, 10, rimColor, crownColor,
                alpha, alpha);
    }

    private static void plate(VertexConsumer v, Vec3 cam, Vec3 at, Vec3 u, Vec3 vax,
                              float w, float h, int color, float alpha) {
        Vec3 a = at.add(u.scale(-w)).add(vax.scale(-h));
        Vec3 b = at.add(u.scale(w)).add(vax.scale(-h));
        Vec3 c = at.add(u.scale(w)).add(vax.scale(h));
        Vec3 d = at.add(u.scale(-w)).add(vax.scale(h));
        FxGeometry.quadFace(v, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }

    private static void outlinePlate(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up,
                                     Vec3 at, Vec3 u, Vec3 vax, float w, float h, int color, float alpha) {
        Vec3 a = at.add(u.scale(-w)).add(vax.scale(-h));
        Vec3 b = at.add(u.scale(w)).add(vax.scale(-h));
        Vec3 c = at.add(u.scale(w)).add(vax.scale(h));
        Vec3 d = at.add(u.scale(-w)).add(vax.scale(h));
        // Edge thickness is a tenth of the half-width, but never below 0.012 so small plates still
        // show an outline.
        float thin = Math.max(0.012f, w * 0.1f);
        FxGeometry.segment(v, cam, right, up, a, b, thin, color, alpha);
        FxGeometry.segment(v, cam, right, up, b, c, thin, color, alpha);
        FxGeometry.segment(v, cam, right, up, c, d, thin, color, alpha);
        FxGeometry.segment(v, cam, right, up, d, a, thin, color, alpha);
    }

    private static Vec3[] planeAxes(Vec3 normal) {
        Vec3 n = normal.lengthSqr() < 1.0e-9 ? UP : normal.normalize();
        // Switches the reference axis when the normal is near vertical, so the cross product never
        // collapses toward zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        // u and v are unit vectors perpendicular to the normal and to each other, giving an
        // orthonormal frame for the plate.
        Vec3 v = n.cross(u).normalize();
        return new Vec3[] { u, v };
    }
}
