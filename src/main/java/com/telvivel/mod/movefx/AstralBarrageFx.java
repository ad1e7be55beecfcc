package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Astral Barrage, realised as a cloaked host of spirit-knights that rise off a violet sigil about
 * the caster. Twelve runners each take their own arcing approach through the target and run on past
 * it, every pass striking the target and leaving a flash. Eight convergers gather on a ring around
 * the target and come down through it together into the detonation: a sphere of violet that bows
 * OUT from the body and flings spirit-light along the ground. The runners then thin out while the
 * sigil fades. The knights are drawn as a lit cloak, eyes and trail in the core pass, with a dark
 * husk and hood in the dark pass.
 */
final class AstralBarrageFx extends AbstractMoveFx {

    private static final int VIOLET      = 0xFF9A38FF;
    private static final int VIOLET_DEEP = 0xFF48128C;
    private static final int CYAN        = 0xFFA8FBFF;
    private static final int PALE        = 0xFFE8D8FF;
    private static final int BLACK       = 0xFF050308;
    private static final int MURK        = 0xFF150A22;

    // the arc
    private static final int SUMMON_END   = 16;
    private static final int RISE_TICKS   = 5;
    private static final int CHARGE_START = 16;
    private static final int CHARGE_END   = 38;
    private static final int RUN_TICKS    = 7;
    private static final int CONVERGE     = 38;
    private static final int DETONATE     = 44;
    private static final int CONVERGE_END = 48;
    private static final int APPROACH     = 6;
    private static final int DISPERSE     = 48;
    private static final int THIN_TICKS   = 14;
    private static final int END          = 66;

    // the host
    private static final int HOST        = 20;
    private static final int CONVERGERS  = 8;
    private static final int RUNNERS     = HOST - CONVERGERS;   // 12

    private static final int TRAIL_POINTS = 6;

    private static final int HOOD_RINGS = 2;
    private static final int HOOD_SIDES = 7;
    private static final int ROBE_SIDES = 7;
    private static final int EYE_SIDES  = 5;
    private static final int EYE_RINGS  = 2;
    private static final int EYE_HALO_SIDES = 8;
    /** A knight this far from the camera is too small to read and too costly to fill, so the bead belongs to the near. */
    private static final double EYE_BEAD_RANGE_SQR = 12 * 12;

    /** The sigil in the field: an outer bearing, an inner working, micro-glyph facets. */
    private static final int GLYPH_SIDES = 9;
    /**
     * A knight is not an instant: one flash per new pass, among at most this many at once, the oldest
     * falling away first (a fixed budget, so a frame of fast hits is still six draws, not all of them).
     */
    private static final int FLASH_LIFE  = 6;
    private static final int MAX_FLASHES = 6;
    /** The sphere the host engulfs the cone with, as knight-light rather than shove. */
    private static final int BURST_WISPS = 14;
    private static final int BURST_LIFE  = 14;
    private static final int TEAR_POINTS = 5;

    /** Size and alpha of the glint on each flash. */
    private static final float GLINT_R = 0.28F, GLINT_A = 0.28F;
    /** Half a turn of latitude, for full sphere bands. */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A spirit: where it gathers, how it leaves, where it dives, how it hovers on the way down. */
    private static final class Spirit {
        Vec3 birth;
        Vec3 exit;              // run-out line past the target, tilted up
        Vec3 convergeStart;     // for the charge: where it sat before it dove
        int rise;               // when it gathers
        int launch;             // when the line begins
        int arrive;             // when it reaches the target
        double bow;             // sideways bend where it crosses the body
        double lift;            // crest height its curve flies to
        double wander;          // hover phase
        double bob;
        float height;           // knight size, and the scale of the dark about it
        boolean converging;     // part of the touch-down
        boolean passed;         // its front-side strike has been counted
        final Vec3[] trail = new Vec3[TRAIL_POINTS];
        int trailLen;
    }

    /** A knight striking: brief light over the front cone it just drove through. */
    private static final class Flash {
        Vec3 at;
        Vec3 out;               // press direction
        int born;
        float radius;
    }

    /** A swept firing ray the host throws up at the final detonation: a wisp drag. */
    private static final class Blown {
        Vec3 out;               // direction of throw off the body
        double len;
        double phase;
    }

    private final List<Spirit> host = new ArrayList<>();
    private final List<Flash> flashes = new ArrayList<>();
    private final List<Blown> blown = new ArrayList<>();

    /** Across the home line, the axis the spirits bow on. */
    private final Vec3 lateral;
    /** Where the field is, and what it contains: the body it stands over, the ground it circles. */
    private final double groundY;
    private final double casterGroundY;
    private final double bodyW;
    private final float end;

    /** 1 at the detonation, decaying: the weight of the body driving out. */
    private float burst;
    private boolean detonated;

    AstralBarrageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        // The caster's ground: no higher than the target's floor or just under the source, and never
        // more than a body's drop below the source.
        double floor = source.y - Math.max(1.0, bodyW * 1.2);
        // Worked example with source.y 70 and bodyW 1: floor is 68.8 and min(targetBox.minY, 69.6)
        // is taken, so a target standing at 64 still gives 68.8 and a target at 69 gives 69.
        this.casterGroundY = Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
        // The arc never ends before tick 56 however short the duration, and never runs past END
        // (66); the thinning maths below divides by end - DISPERSE, which is therefore at least 8.
        this.end = Math.max(56, Math.min(END, duration));

        // Any stable side reads; the host's spread (exits, arcs) does the figure.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // A dir with no horizontal part (straight up or down) gives a zero side, so x is taken as
        // the bow axis rather than normalising a zero vector.
        this.lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();

        buildHost();
    }

    /**
     * Each knight crosses in its own time: the runners launch one after another down the charge
     * window, the convergers all together at the converge.
     */
    private void buildHost() {
        float ring = (float) Math.max(1.8, bodyW * 1.4) * scale;
        for (int i = 0; i < HOST; i++) {
            Spirit s = new Spirit();
            double a = (Math.PI * 2 / HOST) * i + rnd.nextDouble() * 0.2;
            s.birth = MoveFxDraw.onFlatRing(feet(), ring * (0.8F + rnd.nextFloat() * 0.4F), a);
            s.birth = new Vec3(s.birth.x, casterGroundY + 0.05, s.birth.z);
            // Rise tick for knight i is 7 plus i*12/20 rounded down, so i=0 rises at 7 and i=19 at
            // 18; alive() shows it from rise - RISE_TICKS, so the first knights leave the ground
            // at tick 2.
            s.rise = 2 + (int) (i * RUNNERS / (double) HOST) + RISE_TICKS;

            s.converging = i >= RUNNERS;
            if (s.converging) {
                // Every charge goes at once, from scattered stations around the body.
                s.launch = CONVERGE;
                s.arrive = DETONATE;
                int j = i - RUNNERS;
                Vec3 on = MoveFxDraw.onFlatRing(targetCenter,
                        (float) (bodyW * 4), (Math.PI * 2 / CONVERGERS) * j
                                + (rnd.nextDouble() - 0.5) * 0.2);
                // Convergers station on a ring four bodies wide about the target, an even eighth
                // of a turn apart with a little jitter, and set a little above or below centre,
                // biased upward; floored keeps a low station off the ground.
                s.convergeStart = floored(on.add(0, (rnd.nextDouble() - 0.3) * bodyW * 2, 0));
            } else {
                // A wide spread: the runners interleave across the charge window.
                s.launch = CHARGE_START + (int) (i * 15 / (double) RUNNERS) + rnd.nextInt(2);
                s.arrive = s.launch + RUN_TICKS;
            }
            // Lanes none of them hold too long: enough ride for a clean curve, enough bend and lift
            // for a figure, small against the field.
            s.bow = (rnd.nextDouble() - 0.5) * 2 * Math.max(4.0, bodyW * 3.0);
            if (s.converging) {
                s.bow *= 0.25;   // the grid stays a grid; the scatter does the reading
            }
            s.lift = (rnd.nextDouble() - 0.2) * Math.max(3.0, bodyW * 2.2);
            s.wander = rnd.nextDouble() * Math.PI * 2;
            s.bob = rnd.nextDouble() * Math.PI * 2;
            s.height = (float) (0.9 + rnd.nextDouble() * 0.5) * scale;

            Vec3 out = dir.add(lateral.scale((rnd.nextDouble() - 0.5) * 1.6)).add(0, 0.12, 0);
            s.exit = out.lengthSqr() < 1.0e-6 ? dir : out.normalize();
            host.add(s);
        }
    }

    /** On the ground under the shell, not the contact point. */
    private Vec3 feet() {
        return new Vec3(source.x, casterGroundY, source.z);
    }

    private float glyphRadius() {
        return (float) Math.max(2.2, bodyW * 1.7) * scale;
    }

    /** The sigil at the region's feet: grown over its 8-tick formation, steady until the barrage thins. */
    private float glyph(float t) {
        if (t < 0) {
            return 0;
        }
        if (t < SUMMON_END / 2.0F) {
            return t / (SUMMON_END / 2.0F);
        }
        if (t < DISPERSE) {
            return 1;
        }
        // The sigil fades over at least 6 ticks after DISPERSE; with end 66 it fades over 18,
        // reaching zero exactly at end.
        return Math.max(0, 1 - (t - DISPERSE) / Math.max(6, end - DISPERSE));
    }

    private boolean alive(Spirit s, float t) {
        if (t < s.rise - RISE_TICKS) {
            return false;
        }
        // A charge is in the shock from here on; a runner keeps its line until the barrage breaks.
        return s.converging ? t < DETONATE : t < end;
    }

    /** How present a knight is: gathering, in the field or on a line, then dying, charges before the shock. */
    private float presence(Spirit s, float t) {
        float in = Math.min(1, Math.max(0, (t - (s.rise - RISE_TICKS)) / (float) RISE_TICKS));
        if (s.converging) {
            return in;   // never thins: it is gone at the detonation
        }
        if (t < DISPERSE) {
            return in;
        }
        // The runner thin-out runs over min(THIN_TICKS, end - DISPERSE) ticks but never under 6;
        // with end 66 that is 14 ticks, so a runner is gone at tick 62 while the sigil still
        // shows.
        return in * Math.max(0, 1 - (t - DISPERSE) / Math.max(6, Math.min(THIN_TICKS, end - DISPERSE)));
    }

    /** Where a waiting knight hovers at time t: its gather point held up, drifting and breathing. */
    private Vec3 hover(Spirit s, float t) {
        double h = Math.max(1.6, bodyW * 1.3) + Math.sin(t * 0.22 + s.bob) * 0.28;
        return new Vec3(s.birth.x, casterGroundY + h, s.birth.z);
    }

    /**
     * Where a knight is at time t. Lift off, climb to the field, hover until launch, fly a curve
     * over to the target, then run on out past it.
     */
    private Vec3 spiritAt(Spirit s, float t) {
        if (t < s.rise) {
            // k runs 0 to 1 over the RISE_TICKS before rise; k squared starts the climb slowly and
            // ends at the hover height, so there is no jump when hover takes over at s.rise.
            float k = Math.max(0, (t - (s.rise - RISE_TICKS)) / (float) RISE_TICKS);
            Vec3 up = hover(s, t);
            double base = casterGroundY + 0.05;
            return new Vec3(s.birth.x, base + (up.y - base) * k * k, s.birth.z);   // eased: lift off slow
        }
        if (t < s.launch) {
            // Only convergers swing to a station, over the last APPROACH ticks before launch;
            // launch is CONVERGE (38), so the move fills ticks 32 to 38.
            if (s.converging && s.convergeStart != null && t > s.launch - APPROACH) {
                // The charge swings in: an eased move from its hover point to the start point.
                float k = (t - (s.launch - APPROACH)) / (float) APPROACH;
                // Smoothstep 3k^2 - 2k^3: the swing leaves the hover point and reaches the station
                // with zero speed at both ends.
                float ease = k * k * (3 - 2 * k);
                return floored(hover(s, t).lerp(s.convergeStart, ease));
            }
            return hover(s, t);
        }
        // The flight must start exactly where the hover or swing phase ended, or the knight would
        // jump at launch; a runner starts from its hover point at launch time.
        Vec3 start = (s.converging && s.convergeStart != null) ? s.convergeStart : hover(s, s.launch);
        // Runners fly RUN_TICKS and convergers DETONATE - CONVERGE (6) ticks, so the divisor is
        // never zero.
        float k = Math.min(1, (t - s.launch) / (float) (s.arrive - s.launch));
        Vec3 aim = targetCenter;

        if (k < 1) {
            // A quadratic bow out to the flank and up over, so the lines read as separate strokes of
            // a volley rather than one line repeated.
            Vec3 ctrl = start.lerp(aim, 0.5).add(lateral.scale(s.bow)).add(0, s.lift, 0);
            float inv = 1 - k;
            // Quadratic Bezier from start through ctrl to the target; at k 0.5 the point is a
            // quarter start, half ctrl and a quarter target.
            Vec3 on = start.scale(inv * inv).add(ctrl.scale(2 * inv * k)).add(aim.scale(k * k));
            // Each knight wanders its own line a little and shakes out once on it.
            double wob = Math.sin(t * 0.55 + s.wander) * 0.45 * (1 - k);
            on = on.add(lateral.scale(wob)).add(0, Math.cos(t * 0.47 + s.wander) * 0.35 * (1 - k), 0);
            return floored(on);
        }
        // Arrived: it keeps going out the BACK of the body, each knight at its own pace and lane.
        double run = (t - s.arrive) * (0.42 + s.height * 0.1);
        Vec3 on = aim.add(s.exit.scale(run))
                .add(lateral.scale(Math.sin(t * 0.25 + s.wander) * 0.5));
        return floored(on);
    }

    private Vec3 floored(Vec3 at) {
        // Everything flown is held at least half a block above the target's floor, including the
        // run-outs and the wisps.
        double min = groundY + 0.5;
        return at.y < min ? new Vec3(at.x, min, at.z) : at;
    }

    @Override
    protected void onTick() {
        // Burst decays by 12% every tick, set back to 1 only at the detonation; about 28 ticks
        // later it drops under the 0.03 draw cutoff.
        burst *= 0.88F;

        if (age == 1) {
            channelSelf(CHARGE_END);
            sound(feet(), SoundEvents.SCULK_CATALYST_BLOOM, 0.95F, 0.4F);
            sound(feet(), SoundEvents.SOUL_ESCAPE.value(), 0.85F, 0.5F);
            sound(feet(), SoundEvents.WITHER_AMBIENT, 0.5F, 0.6F);
            traumaNear(0.10F, 28.0);
        }

        // Each knight lifting off the ground: a vex charge, rising motes and a murky puff.
        for (Spirit s : host) {
            // Matches the first visible tick in alive(), so the lift-off sound and motes line up
            // with the knight appearing.
            if (age == s.rise - RISE_TICKS) {
                sound(s.birth, SoundEvents.VEX_CHARGE, 0.35F, 0.7F + rnd.nextFloat() * 0.5F);
                for (int i = 0; i < 3; i++) {
                    mote(s.birth.add(jitter(0.3)).add(0, 0.1, 0),
                            new Vec3(0, 0.09 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)), 14,
                            0.06F * scale, VIOLET, VIOLET_DEEP, -0.003F, 0.96F);
                }
                puff(s.birth.add(0, 0.1, 0), new Vec3(0, 0.04, 0), 20 + rnd.nextInt(8),
                        0.32F, 0.04F, MURK, 0.34F);
            }
        }

        // The summoning at the caster: gathering, with phantom and amethyst tones.
        if (age <= SUMMON_END) {
            gatherSelf(0.7F);
            if (age % 5 == 0) {
                sound(feet(), SoundEvents.PHANTOM_AMBIENT, 0.4F, 0.45F + age * 0.02F);
            }
            if (age % 3 == 0) {
                sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.3F, 0.4F);
            }
        }
        if (age == SUMMON_END) {
            // The loose: the arms come down as the host leaves the centre.
            thrustSelf(0);
            sound(feet(), SoundEvents.PHANTOM_SWOOP, 0.9F, 0.5F);
            sound(feet(), SoundEvents.EVOKER_PREPARE_ATTACK, 0.8F, 0.6F);
            sound(feet(), SoundEvents.BREEZE_WHIRL, 0.6F, 0.7F);
        }

        // Every runner counts its hit as it reaches the target: a light snap, a flash along its exit
        // and a scatter of motes; only the first two passes in a tick are voiced.
        int passes = 0;
        for (Spirit s : host) {
            // Only runners are counted; convergers never set passed, and their arrival is covered
            // by the detonation instead.
            if (!s.passed && !s.converging && age >= s.arrive) {
                s.passed = true;
                passes++;
                strikeTarget(0.4F, AbstractMoveFx.React.SNAP);
                flash(targetCenter.add(jitter(bodyW * 0.35)), s.exit);
                // Later passes in the same tick still strike, flash and throw motes, but stay
                // silent so overlapping hits do not stack sounds.
                if (passes <= 2) {
                    sound(targetCenter, rnd.nextBoolean() ? SoundEvents.PHANTOM_BITE
                            : SoundEvents.ENDER_EYE_DEATH, 0.5F, 0.7F + rnd.nextFloat() * 0.5F);
                }
                for (int i = 0; i < 6; i++) {
                    Vec3 out = jitter(1).normalize();
                    mote(targetCenter.add(out.scale(bodyW * 0.35)), out.scale(0.14 + rnd.nextDouble() * 0.14),
                            10 + rnd.nextInt(6), 0.06F * scale,
                            rnd.nextBoolean() ? VIOLET : CYAN, VIOLET_DEEP, 0.004F, 0.95F);
                }
            }
        }

        // The target is held under pressure while the runners pass.
        if (age > CHARGE_START && age < CHARGE_END) {
            pressTarget(0.3F);
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.WIND_CHARGE_THROW, 0.35F, 0.8F + rnd.nextFloat() * 0.4F);
            }
        }

        // Everyone meets the field at once, and the field meets the body.
        if (age == CONVERGE) {
            sound(feet(), SoundEvents.WARDEN_SONIC_CHARGE, 0.85F, 0.6F);
            sound(targetCenter, SoundEvents.VEX_CHARGE, 0.9F, 0.4F);
            traumaNear(0.14F, 28.0);
        }
        if (age > CONVERGE && age < DETONATE) {
            pressTarget(0.7F);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.PHANTOM_SWOOP, 0.5F, 0.45F + (age - CONVERGE) * 0.06F);
            }
        }

        // The finisher: a heavy crumple, the loudest sounds of the move, violet force thrown OUT of
        // the body.
        if (age == DETONATE && !detonated) {
            detonated = true;
            burst = 1.0F;
            strikeTarget(1.6F, AbstractMoveFx.React.CRUMPLE);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.55F);
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.8F, 0.45F);
            sound(targetCenter, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7F, 0.6F);
            traumaNear(0.85F, 40.0);

            // The knight-light the host throws out to the flanks.
            for (int i = 0; i < BURST_WISPS; i++) {
                Blown b = new Blown();
                double a = (Math.PI * 2 / BURST_WISPS) * i;
                // Wisps are spaced evenly on a horizontal circle spanned by lateral and dir, so
                // the throw spreads flat around the body.
                b.out = lateral.scale(Math.cos(a)).add(dir.scale(Math.sin(a))).normalize();
                b.len = (2.4 + rnd.nextDouble() * 2.6) * Math.max(1.0, bodyW);
                b.phase = rnd.nextDouble() * Math.PI * 2;
                blown.add(b);
            }
            // Violet and cyan motes burst about it.
            for (int i = 0; i < 36; i++) {
                Vec3 out = jitter(1).normalize();
                mote(targetCenter.add(out.scale(bodyW * 0.3)),
                        out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                        18 + rnd.nextInt(14), 0.08F * scale, rnd.nextInt(3) == 0 ? CYAN : VIOLET, VIOLET_DEEP,
                        0.01F, 0.95F);
            }
            for (int i = 0; i < 12; i++) {
                puff(targetCenter.add(jitter(bodyW * 0.7)), jitter(0.06).add(0, 0.05, 0),
                        28 + rnd.nextInt(12), 0.5F, 0.06F, MURK, 0.4F);
            }
        }
        if (age > DETONATE && age < CONVERGE_END) {
            pressTarget(0.3F);   // the field reels back out still on us
        }

        // The field is spent.
        if (age == CONVERGE_END) {
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.7F, 0.6F);
            sound(feet(), SoundEvents.BEACON_DEACTIVATE, 0.6F, 0.7F);
        }
        // The region breaks up: the host thins and the sigil fades. Only the runners remain to be
        // sampled, so their thinning is what the motes show.
        if (age > CONVERGE_END && age < end) {
            if (age % 6 == 0) {
                sound(feet(), SoundEvents.SOUL_ESCAPE.value(), 0.3F, 0.75F + rnd.nextFloat() * 0.3F);
            }
            if (age % 4 == 0) {
                // A converger drawn here adds nothing this tick; they are gone after DETONATE, so
                // only runners give motes.
                Spirit s = host.get(rnd.nextInt(host.size()));
                if (!s.converging) {
                    Vec3 at = spiritAt(s, age);
                    mote(at.add(jitter(0.25)), new Vec3(0, 0.03, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
                            0.05F * scale, VIOLET, MURK, -0.002F, 0.97F);
                }
            }
        }

        for (Spirit s : host) {
            // Trails begin at launch; before then the hover point would pile the trail on the
            // spot.
            if (!alive(s, age) || age < s.launch) {
                continue;
            }
            Vec3 at = spiritAt(s, age);
            if (s.trailLen == 0) {
                // The first sample fills every slot with the same point, so the ribbon starts with
                // zero length instead of reaching back to null or stale points.
                for (int i = 0; i < TRAIL_POINTS; i++) {
                    s.trail[i] = at;
                }
                s.trailLen = TRAIL_POINTS;
            } else {
                // Shift newest to oldest: slot 0 is the current position, and the oldest point
                // drops off the end.
                for (int i = TRAIL_POINTS - 1; i > 0; i--) {
                    s.trail[i] = s.trail[i - 1];
                }
                s.trail[0] = at;
            }
        }

        // Flashes older than FLASH_LIFE are removed here; renderFlashes also skips them by age, as
        // a frame can fall between ticks.
        flashes.removeIf(f -> age - f.born > FLASH_LIFE);
    }

    private void flash(Vec3 at, Vec3 out) {
        // At the cap the oldest flash, which sits at the front of the list, is dropped so the
        // newest is always kept.
        if (flashes.size() >= MAX_FLASHES) {
            flashes.remove(0);
        }
        Flash f = new Flash();
        f.at = at;
        f.out = out;
        f.born = age;
        f.radius = (float) Math.max(0.8, bodyW * 0.5);
        flashes.add(f);
    }

    // ---- drawing ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderGlyph(buffer, cam, t);
        renderHostLight(buffer, cam, camLeft, camUp, t);
        renderFlashes(buffer, cam, camLeft, camUp, t);
        renderBurst(buffer, cam, camLeft, camUp, t);
    }

    /** The region's sigil at the caster's feet: an outer bearing, an inner working, an outer ring. */
    private void renderGlyph(VertexConsumer buffer, Vec3 cam, float t) {
        float g = glyph(t) * fade;
        if (g <= 0.02F) {
            return;
        }
        Vec3 f = feet();
        float r = glyphRadius();
        FxGeometry.glyph(buffer, cam, f.x, f.y + 0.04, f.z, r, GLYPH_SIDES, 0.22F, t * 0.028,
                VIOLET, 0.6F * g, true);
        FxGeometry.glyph(buffer, cam, f.x, f.y + 0.06, f.z, r * 0.62F, 6, 0.15F, -t * 0.045,
                VIOLET_DEEP, 0.45F * g, false);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.08, f.z, r * 1.12F, 0.14F, PALE, 0.3F * g, 30);
    }

    /**
     * The knights' own light: a lit cloak, a pair of glowing eyes, and behind each, once it has
     * launched, a ribbon of where it has been running.
     */
    private void renderHostLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Spirit s : host) {
            if (!alive(s, t)) {
                continue;
            }
            float p = presence(s, t) * fade;
            if (p <= 0.02F) {
                continue;
            }
            Vec3 at = spiritAt(s, t);
            Vec3 look = heading(s, at, t);
            Vec3 side = look.cross(UP);
            // The cross product is zero when the knight is heading straight up or down; lateral
            // keeps the eyes apart on a fixed axis.
            side = side.lengthSqr() < 1.0e-6 ? lateral : side.normalize();
            float h = s.height;

            // The cloak: a tapered column from the hem to the shoulders.
            Vec3 hem = at.subtract(0, h * 0.55, 0);
            Vec3 neck = at.add(0, h * 0.22, 0);
            FxGeometry.cylinder(buffer, cam, hem, neck, h * 0.46F, h * 0.2F, ROBE_SIDES,
                    VIOLET_DEEP, VIOLET, 0.35F * p, 0.55F * p);
            // The eyes: present even when tiny, a knight from across the field is still a point it can find.
            Vec3 face = at.add(0, h * 0.26, 0).add(look.scale(h * 0.2));
            for (int e = -1; e <= 1; e += 2) {
                Vec3 pupil = face.add(side.scale(h * 0.11 * e));
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, pupil, h * 0.2F, h * 0.05F, CYAN,
                        0.8F * p, EYE_HALO_SIDES);
                // The bead is only worth drawing while the knight is near enough to read it.
                if (nearEnoughForBead(pupil)) {
                    FxGeometry.sphereBand(buffer, cam, pupil, look, h * 0.075F, -POLE,
                            POLE, EYE_RINGS, EYE_SIDES, CYAN, PALE, 0.95F * p, 0.95F * p);
                }
            }
            // The knight's trail, violet fading to deep violet.
            if (s.trailLen > 0) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, s.trail, h * 0.34F, 0, VIOLET,
                        VIOLET_DEEP, 0.5F * p, 0);
            }
        }
    }

    /** Whether a knight is close enough to the camera that its eye bead is read, not wasted. */
    private static boolean nearEnoughForBead(Vec3 at) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        // With no local player there is nothing to measure against, and the bead is drawn.
        return viewer == null || viewer.distanceToSqr(at.x, at.y, at.z) < EYE_BEAD_RANGE_SQR;
    }

    /** A knight faces where it is going: its curve's tangent just behind it, the line ahead beyond the body. */
    private Vec3 heading(Spirit s, Vec3 at, float t) {
        if (t < s.launch) {
            Vec3 want = targetCenter.subtract(at);
            return want.lengthSqr() < 1.0e-6 ? dir : want.normalize();
        }
        // A central difference over 1.2 ticks gives the tangent of the flight; at a standstill it
        // falls back to facing the target.
        Vec3 ahead = spiritAt(s, t + 0.6F).subtract(spiritAt(s, t - 0.6F));
        if (ahead.lengthSqr() > 1.0e-4) {
            return ahead.normalize();
        }
        Vec3 look = targetCenter.subtract(at);
        return look.lengthSqr() < 1.0e-6 ? dir : look.normalize();
    }

    /** A contact: a widening ring where the body took the hit, a cone of light, shards and a glint. */
    private void renderFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Flash f : flashes) {
            // k goes 0 to 1 across the flash's life; flashes born after t, or over-age, are
            // skipped.
            float k = (t - f.born) / (float) FLASH_LIFE;
            if (k < 0 || k >= 1) {
                continue;
            }
            float a = (1 - k) * fade;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, f.at, f.radius * (0.5F + k * 2.2F),
                    0.16F * (1 - k), VIOLET, 0.7F * a, 24);
            // A cone opening ALONG the press, ringed by shards at its mouth.
            Vec3 out = f.out == null ? dir : f.out;
            Vec3 u = out.cross(UP);
            u = u.lengthSqr() < 1.0e-6 ? lateral : u.normalize();
            // u and v make a frame about the press direction, so the five shards ring the cone's
            // mouth square to it.
            Vec3 v = out.cross(u).normalize();
            Vec3 mouth = f.at.add(out.scale(f.radius * (0.25 + k * 1.1)));
            FxGeometry.cylinder(buffer, cam, f.at, mouth, f.radius * 0.18F, f.radius * (0.55F + 0.6F * k),
                    7, PALE, VIOLET, 0.75F * a, 0.1F * a);
            for (int i = 0; i < 5; i++) {
                // Turning by f.born varies the shard angles between flashes born on different
                // ticks.
                double ang = (Math.PI * 2 / 5) * i + f.born * 0.7;
                Vec3 side = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                Vec3 root = mouth.add(side.scale(f.radius * (0.5 + 0.55 * k)));
                Vec3 tip = root.add(side.scale(f.radius * 0.5)).add(out.scale(f.radius * 0.35));
                FxGeometry.shard(buffer, cam, root, tip, f.radius * 0.14F, VIOLET, CYAN, 0.7F * a);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, f.at.x, f.at.y, f.at.z,
                    GLINT_R, GLINT_R * 0.3F, 5, CYAN, PALE, GLINT_A * a, t * 0.3F);
        }
    }

    /**
     * The final: a sphere of violet that bows OUT from the target with a brighter core, a camera
     * ring and a ground ring at ground zero, and the swept firing lines piercing out through the
     * shell.
     */
    private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) {
            return;
        }
        if (burst > 0.03F) {
            // The sphere starts at 0.55 body widths and grows as burst falls; at burst 0.5 its
            // radius is 1.85 body widths.
            float r = (float) (bodyW * (0.55 + (1 - burst) * 2.6));
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r, -POLE,
                    POLE, 4, 14, VIOLET_DEEP, VIOLET, 0.55F * burst * fade, 0.38F * burst * fade);
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r * 0.5F, -POLE,
                    POLE, 3, 12, CYAN, PALE, 0.7F * burst * fade, 0.55F * burst * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodyW * 0.7 + (1 - burst) * 9.0),
                    0.35F, VIOLET, 0.6F * burst * fade, 36);
            FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.06, targetCenter.z,
                    (float) (bodyW * 0.6 + (1 - burst) * 7.5), 0.45F, VIOLET_DEEP, 0.5F * burst * fade, 36);
        }

        // The swept firing rays: knight-light wisps tearing outward along their firing lines, thinning
        // to nothing at their reach, the way a piercing drags light behind it.
        float k = (t - DETONATE) / (float) BURST_LIFE;
        if (k < 0 || k >= 1) {
            return;
        }
        float env = (float) Math.sin(k * Math.PI);
        for (Blown b : blown) {
            Vec3[] pts = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++) {
                double u = i / (double) (TRAIL_POINTS - 1);
                // Each wisp runs from 30% to full length over its life; u 0 at the body stays
                // fixed, so the sway grows toward the tip.
                double run = b.len * u * (0.3 + 0.7 * k);
                double sway = Math.sin(b.phase + u * 4 + t * 0.3) * b.len * 0.16 * u;
                Vec3 on = targetCenter.add(b.out.scale(run)).add(UP.scale(sway)).add(lateral.scale(sway * 0.35));
                pts[i] = floored(on);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (bodyW * 0.22), 0,
                    VIOLET, CYAN, 0.7F * env * fade, 0);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) {
            return;
        }
        // Each spirit-knight carries its own small shadow: a dark cloaked column and hood inside
        // its light.
        for (Spirit s : host) {
            if (!alive(s, t)) {
                continue;
            }
            float p = presence(s, t) * fade;
            if (p <= 0.02F) {
                continue;
            }
            Vec3 at = spiritAt(s, t);
            float h = s.height;
            Vec3 hem = at.subtract(0, h * 0.55, 0);
            Vec3 neck = at.add(0, h * 0.22, 0);
            FxGeometry.cylinder(fog, cam, hem, neck, h * 0.38F, h * 0.16F, ROBE_SIDES,
                    BLACK, MURK, 0.9F * p, 0.82F * p);
            // The hood band runs from latitude -0.45 to the pole, a cap that covers the head and
            // is open low down.
            FxGeometry.sphereBand(fog, cam, at.add(0, h * 0.24, 0), UP, h * 0.24F,
                    -0.45F, POLE, HOOD_RINGS, HOOD_SIDES, BLACK, MURK, 0.92F * p,
                    0.78F * p);
        }
    }
}
