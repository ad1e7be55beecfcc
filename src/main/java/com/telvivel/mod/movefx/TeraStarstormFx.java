package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;

import org.joml.Vector3f;

/**
 * Tera Starstorm: a crystal crown locks facet by facet over the caster, opens
 * a sky aperture above the target and rains prismatic stars, ending with one
 * big star that knocks the target down. Small stars that land on or near the
 * target strike it lightly.
 */
final class TeraStarstormFx extends AbstractMoveFx {

    private static final int NIGHT = 0xFF06050F, NIGHT_EDGE = 0xFF171233;
    private static final int INDIGO = 0xFF2E2478;
    private static final int STAR = 0xFFFFFFFF, PALE = 0xFFDCE6FF;
    /** Terastal palette — one color per facet of the crown. */
    private static final int[] PRISM = {
            0xFFFF6FA8, 0xFFFFC46A, 0xFF9BFF8C, 0xFF7FE8FF, 0xFF9C8CFF,
            0xFFFFF4C8, 0xFFFF8CE0, 0xFF8CFFD2, 0xFFFFD98C};

    // Nominal timeline in ticks; beat() scales it to the actual duration.
    private static final int NOMINAL = 62;
    private static final int CROWN_END = 18, OPEN_AT = 18, OPEN_END = 32;
    private static final int STORM_AT = 32, STORM_END = 48, CLOSE_AT = 48;
    private static final int MOVE_END = 62;

    private static final int FACETS = 9;
    private static final int LOCK_TICKS = 5;
    private static final int FACET_SIDES = 6;

    /** Fixed star points inside the sky aperture, laid out once from a fixed seed. */
    private static final int SKY_STARS = 16;
    private static final int RIM_SEGMENTS = 30;
    private static final int DISC_SIDES = 26;

    private static final int STARS = 22, FALL_MAX = 10, BIG_FALL = 12;
    private static final int SMALL_FALL_MIN = 6, SMALL_FALL_SPAN = 5;
    private static final int STAR_RATE = 3;
    private static final int TAIL_POINTS = 7;
    private static final int LAND_LIFE = 12, MAX_LANDINGS = 24;

    private static final float POLE = 1.5708F;
    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

    private static final class Facet {
        double ring, spin;
        int born, color;
        net.minecraft.world.phys.Vec3 drift;
    }

    private static final class Star {
        net.minecraft.world.phys.Vec3 from, to, bow, tumbleU, tumbleV;
        double spin;
        int born, fall, color;
        boolean big, onBody, landed;
    }

    private static final class Landing {
        net.minecraft.world.phys.Vec3 at;
        int born, color;
        boolean big;
    }

    private final List<Facet> facets = new ArrayList<>();
    private final List<Star> stars = new ArrayList<>();
    private final List<Landing> landings = new ArrayList<>();

    /** Deterministic Pokémon sky, built once. */
    private final Random skySeed = new Random(5902768L);
    private final double[] skyU = new double[SKY_STARS];
    private final double[] skyV = new double[SKY_STARS];
    private final double[] skyPhase = new double[SKY_STARS];

    private final double groundY;
    private final double casterH;

    private final int crownEnd, openAt, openEnd, stormAt, stormEnd;
    private final int closeAt, endTick;

    /** Sky center above the target, re-seated each tick until the storm
     *  starts, then frozen. */
    private net.minecraft.world.phys.Vec3 skyAt;
    private float boom;
    private int spawned;
    private int bigLandsAt = -1;
    /** Set once the crown has flashed open, so that burst fires a single time. */
    private boolean opened;
    private boolean finished;

    TeraStarstormFx(net.minecraft.world.phys.Vec3 source, net.minecraft.world.entity.Entity target,
                    net.minecraft.world.phys.Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        groundY = targetBox.minY;
        // Crown height follows the caster's height above the target's ground, clamped to 1.2..4.0;
        // e.g. a 1.6 gap gives 2.0.
        casterH = Math.max(1.2, Math.min(4.0, Math.abs(source.y - groundY) * 1.25));

        // Each phase boundary is clamped to start no earlier than the previous one ends, so the
        // beats stay ordered even when a short duration squeezes the scaled timeline.
        crownEnd = Math.max(6, beat(CROWN_END));
        openAt = Math.max(crownEnd, beat(OPEN_AT));
        openEnd = Math.max(openAt + 4, beat(OPEN_END));
        stormAt = Math.max(openEnd, beat(STORM_AT));
        stormEnd = Math.max(stormAt + 8, beat(STORM_END));
        closeAt = Math.max(stormEnd, beat(CLOSE_AT));
        // The end never exceeds the real duration, but otherwise leaves at least 8 ticks after the
        // close begins for the sky and crown to fade.
        endTick = Math.min(duration, Math.max(closeAt + 8, beat(MOVE_END)));

        skyAt = skySeat();

        for (int i = 0; i < SKY_STARS; i++) {
            double a = skySeed.nextDouble() * Math.PI * 2;
            // The square root spreads the points evenly over the disc area rather than bunching
            // them at the center; 0.84 keeps them inside the rim.
            double r = Math.sqrt(skySeed.nextDouble()) * 0.84;
            skyU[i] = Math.cos(a) * r;
            skyV[i] = Math.sin(a) * r;
            skyPhase[i] = skySeed.nextDouble() * Math.PI * 2;
        }
        for (int i = 0; i < FACETS; i++) {
            Facet f = new Facet();
            f.ring = (Math.PI * 2 / FACETS) * i;
            // Facets are staggered so the last one still finishes its LOCK_TICKS ramp by crownEnd;
            // e.g. crownEnd 18 gives births 1,2,3,...,12 spread over 13 ticks.
            f.born = Math.max(1, 1 + Math.round((float) i * (crownEnd - LOCK_TICKS) / FACETS));
            f.color = PRISM[i % PRISM.length];
            f.drift = new net.minecraft.world.phys.Vec3(Math.cos(f.ring), 0.55, Math.sin(f.ring)).normalize();
            f.spin = (rnd.nextDouble() - 0.5) * 0.3;
            facets.add(f);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, never below 1; e.g. duration 31 makes
        // beat(18) = round(18*31/62) = 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    /** Smoothstep — the basis of every ramp in this move. */
    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    /** u/v frame spanning the plane perpendicular to {@code axis}. */
    private static net.minecraft.world.phys.Vec3[] frameOf(net.minecraft.world.phys.Vec3 axis) {
        // A zero-length axis falls back to straight up so the cross products below stay defined.
        net.minecraft.world.phys.Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The reference switches to +X when the axis is nearly vertical, because crossing with a
        // parallel UP would give a zero vector.
        net.minecraft.world.phys.Vec3 ref = Math.abs(a.y) < 0.9
                ? UP : new net.minecraft.world.phys.Vec3(1, 0, 0);
        net.minecraft.world.phys.Vec3 u = a.cross(ref).normalize();
        net.minecraft.world.phys.Vec3 v = a.cross(u).normalize();
        return new net.minecraft.world.phys.Vec3[]{u, v};
    }

    /** The caster stands on the ground; source may be eye-level or worse. */
    private net.minecraft.world.phys.Vec3 casterFeet() {
        return new net.minecraft.world.phys.Vec3(source.x, groundY, source.z);
    }

    private net.minecraft.world.phys.Vec3 crownCenter() {
        return casterFeet().add(0, casterH * 0.98, 0);
    }

    private double crownRadius() {
        return casterH * 0.30;
    }

    private double span() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Sky seat: above the target's head, pulled back along the dash direction. */
    private net.minecraft.world.phys.Vec3 skySeat() {
        double up = Math.max(5.5, targetBox.getYsize() * 2.6 + 3.5);
        return new net.minecraft.world.phys.Vec3(targetCenter.x, groundY + up, targetCenter.z)
                .subtract(dir.scale(span() * 0.7));
    }

    /** Radius of the fully open sky aperture. */
    private float apertureR() {
        return (float) Math.max(2.4, span() * 2.0) * scale;
    }

    /** How open the sky is right now: 0 closed, 1 fully open. */
    private float aperture(float t) {
        if (t < openAt) return 0;
        if (t < closeAt) return ease(clamp01((t - openAt) / Math.max(2, openEnd - openAt)));
        // The close ramp divides by two ticks fewer than shed() does, so the sky is fully shut
        // slightly before the crown has fully drifted away.
        return Math.max(0, 1 - ease(clamp01((t - closeAt) / Math.max(3, endTick - closeAt - 2))));
    }

    private net.minecraft.world.phys.Vec3 skyCenter(float t) {
        float k = ease(clamp01((t - openAt) / Math.max(2, openEnd - openAt)));
        return crownCenter().lerp(skyAt, k);
    }

    /** Normal of the sky aperture: up and tilted back toward the caster. */
    private net.minecraft.world.phys.Vec3 skyNormal() {
        // Leaning the normal against the dash direction tilts the aperture back toward the caster;
        // a zero-length result falls back to straight up.
        net.minecraft.world.phys.Vec3 n = new net.minecraft.world.phys.Vec3(-dir.x * 0.85, 0.55, -dir.z * 0.85);
        return n.lengthSqr() < 1.0e-6 ? UP : n.normalize();
    }

    /** 0..1 for one terastal facet being locked into the crown. */
    private float locked(Facet f, float t) {
        return ease(clamp01((t - f.born) / LOCK_TICKS));
    }

    /** 0..1 — the crown folding open as the sky appears. */
    private float tipped(float t) {
        if (t < openAt) return 0;
        return ease(clamp01((t - openAt) / Math.max(2, openEnd - openAt)));
    }

    /** 0..1 — the crown drifting apart as the sky closes. */
    private float shed(float t) {
        if (t < closeAt) return 0;
        return clamp01((t - closeAt) / Math.max(3, endTick - closeAt));
    }

    /** {base, tip} world endpoints of one facet right now. While locking it is
     *  a needle at the ring radius; locked it is a spire; shed it drifts away. */
    private net.minecraft.world.phys.Vec3[] facetEnds(Facet f, float t) {
        net.minecraft.world.phys.Vec3 c = crownCenter();
        net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(Math.cos(f.ring), 0, Math.sin(f.ring));
        float k = locked(f, t);
        float tip = tipped(t);
        double r = crownRadius();

        // Base rides the ring collar and sinks into the head while unlocked.
        net.minecraft.world.phys.Vec3 base = c.add(out.scale(r))
                .subtract(0, casterH * 0.30 * (1 - k), 0);
        // Tip: leaning further outward as the crown tips open.
        double len = casterH * (0.06 + 0.20 * tip);
        // The tip rises only as the facet locks (k), and it flattens and reaches outward as the
        // crown tips open.
        net.minecraft.world.phys.Vec3 point = base.add(out.scale(len)).add(0, casterH * (0.26 - 0.10 * tip) * k, 0);

        float drift = shed(t);
        if (drift > 0) {
            net.minecraft.world.phys.Vec3 away = f.drift.scale(casterH * 2.4 * drift);
            base = base.add(away);
            point = point.add(away).add(f.drift.scale(casterH * 0.10));
        }
        return new net.minecraft.world.phys.Vec3[]{base, point};
    }

    @Override
    protected void onTick() {
        // The sky follows the target only until the storm starts, so star start points do not
        // slide while stars are falling.
        if (age < stormAt) skyAt = skySeat();

        if (age == 1) {
            channelSelf(crownEnd + 6);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.75f, 0.8f);
        }

        // ── Beat 1: the crown locks, facet by facet, THEN flashes open.
        if (age <= crownEnd) crownAct();
        else if (!opened) {
            // One-shot: the crown flashes open.
            opened = true;
            thrustSelf(0);
            sound(crownCenter(), SoundEvents.CONDUIT_ACTIVATE, 0.9f, 0.6f);
            sound(crownCenter(), SoundEvents.BEACON_ACTIVATE, 0.75f, 0.55f);
            sound(crownCenter(), SoundEvents.GLASS_BREAK, 0.6f, 0.65f);
            traumaNear(0.22f, 30);
        }

        // ── Beat 2: the sky opens above.
        if (age > crownEnd && age < stormAt) openAct();

        // ── Beat 3: stars fall, with one great one last.
        if (age >= stormAt && age <= stormEnd) stormAct();

        // ── Beat 4: the sky closes and the crystal is spent.
        if (age >= closeAt) closeAct();

        // Brace the caster through the storm, harder around the big star's landing.
        if (age >= stormAt && age <= Math.max(stormEnd, bigLandsAt + 1)) {
            boolean hit = bigLandsAt >= 0 && Math.abs(age - bigLandsAt) <= 1;
            braceSelf(hit ? 0.9f : 0.5f);
        }

        advanceStars();
        landings.removeIf(l -> age - l.born > LAND_LIFE);
        boom *= 0.88f;
    }

    private void crownAct() {
        gatherSelf(0.45f + 0.50f * clamp01((float) age / crownEnd));
        for (Facet f : facets) {
            // Each facet chimes and sparks once, on the exact tick its lock ramp completes.
            if (age != f.born + LOCK_TICKS) continue;
            net.minecraft.world.phys.Vec3 at = facetEnds(f, age)[1];
            sound(at, SoundEvents.GLASS_PLACE, 0.32f, (float) (1 + f.ring / 6.3));
            // Recovers the facet index from its ring angle; only every third facet adds the
            // amethyst layer.
            if ((int) (f.ring / (Math.PI * 2 / FACETS)) % 3 == 0) {
                sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.36f, (float) (1.1 + f.ring / 8.0));
            }
            for (int i = 0; i < 4; i++) {
                mote(at.add(jitter(casterH * 0.06)), jitter(0.05).add(0, 0.02, 0), 9,
                        (float) (casterH * 0.035), f.color, PALE, 0.002f, 0.94f);
            }
        }

        // A spark off a random facet tip every few ticks.
        if (age % 4 == 0) {
            Facet f = facets.get(rnd.nextInt(facets.size()));
            mote(facetEnds(f, age)[1], jitter(0.04),
                    8, (float) (casterH * 0.03), PALE, f.color, 0, 0.95f);
        }

        traumaNear(0.03f, 20);
    }

    private void openAct() {
        float open = aperture(age);
        net.minecraft.world.phys.Vec3 c = skyCenter(age);

        // Prismatic motes on the aperture rim, drifting inward.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            net.minecraft.world.phys.Vec3[] fr = frameOf(skyNormal());
            net.minecraft.world.phys.Vec3 on = c.add(fr[0].scale(Math.cos(a) * apertureR() * open))
                    .add(fr[1].scale(Math.sin(a) * apertureR() * open));
            mote(on, fr[0].scale(Math.cos(a) * -0.04).add(fr[1].scale(Math.sin(a) * -0.04)),
                    10, (float) (casterH * 0.04), PRISM[rnd.nextInt(PRISM.length)], PALE, 0, 0.96f);
        }

        if (age % 5 == 0) {
            sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 0.7f + open * 0.8f);
        }
        // The aperture gains voice as it opens: bells climbing in pitch.
        if (age % 7 == 0) {
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 0.6f + open * 0.9f);
        }
    }

    private void stormAct() {
        // The final 10 storm ticks are held back for the big star's launch, with at least one tick
        // of small launches.
        int launchEnd = Math.max(stormAt + 1, stormEnd - 10);
        if (age < launchEnd) {
            // Launch count ramps linearly toward STARS-1 over the launch window, with at most
            // STAR_RATE stars per tick; the last slot is reserved for the big star.
            int want = Math.round((STARS - 1) * clamp01((float) (age - stormAt + 1) / (launchEnd - stormAt)));
            int room = STAR_RATE;
            while (spawned < want && spawned < STARS - 1 && room-- > 0) {
                stars.add(makeStar(false));
                spawned++;
                sound(skyCenter(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1.3f + rnd.nextFloat() * 0.6f);
            }
        } else if (spawned < STARS) {
            // The big star goes out last, after any remaining small ones.
            while (spawned < STARS - 1) {
                stars.add(makeStar(false));
                spawned++;
            }
            Star big = makeStar(true);
            stars.add(big);
            // Records the landing tick so the caster's brace can peak around it, even after
            // stormEnd.
            bigLandsAt = big.born + big.fall;
            spawned = STARS;
            sound(skyCenter(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.60f, 0.55f);
            sound(skyCenter(age), SoundEvents.AMETHYST_CLUSTER_PLACE, 0.55f, 0.6f);
        }

        if (age % STAR_RATE == 0) {
            sound(skyCenter(age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.20f, 1.5f + rnd.nextFloat() * 0.4f);
        }
        traumaNear(0.06f, 30);
    }

    private Star makeStar(boolean big) {
        Star s = new Star();
        net.minecraft.world.phys.Vec3 c = skyCenter(age);
        net.minecraft.world.phys.Vec3[] fr = frameOf(skyNormal());
        // The 0.88 factor keeps spawn points just inside the rim drawn at the full aperture
        // radius.
        double a = rnd.nextDouble() * Math.PI * 2, r = Math.sqrt(rnd.nextDouble()) * apertureR() * 0.88;
        s.from = c.add(fr[0].scale(Math.cos(a) * r)).add(fr[1].scale(Math.sin(a) * r));

        if (big) {
            // Aimed at the target's feet.
            s.to = new net.minecraft.world.phys.Vec3(targetCenter.x, groundY + 0.1, targetCenter.z);
            s.onBody = true;
        } else {
            double la = rnd.nextDouble() * Math.PI * 2;
            double lr;
            // About one in three small stars is aimed inside the body reach and always counts as a
            // hit; the rest scatter up to 3.6 spans away.
            if (rnd.nextInt(3) == 0) {
                lr = Math.sqrt(rnd.nextDouble()) * bodyReach() * 0.85;
                s.onBody = true;
            } else {
                lr = Math.sqrt(rnd.nextDouble()) * span() * 3.6;
            }
            s.to = new net.minecraft.world.phys.Vec3(targetCenter.x + Math.cos(la) * lr,
                    groundY + 0.1, targetCenter.z + Math.sin(la) * lr);
        }

        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-dir.z, 0, dir.x);
        s.bow = side.scale((rnd.nextDouble() - 0.5) * span() * 1.4);
        net.minecraft.world.phys.Vec3[] tf = frameOf(s.to.subtract(s.from));
        s.tumbleU = tf[0];
        s.tumbleV = tf[1];
        s.spin = 0.18 + rnd.nextDouble() * 0.24;
        s.born = age;
        s.fall = big ? BIG_FALL : SMALL_FALL_MIN + rnd.nextInt(SMALL_FALL_SPAN);
        s.color = big ? STAR : PRISM[rnd.nextInt(PRISM.length)];
        s.big = big;
        return s;
    }

    /** Horizontal reach of the target's body, for counting a landing as a hit. */
    private double bodyReach() {
        return Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.65;
    }

    /** Where a star is right now: eased fall along a bowed line. */
    private net.minecraft.world.phys.Vec3 starAt(Star s, float t) {
        float k = clamp01((t - s.born) / s.fall);
        // Squaring the progress makes the fall accelerate toward the ground, while the sine bow is
        // zero at both ends, so each star starts and lands exactly on its endpoints.
        float f = k * k; // fast at the end, like gravity
        return s.from.lerp(s.to, f).add(s.bow.scale(Math.sin(k * Math.PI)));
    }

    private void advanceStars() {
        java.util.Iterator<Star> it = stars.iterator();
        while (it.hasNext()) {
            Star s = it.next();
            // A star stays in the list for LAND_LIFE ticks after it lands; land() runs only once,
            // guarded by the landed flag.
            if (age - s.born < s.fall) continue;
            if (!s.landed) {
                s.landed = true;
                land(s);
            }
            if (age - s.born > s.fall + LAND_LIFE) it.remove();
        }
    }

    private void land(Star s) {
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(s.to.x, groundY + 0.05, s.to.z);
        while (landings.size() >= MAX_LANDINGS) landings.remove(0);
        Landing l = new Landing();
        l.at = at;
        l.born = age;
        l.color = s.color;
        l.big = s.big;
        landings.add(l);

        if (s.big) {
            // Marks the move as resolved so a later miss no longer retargets the big star.
            finished = true;
            boom = 1;
            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.75f, 38);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.5f);
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.95f, 0.6f);
            // The corona: prismatic radii racing out across the ground.
            for (int i = 0; i < 34; i++) {
                net.minecraft.world.phys.Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(at.add(0, 0.2, 0), out.scale(0.26 + rnd.nextDouble() * 0.40).add(0, 0.18, 0),
                        18 + rnd.nextInt(14), 0.08f * scale, PRISM[rnd.nextInt(PRISM.length)], STAR, 0.022f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(at.add(jitter(0.6)), new net.minecraft.world.phys.Vec3(0, 0.06, 0).add(jitter(0.03)), 26 + rnd.nextInt(12),
                        0.36f, 0.05f, INDIGO, 0.24f);
            }
            return;
        }

        // Stars aimed at the body always hit; scattered ones still hit if they happen to land
        // within bodyReach of the target's center.
        boolean onHim = s.onBody
                || Math.hypot(at.x - targetCenter.x, at.z - targetCenter.z) <= bodyReach();
        if (onHim) {
            strikeTarget(0.4f);
            traumaNear(0.02f, 24);
        }
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.34f, 1.0f + rnd.nextFloat() * 0.7f);
        for (int i = 0; i < 6; i++) {
            net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
            // Near-zero random directions fall back to +X rather than normalizing a zero vector.
            out = out.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : out.normalize();
            mote(at, out.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.12, 0), 12 + rnd.nextInt(8),
                    0.055f * scale, s.color, STAR, 0.018f, 0.95f);
        }
    }

    private void closeAct() {
        if (age == closeAt) {
            swaySelf(2, 10);
            sound(skyCenter(age), SoundEvents.BEACON_DEACTIVATE, 0.7f, 0.7f);
        }
        if (age % 4 == 0) {
            Facet f = facets.get(rnd.nextInt(facets.size()));
            net.minecraft.world.phys.Vec3 at = facetEnds(f, age)[1];
            mote(at, f.drift.scale(0.05).add(jitter(0.02)), 12, (float) (casterH * 0.03), f.color, PALE, -0.002f, 0.96f);
        }
        if (age % 7 == 0) {
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.20f, 1.4f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        drawCrown(buffer, cam, camLeft, camUp, t);
        drawRim(buffer, cam, camLeft, camUp, t);
        drawStars(buffer, cam, camLeft, camUp, t);
        drawLandings(buffer, cam, camLeft, camUp, t);
    }

    private void drawCrown(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                           Vector3f camLeft, Vector3f camUp, float t) {
        float gone = shed(t);
        if (gone >= 1) return;
        float alive = (1 - gone) * fade;

        for (Facet f : facets) {
            float k = locked(f, t);
            if (k <= 0.02f) continue;
            net.minecraft.world.phys.Vec3[] e = facetEnds(f, t);
            float w = (float) (casterH * 0.075 * scale) * k;
            // The crystal itself, shading from indigo at the base to the facet color.
            FxGeometry.shard(buffer, cam, e[0], e[1], w, INDIGO, f.color, 0.55f * alive);
            // A bright tapered core up its midline.
            FxGeometry.cylinder(buffer, cam, e[0], e[1], w * 0.30f, w * 0.06f, FACET_SIDES,
                    f.color, PALE, 0.6f * alive, 0.95f * alive);
        }

        // A thin ring at the collar, fading in with the first facet.
        float band = Math.min(1, clamp01((t - facets.get(0).born) / LOCK_TICKS)) * (1 - gone);
        if (band > 0.03f) {
            net.minecraft.world.phys.Vec3 c = crownCenter();
            FxGeometry.ring(buffer, cam, c.x, c.y, c.z, (float) crownRadius(), (float) (casterH * 0.05),
                    PALE, 0.38f * band * fade, 22);
        }
    }

    private void drawRim(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                         Vector3f camLeft, Vector3f camUp, float t) {
        float open = aperture(t);
        if (open <= 0.02f) return;
        net.minecraft.world.phys.Vec3 c = skyCenter(t);
        net.minecraft.world.phys.Vec3[] fr = frameOf(skyNormal());
        float r = apertureR() * open;

        // The aperture's rim: a bright prismatic band over a wider faint one,
        // its colors cycling slowly.
        net.minecraft.world.phys.Vec3 prev = c.add(fr[0].scale(r));
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            double a = Math.PI * 2 / RIM_SEGMENTS * i;
            net.minecraft.world.phys.Vec3 next = c.add(fr[0].scale(Math.cos(a) * r))
                    .add(fr[1].scale(Math.sin(a) * r));
            // The color index advances with time, so the palette slowly rotates around the rim.
            int col = PRISM[(int) ((i + t * 0.25) % PRISM.length)];
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.20f * scale, col, 0.7f * open * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.45f * scale, col, 0.22f * open * fade);
            prev = next;
        }

        // The pale Pokémon sky: fixed points, winking.
        for (int i = 0; i < SKY_STARS; i++) {
            net.minecraft.world.phys.Vec3 on = c.add(fr[0].scale(skyU[i] * r))
                    .add(fr[1].scale(skyV[i] * r));
            float tw = 0.45f + 0.55f * (float) Math.abs(Math.sin(skyPhase[i] + t * 0.13));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    0.34f * scale * tw, 0.07f * scale, 4, PALE, STAR, 0.25f * open * tw * fade, (float) skyPhase[i]);
        }
    }

    private void drawStars(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                           Vector3f camLeft, Vector3f camUp, float t) {
        for (Star s : stars) {
            // A star is drawn only while it is falling; landed ones are drawn as landings instead.
            float k = (t - s.born) / s.fall;
            if (k <= 0 || k >= 1) continue;
            net.minecraft.world.phys.Vec3 at = starAt(s, t);
            float size = (s.big ? 0.95f : 0.42f) * scale;

            // Meteor tail: a ribbon trailing back along the fall line, fading to indigo.
            net.minecraft.world.phys.Vec3[] tail = new net.minecraft.world.phys.Vec3[TAIL_POINTS];
            // Tail samples step back about 0.85 ticks each but are clamped at birth, so a young
            // star's tail bunches up at its spawn point.
            for (int i = 0; i < TAIL_POINTS; i++) tail[i] = starAt(s, Math.max(s.born, t - i * 0.85f));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, tail, size * 0.30f, 0, s.color, INDIGO, 0.70f * fade, 0);

            // The crystal itself: a double-ended shard tumbling as it falls,
            // wrapped in a soft glow.
            double ang = (t - s.born) * s.spin;
            net.minecraft.world.phys.Vec3 axis = s.tumbleU.scale(Math.cos(ang)).add(s.tumbleV.scale(Math.sin(ang)));
            net.minecraft.world.phys.Vec3 arm = axis.scale(size * 1.1);
            FxGeometry.shard(buffer, cam, at, at.add(arm), size * 0.42f, s.color, STAR, 0.9f * fade);
            FxGeometry.shard(buffer, cam, at, at.subtract(arm), size * 0.42f, s.color, STAR, 0.9f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, size * 0.85f, STAR, s.color, 0.45f * fade, 10);
        }
    }

    private void drawLandings(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        for (Landing l : landings) {
            float k = clamp01((t - l.born) / LAND_LIFE);
            if (k >= 1) continue;
            float a = (1 - k) * fade;
            float big = l.big ? 2.4f : 1.0f;
            net.minecraft.world.phys.Vec3 foot = new net.minecraft.world.phys.Vec3(l.at.x, groundY + 0.04, l.at.z);
            // A faceted crystal standing where the star fell, guttering out.
            float h = 0.9f * scale * big * (0.35f + 0.65f * ease(clamp01(k * 3)));
            FxGeometry.shard(buffer, cam, foot, foot.add(0, h, 0), 0.18f * scale * big,
                    l.color, STAR, 0.8f * a);
            FxGeometry.disc(buffer, cam, foot, UP, 0.5f * scale * big * (1 + 0.8f * k),
                    12, l.color, INDIGO, 0.55f * a, 0);
            if (!l.big) continue;
            // The big landing keeps four smaller spires around its crystal.
            for (int i = 0; i < 4; i++) {
                double sa = Math.PI * 2 / 4 * i + 0.4;
                net.minecraft.world.phys.Vec3 b = foot.add(Math.cos(sa) * 0.9 * scale, 0, Math.sin(sa) * 0.9 * scale);
                FxGeometry.shard(buffer, cam, b, b.add(Math.cos(sa) * 0.35 * scale, h * 0.65, Math.sin(sa) * 0.35 * scale),
                        0.13f * scale, PRISM[(i * 2) % PRISM.length], STAR, 0.7f * a);
            }
        }

        // The detonation's aftershock over the crater.
        if (boom <= 0.03f) return;
        float grow = 1 - boom;
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(targetCenter.x, groundY + 0.06, targetCenter.z);
        for (int i = 0; i < 3; i++) {
            FxGeometry.ring(buffer, cam, at.x, at.y + i * 0.02, at.z,
                    (float) (2.0 + 7.0 * grow + i * 1.4) * scale, 0.45f * scale,
                    PRISM[(i * 3) % PRISM.length], 0.45f * boom * fade, 32);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (1.4 + 4.6 * grow) * scale, 0.30f * scale, PALE, 0.55f * boom * fade, 26);
        // An expanding dome over the crater.
        FxGeometry.sphereBand(buffer, cam, new net.minecraft.world.phys.Vec3(targetCenter.x, groundY, targetCenter.z),
                UP, (1.6f + 3.2f * grow) * scale, 0, POLE, 3, 14,
                INDIGO, STAR, 0.30f * boom * fade, 0.50f * boom * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, net.minecraft.world.phys.Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        float open = aperture(t);
        if (open <= 0.02f) return;
        net.minecraft.world.phys.Vec3 c = skyCenter(t);
        net.minecraft.world.phys.Vec3 n = skyNormal();
        float r = apertureR() * open;

        // The aperture as a dark disc of night sky.
        FxGeometry.disc(fog, cam, c, n, r, DISC_SIDES, NIGHT, NIGHT_EDGE, 0.95f * fade, 0.8f * fade);
        // A dark well behind the opening.
        FxGeometry.cylinder(fog, cam, c, c.subtract(n.scale(r * 0.55)), r * 0.98f, r * 0.30f,
                DISC_SIDES, NIGHT_EDGE, NIGHT, 0.7f * fade, 0.9f * fade);

        // The pale sky, faceted and blinking, a breath ahead of the plane.
        net.minecraft.world.phys.Vec3[] fr = frameOf(n);
        net.minecraft.world.phys.Vec3 lift = n.scale(r * 0.03);
        for (int i = 0; i < SKY_STARS; i++) {
            net.minecraft.world.phys.Vec3 on = c.add(fr[0].scale(skyU[i] * r)).add(fr[1].scale(skyV[i] * r)).add(lift);
            float tw = 0.45f + 0.55f * (float) Math.abs(Math.sin(skyPhase[i] + t * 0.13));
            FxGeometry.disc(fog, cam, on, n, 0.16f * scale * tw, 6, STAR, PALE, 0.95f * open * fade, 0.3f * open * fade);
            if (i < 4) {
                // A cross of light over the first four points.
                net.minecraft.world.phys.Vec3 armU = fr[0].scale(0.30 * scale * tw);
                net.minecraft.world.phys.Vec3 armV = fr[1].scale(0.30 * scale * tw);
                FxGeometry.shard(fog, cam, on.subtract(armU), on.add(armU), 0.03f * scale, PALE, STAR, 0.85f * open * fade);
                FxGeometry.shard(fog, cam, on.subtract(armV), on.add(armV), 0.03f * scale, PALE, STAR, 0.85f * open * fade);
            }
        }
    }

    @Override
    protected void onMissed() {
        if (finished) return;
        // On a miss, retarget the big star, if still falling, onto the target's current spot.
        for (Star s : stars) {
            if (s.big && !s.landed) {
                s.to = new net.minecraft.world.phys.Vec3(targetCenter.x, groundY + 0.1, targetCenter.z);
            }
        }
    }
}
