package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code fleur_cannon}.
 *
 * The caster's chest blooms into a ring of petals while motes gather in, then the
 * blossom fires a petal-lined bore at the target. On impact two whorls of petals open
 * around the target with stamens and drooping pollen strands; afterwards the chest
 * blossom folds partly shut and sheds petals that tumble down to the floor.
 *
 * Every petal is drawn by {@link #petal}: a tapered, cupped shape built from shaded
 * panels along its length.
 */
final class FleurCannonFx extends AbstractMoveFx {

    private static final int CREAM = 0xFFFFF2E4;
    private static final int ROSE = 0xFFFF7BB8;
    private static final int DEEP_ROSE = 0xFFC93C86;
    private static final int GOLD = 0xFFFFD98A;
    private static final int SILVER = 0xFFE6E2F2;

    private static final int NOMINAL_TICKS = 60;
    private static final int BLOOM_END_N = 18;
    private static final int SHOT_END_N = 26;
    private static final int BURST_N = 26;
    private static final int BURST_OPEN_N = 6;
    /**
     * Nominal tick at which the chest blossom starts folding shut and petals start to
     * fall.
     */
    private static final int WILT_N = 38;

    private static final int CHEST_PETALS = 8;
    private static final int COROLLA_PETALS = 6;
    private static final int STAMENS = 6;
    private static final int RING_PETALS = 8;
    private static final int BARREL_RINGS = 3;
    private static final int BARREL_FLUTES = 6;
    private static final int PETAL_STATIONS = 3;
    private static final int MAX_FALLEN = 22;
    private static final int POLLEN_MOTES = 20;
    private static final int POLLEN_STRANDS = 8;
    private static final int STRAND_POINTS = 5;
    private static final int ANTHERS = 6;

    /**
     * Radians from aim a petal reaches at full open. 2.15 ≈ 123°, wider than a
     * right angle.
     */
    private static final float OPEN_ANGLE = 2.15F;
    private static final float BELL_ANGLE = 1.0F;
    /** The blossom sits below the aim line like a chest badge, not centered in the face. */
    private static final double CHEST_DROP = 0.5;
    private static final double CHEST_PUSH = 0.35;
    /**
     * Minimum clearance kept between a petal tip and the drawn floor.
     */
    private static final double FLOOR_CLEARANCE = 0.15;

    /**
     * Built once in the constructor, with even indices as the longer, wider inner petals that open
     * first.
     */
    private final Bud[] buds = new Bud[CHEST_PETALS];
    private final List<Fallen> fallen = new ArrayList<>();

    private final int bloomEnd;
    private final int shot;
    private final int shotEnd;
    private final int burstAtTick;
    private final int burstOpen;
    private final int burstEnd;
    /** Beat-scaled tick the chest blossom starts folding and the falling shed begins. */
    private final int wilt;

    /** The drawn floor height, taken from the target box's {@code minY}. */
    private double floorY;

    /** Chest blossom, beam column, muzzle flash, strike burst and pollen: one
     * intensity each. */
    private float bloom;
    private float core;
    private float beam;
    private float muzzle;
    private float burst;
    private float pollen;

    private boolean fired;
    private boolean struck;
    private boolean wilting;

    private Vec3 burstAt;

    FleurCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        this.burstAt = impactPoint;
        this.bloomEnd = beat(BLOOM_END_N);
        // The shot fires the tick after the bloom ends. onTick returns during every tick with age
        // <= bloomEnd, so shot + 1 is the first tick that gets past the bloom branch.
        this.shot = bloomEnd;
        // Keeps the beam live for at least 3 ticks after the shot, however short the duration.
        // With duration 20, bloomEnd is 6 and beat(26) rounds to 9, so shotEnd is max(9, 9) = 9.
        this.shotEnd = Math.max(shot + 3, beat(SHOT_END_N));
        this.burstAtTick = shotEnd;
        this.burstOpen = Math.max(3, beat(BURST_OPEN_N));
        // Wilt waits until the burst has fully opened, plus 2 ticks. Since burstEnd equals wilt,
        // this also sets how long the burst hold lasts.
        this.wilt = Math.max(burstAtTick + burstOpen + 2, beat(WILT_N));
        this.burstEnd = wilt;

        for (int i = 0; i < CHEST_PETALS; i++) {
            Bud b = new Bud();
            boolean inner = i % 2 == 0;
            b.angle = i * (Math.PI * 2 / CHEST_PETALS);
            b.length = inner ? 1.3F : 1.05F;
            b.width = inner ? 0.52F : 0.42F;
            b.lead = inner ? 0F : 0.35F;
            b.foldLead = rnd.nextFloat();
            b.foldDepth = 0.55F + rnd.nextFloat() * 0.45F;
            buds[i] = b;
        }
    }

    /** Scale a nominal-60-tick boundary to this cast's duration. */
    private int beat(int nominal) {
        // Converts a tick count on the 60-tick nominal timeline into this cast's duration. With
        // duration 45, beat(18) is 18*45/60 = 13.5, which rounds to 14. The result is at least 1,
        // so no boundary falls on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Chest centroid: just under the aim line and pushed a touch toward the target. */
    private Vec3 chest() {
        return source.add(dir.scale(CHEST_PUSH)).subtract(0, CHEST_DROP, 0);
    }

    /** Unit vector of a petal at {@code angle} turned {@code open} of the way out —
     * {@code open} is 0..1, never radians. */
    private Vec3 spineOf(double angle, float open) {
        return spineOf(angle, open, OPEN_ANGLE);
    }

    /** {@link #spineOf} with the full-open angle supplied. */
    private Vec3 spineOf(double angle, float open, float throwAngle) {
        // With open = 1 and OPEN_ANGLE, the petal sits 2.15 rad from the aim, so it leans back
        // past the caster's side.
        double a = throwAngle * open;
        return dir.scale(Math.cos(a)).add(aroundAim(angle).scale(Math.sin(a))).normalize();
    }

    /** {@code dir} with its spine component removed — the direction a cupped petal
     * bows toward. Falls back to the radial direction when the spine is along the aim. */
    private Vec3 curlOf(Vec3 spine, double angle) {
        Vec3 c = dir.subtract(spine.scale(dir.dot(spine)));
        // Falls back when the spine is parallel to the aim, because removing the spine component
        // then leaves a near-zero vector that cannot be normalized.
        return (c.lengthSqr() < 1.0e-6) ? aroundAim(angle) : c.normalize();
    }

    /** Open fraction of one bud at {@code t} ticks: filling out to {@link #bloomEnd},
     * held open until {@link #wilt}, then folding partly shut. */
    private float openOf(Bud b, float t) {
        // Outer petals (lead 0.35) start about 1.4 ticks after inner ones. The denominator never
        // drops below 2, which keeps a very short bloom from dividing by zero or a negative.
        float in = clamp01((t - b.lead * 4) / Math.max(2, bloomEnd - 2));
        if (t < wilt) return ease(in);
        // Folding runs over 16 ticks, staggered by up to 7 ticks per petal. foldDepth (0.55..1) is
        // the fraction of the opening that is lost, so a petal with depth 0.55 stays 45% open.
        float shut = clamp01((t - wilt - b.foldLead * 7) / 16f);
        return ease(in) * (1f - ease(shut) * b.foldDepth);
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * The longest this petal may reach before its tip would cross the drawn floor,
     * never shorter than 0.25.
     */
    private float floorSafe(Vec3 base, Vec3 spine, float length) {
        // This check also guards the division below against a zero or positive spine.y.
        if (spine.y >= -1.0e-3) return length; // pointing up/sideways: the floor cannot be reached
        // Worked example: base.y 1.0, floorY 0 and spine.y -0.5 give room = (1.0 - 0.15) / 0.5 =
        // 1.7. If the base is already below the clearance, room goes negative and the 0.25 floor
        // applies.
        double room = (base.y - (floorY + FLOOR_CLEARANCE)) / -spine.y;
        return (float) Math.max(0.25, Math.min(length, room));
    }

    private static float ease(float f) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Callers
        // clamp the input to 0..1 first.
        return f * f * (3 - 2 * f);
    }

    /** The barrel's bore radius: scales with the target box. */
    private float barrelRadius() {
        return (float) Math.max(0.55, targetBox.getSize() * 0.45);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Re-reads the floor on the first tick, since the target box may have moved since
            // construction.
            floorY = targetBox.minY;
            channelSelf(shot + 4.0F);
            sound(source, SoundEvents.CHORUS_FLOWER_GROW, 0.8F, 0.8F);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 1.2F);
        }

        if (age <= bloomEnd) {
            // Chest bloom: the blossom opens while motes converge on the chest.
            bloom = (float) age / bloomEnd;
            core = bloom;
            gatherSelf(0.4F + bloom * 0.5F);
            Vec3 c = chest();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).scale(2.6 - bloom * 1.6);
                mote(c.add(out).add(jitter(0.15)), out.normalize().scale(-0.16), 8, 0.05F,
                        rnd.nextBoolean() ? CREAM : ROSE, GOLD, 0f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.5F, 0.7F + bloom * 1.1F);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.1F + bloom * 0.7F);
            }
            if (age % 6 == 0) sound(source, SoundEvents.BEE_POLLINATE, 0.4F, 1.3F);
            return;
        }

        // The fired flag makes this block run once even if age lands on shot + 1 again.
        if (age == shot + 1 && !fired) {
            fired = true;
            beam = 1f;
            muzzle = 1f;
            core = 0.55f;
            thrustSelf(0f);
            recoilSelf(1.0f, 2.0f); // the cannon throws the arms back against its own recoil
            sound(chest(), SoundEvents.SHULKER_SHOOT, 1.0F, 0.7F);
            sound(chest(), SoundEvents.BEACON_ACTIVATE, 0.9F, 1.6F);
            sound(chest(), SoundEvents.FIRECHARGE_USE, 0.8F, 0.8F);
            traumaNear(0.35f, 26.0);
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(chest().add(dir.scale(0.5)), out.scale(0.16).add(dir.scale(-0.12)), 12, 0.06F,
                        CREAM, ROSE, 0.01f, 0.94f);
            }
        }
        if (age > shot && age <= burstAtTick) braceSelf(0.7f); // brace from the shot until the burst lands

        // Runs once per cast. It also fixes burstAt at the impact point as it stands at this tick,
        // so later drawing stays on that spot.
        if (age == burstAtTick && !struck) {
            struck = true;
            burst = 1f;
            pollen = 1f;
            burstAt = impactPoint;
            strikeTarget(1.6f, React.RATTLE);
            traumaNear(0.8f, 36.0);
            // Three separate voices: the detonation, the blast, and a pollination swell.
            sound(burstAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.35F);
            sound(burstAt, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9F, 1.2F);
            sound(burstAt, SoundEvents.BEE_POLLINATE, 0.9F, 0.8F);
            // A shell of gold and cream motes thrown outward, then gold motes that
            // sink slowly around the target.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(burstAt, out.scale(0.2 + rnd.nextDouble() * 0.4), 16 + rnd.nextInt(10), 0.06F,
                        rnd.nextBoolean() ? GOLD : CREAM, ROSE, 0.015f, 0.95f);
            }
            for (int i = 0; i < POLLEN_MOTES; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).scale(0.4 + rnd.nextDouble() * 1.5);
                mote(burstAt.add(out).add(dir.scale(0.3 + rnd.nextDouble() * 0.9)),
                        new Vec3(0, -0.02 - rnd.nextDouble() * 0.03, 0), 28 + rnd.nextInt(14), 0.055F,
                        GOLD, CREAM, 0.0015f, 0.98f);
            }
        }

        if (age > burstAtTick && age < burstEnd && age % 3 == 0) {
            // Throughout the hold, a thin drift of gold motes rises off the burst.
            mote(burstAt.add(jitter(0.8)), jitter(0.04).add(0, 0.03, 0), 14, 0.05F,
                    GOLD, CREAM, -0.002f, 0.96f);
        }

        if (age == wilt && !wilting) {
            wilting = true;
            swaySelf(3, 11f);
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.6F);
            sound(burstAt, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.7F, 0.8F);
        }

        if (age >= wilt && age < wilt + 12) {
            // Settle: shed petals for twelve ticks, two on every other tick.
            shedPetal();
            // Sheds one petal every tick and a second on even ticks. Over the 12 ticks that makes
            // 18, which stays under MAX_FALLEN (22) unless earlier petals are still alive.
            if (age % 2 == 0) shedPetal();
            if (age % 6 == 0) sound(burstAt, SoundEvents.AZALEA_LEAVES_BREAK, 0.45F, 0.9F + rnd.nextFloat() * 0.4F);
        }
        if (age >= wilt + 6 && age < duration && age % 5 == 0) {
            // Pitch drops 0.02 per tick after wilt and reaches the 0.5 minimum 30 ticks in.
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, Math.max(0.5F, 1.1F - (age - wilt) * 0.02F));
        }

        Iterator<Fallen> it = fallen.iterator();
        while (it.hasNext()) {
            Fallen f = it.next();
            // Gravity with 3% drag per tick. Falling speed levels off near 0.012*0.97/0.03 ≈ 0.39
            // blocks per tick.
            f.vel = f.vel.add(0, -0.012, 0).scale(0.97);
            f.pos = f.pos.add(f.vel);
            // The petal tumbles as it falls: its dish slowly turning out of the plane is
            // what makes settling petals catch light instead of reading as flat sticks.
            f.turn += f.spin;
            f.spine = f.spine0.scale(Math.cos(f.turn)).add(f.curl.scale(Math.sin(f.turn)));
            // A petal is removed when its life runs out or when it reaches just above the floor,
            // whichever comes first.
            if (++f.lived >= f.life || f.pos.y <= floorY + 0.08) it.remove();
        }

        // After shotEnd the beam loses 28% per tick. It falls below the 0.05 draw threshold after
        // about 10 ticks (0.72^10 ≈ 0.037).
        beam *= age > shotEnd ? 0.72f : 1f;
        muzzle *= 0.80f;
        // The burst holds at full strength until the whorls have finished opening, then fades by
        // 10% per tick.
        burst *= age > burstAtTick + burstOpen ? 0.90f : 1f;
        pollen *= 0.80f;
        if (age > shot) core *= 0.93f;
    }

    /** Shed one settling petal, mostly from the burst and the rest from the caster's chest. */
    private void shedPetal() {
        // This cap bounds the list size and the per-frame draw cost. Petals asked for beyond it
        // are dropped, not queued.
        if (fallen.size() >= MAX_FALLEN) return;
        boolean fromTarget = rnd.nextFloat() < 0.7f;
        Fallen f = new Fallen();
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = aroundAim(a);
        f.pos = (fromTarget ? burstAt : chest()).add(out.scale(fromTarget ? 1.2 : 0.8));
        f.vel = out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.03, 0);
        f.spine0 = out;
        f.spine = out;
        f.curl = dir.subtract(out.scale(dir.dot(out)));
        // Falls back to straight up when the petal's spine lies along the aim.
        f.curl = (f.curl.lengthSqr() < 1.0e-6) ? new Vec3(0, 1, 0) : f.curl.normalize();
        f.length = fromTarget ? 0.95f : 0.8f;
        f.width = 0.34f + rnd.nextFloat() * 0.14f;
        f.spin = 0.06f + rnd.nextFloat() * 0.06f;
        f.life = 30 + rnd.nextInt(14);
        fallen.add(f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = chest();

        // 1) The chest blossom: deep rose petals fading to cream, each at its own
        //    opening angle, with a cream midrib line along each.
        for (Bud b : buds) {
            float open = openOf(b, t);
            if (open <= 0.01f) continue;
            Vec3 spine = spineOf(b.angle, open);
            Vec3 curl = curlOf(spine, b.angle);
            Vec3 base = c.add(spine.scale(0.22));
            float len = floorSafe(base, spine, b.length);
            petal(buffer, cam, base, spine, curl, len, b.width, 0.30f, 0.45f,
                    DEEP_ROSE, CREAM, 0.70f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, base, base.add(spine.scale(len))
                            .add(curl.scale(0.3 * len)), 0.05f, CREAM, 0.55f * fade);
        }
        if (core > 0.03f) {
            float r = 0.30f + 0.26f * core;
            FxGeometry.sphereBand(buffer, cam, c, dir, r, -1.57f, 1.57f, 2, 10,
                    ROSE, CREAM, 0.45f * core * fade, 0.85f * core * fade); // glowing heart of the blossom
            for (int i = 0; i < 3; i++) {
                // Each ring cycles every 1/0.07 ≈ 14.3 ticks, shrinking from 2.55 to 0.35 as k
                // rises. Its alpha grows with k, so rings brighten as they close in.
                double k = ((t * 0.07 + i / 3.0) % 1.0);
                float rr = (float) (0.35 + (1.0 - k) * 2.2);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, rr, 0.07f, SILVER,
                        0.35f * core * (float) k * fade, 22);
            }
        }

        // 2) The bore: nested tapered tubes running from the chest to {@link #burstPoint},
        //    lined with petals. Keyed off {@link #beam}, which fades after the shot ends.
        if (beam > 0.05f) {
            Vec3 muzzleAt = c.add(dir.scale(0.35));
            Vec3 tip = burstPoint();
            float br = barrelRadius();
            // Bore: deep rose jacket -> rose belly -> cream core.
            FxGeometry.cylinder(buffer, cam, muzzleAt, tip, br * 1.6f * beam, br * 1.9f * beam, 14,
                    DEEP_ROSE, ROSE, 0.40f * beam * fade, 0.28f * beam * fade);
            FxGeometry.cylinder(buffer, cam, muzzleAt, tip, br * 1.0f * beam, br * 1.15f * beam, 12,
                    ROSE, CREAM, 0.70f * beam * fade, 0.55f * beam * fade);
            FxGeometry.cylinder(buffer, cam, muzzleAt, tip, br * 0.45f * beam, br * 0.5f * beam, 10,
                    CREAM, CREAM, 0.95f * beam * fade, 0.85f * beam * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, muzzleAt, tip, 0.09f * beam, CREAM, 0.9f * beam * fade);
            // Flutes along the rim, flaring toward the tip so the bore opens like a blossom.
            for (int i = 0; i < BARREL_FLUTES; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / BARREL_FLUTES) + t * 0.03);
                FxGeometry.shard(buffer, cam, muzzleAt.add(out.scale(br)), tip.add(out.scale(br * 1.3)),
                        br * 0.18f, DEEP_ROSE, CREAM, 0.6f * beam * fade);
            }
            // Rings of petals at three stations that travel the length of the bore.
            double span = Math.max(1.0, tip.subtract(muzzleAt).length());
            for (int r = 0; r < PETAL_STATIONS; r++) {
                // The r / 3.0 spacing assumes three stations. Keep it matched to PETAL_STATIONS.
                double k = ((t * 0.10 + r / 3.0) % 1.0);
                Vec3 at = muzzleAt.add(dir.scale(span * k));
                for (int i = 0; i < RING_PETALS; i++) {
                    // π/4 spacing fills a full circle only while RING_PETALS is 8.
                    double a = i * (Math.PI * 0.25) + k * 3.0;
                    Vec3 out = aroundAim(a);
                    Vec3 base = at.add(out.scale(br * 0.7));
                    // Uses -dir as the curl, so the bore petals bow back toward the caster.
                    petal(buffer, cam, base, out, dir.scale(-1), floorSafe(base, out, br * 1.4f), br * 0.55f, 0.35f, 0.4f,
                            ROSE, CREAM, 0.55f * beam * fade);
                }
            }
        }
        if (muzzle > 0.05f) {
            // The muzzle flash: a forward cone of cream fading to rose, plus a widening ring.
            Vec3 a = c.add(dir.scale(0.3));
            FxGeometry.cylinder(buffer, cam, a, a.add(dir.scale(2.8 * muzzle)), 0.14f,
                    1.6f * muzzle, 16, CREAM, ROSE, 0.7f * muzzle * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, a, 0.6f + (1f - muzzle) * 1.8f, 0.12f,
                    CREAM, 0.55f * muzzle * fade, 20);
        }

        // 3) The target burst: two whorls of petals opening around the target, a
        //    throat and stamens at its centre, and a glow behind them.
        if (burst > 0.03f) {
            float open = ease(clamp01((t - burstAtTick) / (float) burstOpen));
            // The second whorl trails the first by 3 ticks.
            float late = ease(clamp01((t - burstAtTick - 3) / (float) burstOpen));
            double bodyR = Math.max(0.8, targetBox.getSize() * 0.7);
            // The corolla: two whorls offset in angle so they braid, the second opening later.
            for (int ring = 0; ring < 2; ring++) {
                float o = (ring == 0) ? open : late;
                if (o <= 0.01f) continue;
                for (int i = 0; i < COROLLA_PETALS; i++) {
                    // The second whorl is rotated by half a petal spacing so its petals fall
                    // between those of the first.
                    double a = i * (Math.PI * 2 / COROLLA_PETALS) + (ring == 0 ? 0 : Math.PI / COROLLA_PETALS)
                            + t * 0.02;
                    Vec3 spine = spineOf(a, o, BELL_ANGLE);
                    Vec3 curl = curlOf(spine, a);
                    Vec3 base = burstAt.add(spine.scale(0.3));
                    // Petals start at half length and grow to full as they open. The outer whorl
                    // is 1.5 times as long.
                    float len = (float) (bodyR * (ring == 0 ? 1.0 : 1.5)) * (0.5f + 0.5f * o);
                    petal(buffer, cam, base, spine, curl, floorSafe(base, spine, len), ring == 0 ? 0.5f : 0.62f,
                            0.28f, 0.45f, DEEP_ROSE, CREAM, 0.68f * burst * fade);
                }
            }
            // The throat behind the burst and the stamens growing out of it.
            Vec3 throat = burstAt.subtract(dir.scale(0.1));
            FxGeometry.cylinder(buffer, cam, throat, throat.subtract(dir.scale(bodyR * 1.1)),
                    (float) (0.45 * bodyR), (float) (0.18 * bodyR), 12, CREAM, GOLD,
                    0.6f * burst * fade, 0.25f * burst * fade);
            for (int i = 0; i < STAMENS; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / STAMENS) + t * 0.05);
                Vec3 base = burstAt.add(out.scale(0.22 * bodyR));
                // Stamens keep a minimum length of 0.25 even before the burst has opened.
                double slen = Math.max(0.25, 0.8 * bodyR * open);
                Vec3 tip = base.add(dir.scale(slen)).add(out.scale(0.4 * slen));
                FxGeometry.shard(buffer, cam, base, tip, 0.06f, GOLD, CREAM, 0.8f * burst * fade);
            }
            FxGeometry.sphereBand(buffer, cam, burstAt, dir, 0.5f + 0.5f * burst, -1.57f, 1.57f, 2, 10,
                    ROSE, CREAM, 0.4f * burst * fade, 0.75f * burst * fade); // central glow
        }

        // 4) Pollen: gold strands arc outward and droop further as they fade, over a
        //    sagging bowl, drooping anthers, a star flicker and a widening ring.
        if (pollen > 0.03f) {
            double bodyR = Math.max(0.8, targetBox.getSize() * 0.7);
            float drop = 1f - pollen; // droops further as it fades
            // One array is reused for every strand and overwritten point by point.
            Vec3[] strand = new Vec3[STRAND_POINTS];
            for (int i = 0; i < POLLEN_STRANDS; i++) {
                double a = i * (Math.PI * 2 / POLLEN_STRANDS) + t * 0.04;
                Vec3 out = aroundAim(a);
                Vec3 root = burstAt.add(out.scale(bodyR * 0.55)).add(dir.scale(bodyR * 0.25));
                for (int k = 0; k < STRAND_POINTS; k++) {
                    double u = k / (double) (STRAND_POINTS - 1);
                    strand[k] = root
                            .add(out.scale(bodyR * (0.5 + 1.4 * drop) * u))
                            .subtract(0, bodyR * (0.35 + 1.1 * drop) * u * u, 0);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, 0.16f, 0.03f,
                        GOLD, CREAM, 0.75f * pollen * fade, 0f);
            }
            // A bowl hanging below the burst, widening and sinking as the pollen fades,
            // and anthers bent outward and down from its lip.
            Vec3 lip = burstAt.subtract(0, bodyR * 0.08, 0);
            Vec3 under = lip.subtract(0, bodyR * (0.8 + 1.5 * drop), 0);
            FxGeometry.cylinder(buffer, cam, lip, under, (float) (bodyR * 0.30), (float) (bodyR * (0.85 + 0.7 * drop)), 10,
                    GOLD, CREAM, 0.5f * pollen * fade, 0.1f * pollen * fade);
            for (int i = 0; i < ANTHERS; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / ANTHERS) + 0.3);
                Vec3 root = burstAt.add(out.scale(bodyR * 0.48));
                FxGeometry.shard(buffer, cam, root, root.add(out.scale(bodyR * 0.30))
                                .subtract(0, bodyR * 0.22 * (0.4 + drop), 0), (float) (bodyR * 0.08),
                        GOLD, CREAM, 0.7f * pollen * fade);
            }
            // A star flicker at the burst and a rose ring widening as the pollen fades.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, burstAt.x, burstAt.y, burstAt.z,
                    0.3f, 0.08f, 8, GOLD, CREAM, 0.3f * pollen * fade, t * 0.2f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, burstAt, 0.8f + (1f - pollen) * 3.4f, 0.24f,
                    ROSE, 0.55f * pollen * fade, 28);
        }

        // 5) The settling petals: tumbling as they fall and fading over their life.
        //    Their dish turning out of the plane is what makes them read as petals.
        for (Fallen f : fallen) {
            // Alpha runs from 1 at shedding down to 0 at the end of the petal's life.
            float k = 1f - (float) f.lived / f.life;
            petal(buffer, cam, f.pos, f.spine, f.curl, floorSafe(f.pos, f.spine, f.length), f.width,
                    0.55f, 0.5f, DEEP_ROSE, CREAM, 0.62f * k * fade);
        }
    }

    /** Where the bore ends: the seated burst point once the strike has landed, the
     * live {@link #impactPoint} before that. */
    private Vec3 burstPoint() {
        // Before the strike the bore follows the target's live impact point. After it, the bore
        // stays pinned to where the burst landed.
        return struck ? burstAt : impactPoint;
    }

    // --- the petal --------------------------------------------------------------------------

    /**
     * One petal opening from {@code base} along {@code spineDir}: a tapered strap whose
     * width swells toward the middle and pinches at the tip, cupped across by
     * {@code dish}, bowed by {@code curl} toward {@code curlDir}, and coloured root to
     * tip. Drawn as shaded panels between the midrib and each edge.
     */
    private static void petal(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 spineDir, Vec3 curlDir,
                              float length, float width, float curl, float dish,
                              int rootColor, int tipColor, float alpha) {
        // Degenerate direction vectors fall back to fixed axes, so normalize never receives a zero
        // vector.
        Vec3 sp = (spineDir.lengthSqr() < 1e-9) ? new Vec3(0, 1, 0) : spineDir.normalize();
        Vec3 cu = (curlDir.lengthSqr() < 1e-9) ? new Vec3(0, 1, 0) : curlDir.normalize();
        Vec3 side = sp.cross(cu);
        // The side axis is degenerate when the spine and curl are parallel. Fixed x is used in
        // that case.
        side = (side.lengthSqr() < 1e-9) ? new Vec3(1, 0, 0) : side.normalize();
        final int seg = 3;
        Vec3[] spine = new Vec3[seg + 1];
        Vec3[] left = new Vec3[seg + 1];
        Vec3[] right = new Vec3[seg + 1];
        for (int i = 0; i <= seg; i++) {
            float k = i / (float) seg;
            // The bow grows with k squared, so the root leaves straight and the tip bends the
            // most.
            spine[i] = base.add(sp.scale(length * k)).add(cu.scale(curl * length * k * k));
            // The offset start keeps the root from pinching to zero width.
            float hw = width * 0.5f * (float) Math.sin(Math.PI * (0.14 + 0.86 * k));
            Vec3 lift = cu.scale(dish * hw);
            left[i] = spine[i].subtract(side.scale(hw)).add(lift);
            right[i] = spine[i].add(side.scale(hw)).add(lift);
        }
        for (int i = 0; i < seg; i++) {
            float k0 = i / (float) seg, k1 = (i + 1) / (float) seg;
            int c0 = FxGeometry.lerpColor(rootColor, tipColor, k0);
            int c1 = FxGeometry.lerpColor(rootColor, tipColor, k1);
            // Alpha fades by 25% from root to tip.
            float a0 = alpha * (1f - k0 * 0.25f), a1 = alpha * (1f - k1 * 0.25f);
            panel(buffer, cam, spine[i], left[i], left[i + 1], spine[i + 1], c0, c1, a0, a1);
            panel(buffer, cam, spine[i], right[i], right[i + 1], spine[i + 1], c0, c1, a0, a1);
        }
    }

    /** One panel of a petal, its near edge along the spine: bright along the midrib,
     * dimmer toward the outer edge. */
    private static void panel(VertexConsumer buffer, Vec3 cam, Vec3 nearStart, Vec3 sideStart, Vec3 sideEnd,
                              Vec3 nearEnd, int c0, int c1, float a0, float a1) {
        // The outer corners get 55% of the midrib alpha, which makes the panel dimmer toward its
        // edge.
        FxGeometry.quadShaded(buffer, cam,
                nearStart.x, nearStart.y, nearStart.z, c0, a0,
                sideStart.x, sideStart.y, sideStart.z, c0, a0 * 0.55f,
                sideEnd.x, sideEnd.y, sideEnd.z, c1, a1 * 0.55f,
                nearEnd.x, nearEnd.y, nearEnd.z, c1, a1);
    }

    // --- state ------------------------------------------------------------------------------

    /** One chest petal: angle around the aim plus its reach and width; {@code lead} and
     * {@code foldLead} stagger the opening and folding of the petals. */
    private static final class Bud {
        double angle;
        float length;
        float width;
        float lead;
        float foldLead;
        float foldDepth;
    }

    /** One falling petal. {@code spine0}/{@code curl} are the axis and dish direction at
     * the instant it separated; {@code spine} is recomputed each tick as that frame
     * turns by {@code turn}, which is what tumbles it. */
    private static final class Fallen {
        Vec3 pos;
        Vec3 vel;
        Vec3 spine0;
        Vec3 spine;
        Vec3 curl;
        float length;
        float width;
        float spin;
        float turn;
        int lived;
        int life;
    }
}
