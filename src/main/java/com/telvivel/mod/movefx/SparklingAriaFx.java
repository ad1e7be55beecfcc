/*
 * A timed spell effect driven by two paths that share the same fields: onTick advances the
 * simulation once per tick, and renderCore draws that state at a fractional time t. A translucent
 * shell grows in front of the caster until formEnd. It then eases toward impactPoint until
 * burstAt, when a one-shot burst hits the target and spawns film shards and falling drops. Healing
 * rings and more drops follow until moveEnd. The burst flag splits the two halves: before it only
 * the shell and note rings are drawn, and after it only the burst, film, rain and healing layers
 * draw anything.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Sparkling Aria": a translucent shell swells before the caster, pulsing with note rings, then
 * drifts to the target and bursts into three chord arches, flying film shards and falling drops,
 * followed by healing rings rising around the target.
 */
final class SparklingAriaFx extends AbstractMoveFx {
    /**
     * Packed colours passed straight to the drawing helpers; the shell, spray and healing layers
     * each pick pairs from this palette.
     */
    private static final int WHITE = 0xFFF4FEFF, SEA = 0xFF5FC8F5, DEEP = 0xFF1F6FA8, IRIS_PINK = 0xFFFFB3E6,
            IRIS_GREEN = 0xFFA8FFCF, HEAL = 0xFFBFFFD6;

    /**
     * Phase boundaries in ticks on a nominal 56-tick timeline; beat rescales each one to the real
     * duration. DRIFT_END equals BURST_TICK and BURST_END equals HEAL_START, so the phases butt
     * together.
     */
    private static final int NOMINAL = 56, FORM_END = 16, DRIFT_END = 30, BURST_TICK = 30, BURST_END = 42,
            HEAL_START = 42, HEAL_EVERY = 2, MOVE_END = 56;
    private static final int SHELL_RINGS = 10, SHELL_SIDES = 12, HOOP_SEGMENTS = 14, HOOP_SIDES = 3;
    /**
     * A note ring is born every 3 ticks, lives 8 ticks, and at most 6 exist at once.
     */
    private static final int SONG_EVERY = 3, SONG_LIFE = 8, MAX_SONG = 6;
    /**
     * BULGE is the peak fractional swell of the shell (20%); BULGE_WIDTH is the latitude spread,
     * in radians, of its Gaussian falloff.
     */
    private static final double BULGE = 0.20, BULGE_WIDTH = 0.34;
    private static final int FILM_SHARDS = 14, MAX_SPLASH = 12, SPLASH_LIFE = 8, HEAL_RINGS = 6, HEAL_LIFE = 9;
    private static final int CHORD_HOOPS = 3;
    /**
     * Indexed by hoop number up to CHORD_HOOPS, so each array needs at least three entries. The
     * speed is the arch's growth in body sizes over the burst window, and the tone is the chime
     * pitch.
     */
    private static final double[] CHORD_SPEED = { 4.6, 3.1, 1.9 };
    private static final float[] CHORD_TONE = { 1.55f, 1.15f, 0.82f };
    private static final int DROP_EVERY = 2, DROP_BATCH = 9, MAX_DROPS = 44;
    private static final double HALF_PI = Math.PI / 2;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Real tick numbers for each phase, fixed once in the constructor.
     */
    private final int formEnd, driftEnd, burstAt, burstEnd, healStart, moveEnd;
    private final List<Note> song = new ArrayList<>();
    private final List<Film> film = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();
    private final List<Rise> rises = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Ground height for drops, splashes, arches and the shell clamp; it only moves downward, and
     * only during the form phase.
     */
    private double floorY = targetBox.minY;
    /**
     * Follows source until formEnd and then stays frozen, so the drift starts from the caster's
     * last formed position.
     */
    private Vec3 launchFrom;
    private boolean burst;
    /**
     * Strength of the burst flash; it is set to 1 at the burst and multiplied by 0.84 every tick.
     */
    private float pop;
    private int healsSpawned;
    /**
     * Written by readBulge each frame and read by drawShell in the same frame.
     */
    private double bulgeLat, bulgeAmount;

    SparklingAriaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is forced a few ticks past the previous one, so very short durations keep
        // the phases ordered. With duration 20, formEnd becomes 6, driftEnd and burstAt both 11,
        // burstEnd and healStart both 15, and moveEnd becomes max(21, 20) = 21, which runs past
        // the duration.
        formEnd = beat(FORM_END);
        driftEnd = Math.max(formEnd + 4, beat(DRIFT_END));
        burstAt = Math.max(formEnd + 5, beat(BURST_TICK));
        burstEnd = Math.max(burstAt + 4, beat(BURST_END));
        healStart = Math.max(burstEnd - 2, beat(HEAL_START));
        moveEnd = Math.max(healStart + 6, beat(MOVE_END));
        launchFrom = source;
    }

    private int beat(int nominal) {
        // Scales proportionally and rounds, never below 1. For example, 16 * 20 / 56 = 5.71 rounds
        // to 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodySize() {
        // The target box size is floored at 1, so small targets still get full-size effects.
        return Math.max(1.0, targetBox.getSize());
    }

    /**
     * Drift progress: 0 through formEnd, then linear to 1 at burstAt. With formEnd 16 and burstAt
     * 30, t = 23 gives 7 / 14 = 0.5.
     */
    private float run(float t) {
        if (t <= formEnd) return 0.0f;
        float p = (t - formEnd) / Math.max(1.0f, burstAt - formEnd);
        return p < 0.0f ? 0.0f : p > 1.0f ? 1.0f : p;
    }

    /**
     * With bodySize 1 the base is 0.4. The radius grows from 0.072 at t = 0 to 0.4 at formEnd,
     * then up to 0.74 at burstAt. Both branches meet at base when t = formEnd, so there is no
     * jump.
     */
    private double shellRadius(float t) {
        double base = bodySize() * 0.40;
        if (t <= formEnd) {
            double swell = Math.min(1.0, t / (double) Math.max(1, formEnd));
            return base * (0.18 + 0.82 * swell);
        }
        return base * (1.0 + 0.85 * run(t));
    }

    private Vec3 shellAt(float t) {
        double r = shellRadius(t);
        Vec3 at;
        if (t <= formEnd) {
            at = source.add(dir.scale(r * 0.9));
        } else {
            float p = run(t);
            // Smoothstep easing: the shell starts and ends its travel slowly.
            float ease = p * p * (3.0f - 2.0f * p);
            at = launchFrom.add(dir.scale(r * 0.9)).lerp(impactPoint, ease)
                    .add(0.0, Math.sin(p * Math.PI * 2.2) * bodySize() * 0.16, 0.0);
        }
        // Keeps the shell's lowest point at least 0.15 above floorY.
        return new Vec3(at.x, Math.max(at.y, floorY + r + 0.15), at.z);
    }

    /**
     * Per-axis radii wobble with out-of-phase sines. The amplitude swim rises from 0.06 to 0.22 as
     * the drift progresses, so the shell wobbles harder in flight.
     */
    private Vec3 widths(float t) {
        double r = shellRadius(t);
        double swim = 0.06 + 0.16 * run(t);
        return new Vec3(r * (1.0 + swim * Math.sin(t * 0.42)),
                r * (1.0 - swim * Math.sin(t * 0.42 + 0.7)),
                r * (1.0 + swim * Math.cos(t * 0.37)));
    }

    @Override
    protected void onTick() {
        // Decays the flash before this tick's burst check, so the tick that fires the burst leaves
        // pop at exactly 1.
        pop *= 0.84f;
        if (age <= formEnd) {
            // While forming, the floor and launch point follow the live target and caster.
            floorY = Math.min(floorY, targetBox.minY);
            launchFrom = source;
            // Ramps from 0.35 to 0.9 across the form phase; formEnd is at least 1, so the division
            // is safe.
            cupSelf(0.35f + 0.55f * (age / (float) formEnd));
            if (age == 1) {
                channelSelf(burstAt);
                sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.85f, 1.15f);
                sound(source, SoundEvents.GLASS_PLACE, 0.55f, 1.4f);
                sound(source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.7f);
            }
            if (age % 3 == 0) {
                sound(source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 1.1f + age * 0.04f);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.25f, 1.5f);
            }
        }
        // Notes keep spawning through both form and drift, but stop once the burst fires. The
        // pitch of a note's flute sound cycles through four steps by the current list size.
        if (!burst && age % SONG_EVERY == 0 && song.size() < MAX_SONG) {
            Note n = new Note();
            n.born = age;
            // band is a latitude in radians in [-1, 1); drawSong places the ring there and
            // readBulge bulges the shell there.
            n.band = (rnd.nextDouble() - 0.5) * 2.0;
            song.add(n);
            if (age > formEnd) {
                sound(shellAt(age), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 0.9f + (song.size() % 4) * 0.12f);
            }
        }
        // A note is dropped once age - born exceeds 8, so at most about one more frame can show it
        // past k = 1.
        song.removeIf(n -> age - n.born > SONG_LIFE);

        if (age > formEnd && age <= driftEnd && !burst) {
            if (age == formEnd + 1) {
                thrustSelf(0.0f);
                sound(source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.85f);
                sound(source, SoundEvents.PLAYER_SPLASH, 0.5f, 1.35f);
            }
            Vec3 at = shellAt(age);
            double r = shellRadius(age);
            // Two iridescent motes per drift tick leave the shell surface and drift forward and
            // slightly up.
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(at.add(out.scale(r * 0.95)),
                        out.scale(0.02).add(dir.scale(0.03)).add(0.0, 0.01, 0.0),
                        10 + rnd.nextInt(6), 0.045f, rnd.nextBoolean() ? IRIS_PINK : IRIS_GREEN,
                        WHITE, -0.001f, 0.95f);
            }
            if (age % 4 == 0) {
                sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.32f, 1.1f + run(age) * 0.7f);
            }
        }

        // Fires on the first tick at or past burstAt and latches burst, so this block runs once.
        // Clearing song stops note rings and bulges from carrying over.
        if (!burst && age >= burstAt) {
            burst = true;
            pop = 1.0f;
            song.clear();
            strikeTarget(1.4f, React.SNAP);
            traumaNear(0.7f, 32.0);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.95f, 1.1f);
            sound(impactPoint, SoundEvents.DOLPHIN_SPLASH, 0.7f, 1.25f);
            for (int i = 0; i < CHORD_HOOPS; i++) {
                sound(impactPoint, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f - i * 0.18f, CHORD_TONE[i]);
            }
            burstFilm();
            rainDrops(DROP_BATCH);
            // 34 spray motes start from a ring of 0.3 body sizes around the impact and fly outward
            // and upward.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint.add(out.scale(bodySize() * 0.3)),
                        out.scale(0.24 + rnd.nextDouble() * 0.36).add(0.0, 0.14 + rnd.nextDouble() * 0.12, 0.0),
                        20 + rnd.nextInt(14), 0.065f, rnd.nextInt(3) == 0 ? IRIS_PINK : WHITE,
                        SEA, 0.03f, 0.96f);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(bodySize() * 0.4)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.07).add(0.0, 0.03, 0.0),
                        22 + rnd.nextInt(10), 0.34f, 0.05f, DEEP, 0.18f);
            }
        }

        if (burst && age >= healStart && age < moveEnd) {
            // A ring spawns every HEAL_EVERY ticks from healStart, up to HEAL_RINGS in total.
            // Widths alternate between 0.85 and 0.6 body sizes, and the bell pitch climbs with the
            // count.
            if ((age - healStart) % HEAL_EVERY == 0 && healsSpawned < HEAL_RINGS) {
                Rise r = new Rise();
                r.born = age;
                r.lean = rnd.nextDouble() * Math.PI * 2;
                r.width = healsSpawned % 2 == 0 ? 0.85 : 0.6;
                rises.add(r);
                healsSpawned++;
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.95f + healsSpawned * 0.14f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30f, 1.4f);
                for (int i = 0; i < 6; i++) {
                    mote(ground().add(jitter(bodySize() * 0.45)).add(0.0, 0.10, 0.0),
                            new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.012)),
                            14 + rnd.nextInt(8), 0.05f, HEAL, WHITE, -0.002f, 0.95f);
                }
            }
            // Rain continues on the same cadence but stops 2 ticks before moveEnd, so the last
            // drops can land.
            if ((age - healStart) % HEAL_EVERY == 0 && age < moveEnd - 2) {
                rainDrops(DROP_BATCH - 1);
            }
        }

        // Expiry and physics run every tick regardless of phase, so leftover particles finish
        // after the heal window.
        splashes.removeIf(s -> age - s.born > SPLASH_LIFE);
        rises.removeIf(r -> age - r.born > HEAL_LIFE);
        advanceFilm();
        advanceDrops();
    }

    private void rainDrops(int count) {
        // Stops early once MAX_DROPS are alive, so a batch may add fewer than count.
        for (int i = 0; i < count && drops.size() < MAX_DROPS; i++) {
            Drop d = new Drop();
            // Drops spawn scattered around a point 1.2 body sizes above targetCenter.
            d.pos = new Vec3(targetCenter.x, targetCenter.y + bodySize() * 1.2, targetCenter.z)
                    .add(jitter(bodySize() * 1.2));
            d.prev = d.pos;
            d.vel = new Vec3(0.0, -0.2, 0.0).add(jitter(0.035));
            drops.add(d);
        }
    }

    private void advanceDrops() {
        for (Iterator<Drop> it = drops.iterator(); it.hasNext(); ) {
            Drop d = it.next();
            // prev keeps the last position so the renderer can interpolate between ticks.
            d.prev = d.pos;
            d.vel = d.vel.add(0.0, -0.03, 0.0);
            d.pos = d.pos.add(d.vel);
            // A drop survives until it reaches floorY + 0.04. It is then removed, and it leaves a
            // splash only if fewer than MAX_SPLASH are alive.
            if (d.pos.y > floorY + 0.04) continue;
            it.remove();
            if (splashes.size() < MAX_SPLASH) {
                Splash s = new Splash();
                s.at = new Vec3(d.pos.x, floorY + 0.04, d.pos.z);
                s.born = age;
                // The radius scale is random in [0.5, 1.3).
                s.weight = 0.5f + rnd.nextFloat() * 0.8f;
                splashes.add(s);
                sound(s.at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 1.0f + rnd.nextFloat() * 0.6f);
            }
        }
    }

    private void burstFilm() {
        for (int i = 0; i < FILM_SHARDS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            Film f = new Film();
            f.pos = impactPoint.add(out.scale(bodySize() * 0.3));
            f.prev = f.pos;
            // Outward speed is 0.20 to 0.46 per tick, plus an upward kick of 0.1 to 0.2.
            f.vel = out.scale(0.20 + rnd.nextDouble() * 0.26).add(0.0, 0.1 + rnd.nextDouble() * 0.1, 0.0);
            f.axis = out.add(jitter(0.5)).normalize();
            // Length is 0.22 to 0.44 body sizes and width is 32% of length; each shard lives 16 to
            // 25 ticks.
            f.len = (float) (bodySize() * (0.22 + rnd.nextDouble() * 0.22));
            f.width = f.len * 0.32f;
            f.life = 16 + rnd.nextInt(10);
            f.pink = rnd.nextBoolean();
            film.add(f);
        }
    }

    private void advanceFilm() {
        for (Iterator<Film> it = film.iterator(); it.hasNext(); ) {
            Film f = it.next();
            f.prev = f.pos;
            // Gravity is applied first, then drag of 0.965 per tick.
            f.vel = f.vel.add(0.0, -0.022, 0.0).scale(0.965);
            f.pos = f.pos.add(f.vel);
            // The shard's axis leans toward its velocity, so shards turn to follow their flight.
            f.axis = f.axis.add(f.vel.scale(0.05)).normalize();
            if (++f.age >= f.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Shell and notes stop drawing at the burst; every later layer checks its own lists or
        // flags.
        if (!burst) {
            drawShell(buffer, cam, camLeft, camUp, t);
            drawSong(buffer, cam, t);
        }
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawFilm(buffer, cam, t);
        drawRain(buffer, cam, t);
        drawHealing(buffer, cam, t);
    }

    private void drawShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double r = shellRadius(t);
        if (r <= 0.05 || dying) return;
        readBulge(t);
        Vec3 at = shellAt(t);
        Vec3 w = widths(t);
        // Fades in over the first 3 ticks of forming.
        float alpha = (t <= formEnd ? Math.min(1.0f, t / 3.0f) : 1.0f) * fade;
        // Outer shell blends colour and alpha from the bottom band to the top band. The inner
        // shell sits at 82% scale, uses 3 fewer rings and gets a softer bulge.
        ellipsoid(buffer, cam, at, UP, w.x, w.y, w.z, SHELL_RINGS, SHELL_SIDES, DEEP, SEA,
                0.16f * alpha, 0.30f * alpha, bulgeLat, bulgeAmount);
        ellipsoid(buffer, cam, at, UP, w.x * 0.82, w.y * 0.82, w.z * 0.82, SHELL_RINGS - 3, SHELL_SIDES,
                SEA, WHITE, 0.10f * alpha, 0.14f * alpha, bulgeLat, bulgeAmount * 0.6);
    }

    /** Takes the strongest note pulse near the shell wall; the shell swells around that note's band. */
    private void readBulge(float t) {
        bulgeLat = 0.0;
        bulgeAmount = 0.0;
        for (Note n : song) {
            float k = (t - n.born) / (float) SONG_LIFE;
            // A note bulges the shell only while its ring nears the wall, at k in [0.72, 1.06].
            // The bulge peaks at k = 0.89 and falls linearly to zero 0.18 away. At k = 0.8 the
            // amount is 0.2 * (1 - 0.5) = 0.1.
            if (k < 0.72f || k > 1.06f) continue;
            double amt = BULGE * (1.0 - Math.min(1.0, Math.abs(k - 0.89) / 0.18));
            if (amt > bulgeAmount) {
                bulgeAmount = amt;
                bulgeLat = n.band;
            }
        }
    }

    private void drawSong(VertexConsumer buffer, Vec3 cam, float t) {
        double shell = shellRadius(t);
        Vec3 at = shellAt(t);
        for (Note n : song) {
            float k = (t - n.born) / (float) SONG_LIFE;
            if (k <= 0.0f || k >= 1.0f) continue;
            // The ring sits at height sin(band)·r with radius cos(band)·r, so it is a latitude
            // circle on a sphere of radius r. That sphere grows to 92% of the shell while alpha
            // falls as 1 - k².
            double r = shell * 0.92 * k;
            float alpha = (1.0f - k * k) * 0.55f * fade;
            Vec3 c = at.add(0.0, Math.sin(n.band) * r, 0.0);
            hoop(buffer, cam, c, UP, Math.cos(n.band) * r, (float) (shell * 0.045),
                    WHITE, SEA, alpha);
        }
    }

    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst) return;
        float since = t - burstAt;
        // Progress across the burst window; once it reaches 1, nothing here draws.
        float k = since / Math.max(1.0f, burstEnd - burstAt);
        if (k >= 1.0f) return;
        float alpha = (1.0f - k) * fade;
        // A horizontal direction perpendicular to the aim, with a fixed x axis as fallback when
        // dir is vertical.
        Vec3 side = dir.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        double widest = 0.0;
        for (int i = 0; i < CHORD_HOOPS; i++) {
            double r = bodySize() * (0.5 + CHORD_SPEED[i] * k);
            widest = Math.max(widest, r);
            int hot = i == 0 ? WHITE : i == 1 ? SEA : IRIS_GREEN;
            int cool = i == 0 ? IRIS_GREEN : i == 1 ? IRIS_PINK : WHITE;
            arch(buffer, cam, targetCenter, side, r, (float) (bodySize() * (0.14 - 0.03 * i) * (1.0f - k * 0.5f)),
                    hot, cool, (0.78f - 0.16f * i) * alpha);
        }
        Vec3 g = ground();
        double stand = targetCenter.y - floorY;
        // The floor ring sits where the widest arch's circle crosses the floor plane: sqrt(r² -
        // stand²). With r = 3 and stand = 1 that is about 2.83.
        double hem = widest > stand ? Math.sqrt(widest * widest - stand * stand) : 0.0;
        if (hem > 0.1) {
            FxGeometry.ring(buffer, cam, g.x, floorY + 0.05, g.z, (float) hem,
                    (float) (bodySize() * 0.22), SEA, 0.45f * alpha, 34);
        }
        // The flash draws a disc behind targetCenter and a camera-facing ring that widens as pop
        // decays.
        if (pop > 0.04f) {
            FxGeometry.disc(buffer, cam, targetCenter.subtract(dir.scale(bodySize() * 0.4)), dir,
                    (float) (bodySize() * 1.1 * pop), 18, WHITE, SEA, 0.55f * pop * fade, 0.0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodySize() * (0.6 + 1.8 * (1.0f - pop))), (float) (bodySize() * 0.08),
                    IRIS_PINK, 0.5f * pop * fade, 20);
        }
    }

    private void drawFilm(VertexConsumer buffer, Vec3 cam, float t) {
        if (film.isEmpty()) return;
        // t - age, clamped to [0, 1], is the blend fraction between each particle's previous and
        // current position.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Film f : film) {
            Vec3 at = f.prev.lerp(f.pos, pt);
            float left = 1.0f - f.age / (float) f.life;
            int tint = f.pink ? IRIS_PINK : IRIS_GREEN;
            FxGeometry.shard(buffer, cam, at, at.add(f.axis.scale(f.len)), f.width, WHITE, tint, 0.55f * left * fade);
        }
    }

    private void drawRain(VertexConsumer buffer, Vec3 cam, float t) {
        if (drops.isEmpty()) return;
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        float len = (float) (bodySize() * 0.16);
        float w = (float) (bodySize() * 0.05);
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            // The streak trails opposite the velocity, 0.16 body sizes long. A near-zero velocity
            // falls back to the unit up vector.
            Vec3 back = d.vel.lengthSqr() < 1.0e-8 ? UP : d.vel.normalize().scale(-len);
            FxGeometry.shard(buffer, cam, at, at.add(back), w, WHITE, SEA, 0.7f * fade);
        }
    }

    private void drawHealing(VertexConsumer buffer, Vec3 cam, float t) {
        for (Rise r : rises) {
            float k = (t - r.born) / (float) HEAL_LIFE;
            if (k <= 0.0f || k >= 1.0f) continue;
            // Rings rise from just above the floor to 1.10 box heights while shrinking to 28% of
            // their starting radius.
            double h = floorY + targetBox.getYsize() * (0.05 + 1.05 * k);
            double rad = bodySize() * r.width * (1.0 - 0.72 * k);
            Vec3 at = new Vec3(targetCenter.x, h, targetCenter.z);
            // The tilt is up plus a 0.16 horizontal lean; frameOf normalises the result.
            Vec3 axis = UP.scale(1.0).add(new Vec3(Math.cos(r.lean), 0.0, Math.sin(r.lean)).scale(0.16));
            hoop(buffer, cam, at, axis, rad, (float) (bodySize() * 0.05), HEAL, WHITE, (1.0f - k) * 0.6f * fade);
        }
        for (Splash s : splashes) {
            float k = (t - s.born) / (float) SPLASH_LIFE;
            if (k <= 0.0f || k >= 1.0f) continue;
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y, s.at.z, (float) (s.weight * (0.15 + 0.85 * k)),
                    0.10f, WHITE, (1.0f - k) * 0.45f * fade, 14);
        }
    }

    private static Vec3[] frameOf(Vec3 axis) {
        // Builds an orthonormal frame whose third vector points along the axis; a zero axis
        // becomes straight up. Switching the reference to x near vertical keeps the cross product
        // from collapsing.
        Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        return new Vec3[] { u, v, w };
    }

    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, double radius, float tube,
                             int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f || radius <= 0.02) return;
        Vec3[] f = frameOf(axis);
        // The loop runs from angle 0 through 2π, so the last segment closes back on the first
        // point. Each segment's end alpha varies from 0.6 to 1.0 with |sin a|.
        Vec3 prev = center.add(f[0].scale(radius));
        double step = 2.0 * Math.PI / HOOP_SEGMENTS;
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = step * i;
            Vec3 next = center.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
            float hot = 0.6f + 0.4f * (float) Math.abs(Math.sin(a));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    colorA, colorB, alpha, alpha * hot);
            prev = next;
        }
    }

    private void arch(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 side, double radius, float tube,
                      int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f || radius <= 0.05) return;
        double stand = center.y - floorY;
        // The arch is a circle in the side/up plane, clipped to points where cos(a)·radius ≥
        // -stand, which keeps it above the floor. If radius ≤ stand, the whole circle is drawn.
        // With stand 1 and radius 2, limit = 120°, so the ends touch floorY exactly.
        double cos = -stand / radius;
        double limit = cos <= -1.0 ? Math.PI : Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
        Vec3 prev = null;
        // 15 points make 14 segments; the first point only seeds prev.
        for (int i = 0; i <= HOOP_SEGMENTS; i++) {
            double a = -limit + 2.0 * limit * i / HOOP_SEGMENTS;
            Vec3 p = center.add(side.scale(Math.sin(a) * radius)).add(0.0, Math.cos(a) * radius, 0.0);
            if (prev != null) {
                float hot = 0.6f + 0.4f * (float) Math.abs(Math.sin(a));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, HOOP_SIDES,
                        colorA, colorB, alpha, alpha * hot);
            }
            prev = p;
        }
    }

    private static void ellipsoid(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                  double rx, double ry, double rz, int rings, int sides,
                                  int colorLow, int colorHigh, float alphaLow, float alphaHigh,
                                  double bulgeLat, double bulgeAmount) {
        if (rings < 2 || sides < 3 || (alphaHigh <= 0.01f && alphaLow <= 0.01f)) return;
        Vec3[] f = frameOf(axis);
        for (int r = 0; r < rings; r++) {
            // Latitude bands run from -π/2 to π/2. Each band takes the colour and alpha at its
            // midpoint fraction.
            double l0 = -HALF_PI + Math.PI * r / rings;
            double l1 = -HALF_PI + Math.PI * (r + 1) / rings;
            float k = (r + 0.5f) / rings;
            int color = FxGeometry.lerpColor(colorLow, colorHigh, k);
            float alpha = alphaLow + (alphaHigh - alphaLow) * k;
            for (int i = 0; i < sides; i++) {
                double t0 = 2.0 * Math.PI / sides * i;
                double t1 = 2.0 * Math.PI / sides * (i + 1);
                Vec3 p00 = onEllipsoid(center, f, rx, ry, rz, l0, t0, bulgeLat, bulgeAmount);
                Vec3 p01 = onEllipsoid(center, f, rx, ry, rz, l0, t1, bulgeLat, bulgeAmount);
                Vec3 p11 = onEllipsoid(center, f, rx, ry, rz, l1, t1, bulgeLat, bulgeAmount);
                Vec3 p10 = onEllipsoid(center, f, rx, ry, rz, l1, t0, bulgeLat, bulgeAmount);
                FxGeometry.quadFace(buffer, cam,
                        p00.x, p00.y, p00.z, p01.x, p01.y, p01.z,
                        p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, color, alpha);
            }
        }
    }

    private static Vec3 onEllipsoid(Vec3 center, Vec3[] f, double rx, double ry, double rz,
                                    double lat, double lon, double bulgeLat, double bulgeAmount) {
        double c = Math.cos(lat);
        // The bulge is a Gaussian in latitude that scales the whole point outward. At bulgeLat
        // with amount 0.2, s = 1.2; 0.34 rad away, s is about 1.074.
        double d = (lat - bulgeLat) / BULGE_WIDTH;
        double s = bulgeAmount <= 0.0 ? 1.0 : 1.0 + bulgeAmount * Math.exp(-d * d);
        // rx and rz span the two frame vectors across the axis; ry lies along the axis.
        return center.add(f[0].scale(c * Math.cos(lon) * rx * s))
                .add(f[1].scale(c * Math.sin(lon) * rz * s))
                .add(f[2].scale(Math.sin(lat) * ry * s));
    }

    /**
     * One note ring: its birth tick and its latitude band.
     */
    private static final class Note {
        int born;
        double band;
    }

    /**
     * A flung shard: interpolation endpoints, velocity, facing axis, size, tick count, lifetime
     * and tint choice.
     */
    private static final class Film {
        Vec3 pos, prev, vel, axis;
        float len, width;
        int age, life;
        boolean pink;
    }

    /**
     * A floor splash ring with its birth tick and radius scale.
     */
    private static final class Splash {
        Vec3 at;
        int born;
        float weight;
    }

    /**
     * A rising heal ring: birth tick, tilt direction and radius in body sizes.
     */
    private static final class Rise {
        int born;
        double lean, width;
    }

    /**
     * A falling drop with its current and previous positions and its velocity.
     */
    private static final class Drop {
        Vec3 pos, prev, vel;
    }
}
