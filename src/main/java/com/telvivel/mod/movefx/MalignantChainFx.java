/*
 * Plays a timed effect in which a chain of beads threads out from the source, coils around the
 * target, squeezes it, bursts every other bead and then drops the survivors to the ground. onTick
 * runs one phase per age range (threading, binding, bursting, the woozy strike, the fall) and
 * updates shared state: the bead array, the spray and drip lists, the squeeze ramp and the
 * one-shot flags. Every bead position comes from one path indexed by fraction along the chain:
 * chainAt splits it into a sagging run from the anchor (runAt) and an elliptical coil (wrapAt),
 * and grown and runFrac move that split over time. renderDark draws the cord and solid beads from
 * this state, and renderCore draws glosses, sprays, drips and squeeze rings.
 */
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
 * Every age threshold below is a tick count compared against age in onTick or against t in the
 * render methods.
 */
final class MalignantChainFx extends AbstractMoveFx {
    
    private static final int GLOSS = 0xFF9B2BE8;
    
    private static final int PURPLE_DEEP = 0xFF3A0A5E;
    
    private static final int HIGHLIGHT = 0xFFF0C4FF;
    
    private static final int TOXIC = 0xFF86F03A;
    
    private static final int CORD = 0xFF0C0612;
    
    /**
     * Last tick of threading; one bead is threaded per tick from age 1, so ages 1 to 16 cover all
     * 16 beads.
     */
    private static final int THREAD_END = 16;
    
    /**
     * Last tick of binding; grown and runFrac finish moving the chain from run to coil over the 18
     * ticks after THREAD_END.
     */
    private static final int BIND_END = 34;
    
    /**
     * Squeeze and tightness start ramping here; equal to BIND_END, so squeezing begins on the
     * final bind tick.
     */
    private static final int SQUEEZE = 34;
    
    /**
     * With one burst per tick and only even indices bursting, ticks 35 to 42 burst beads 0, 2,
     * ..., 14 exactly.
     */
    private static final int BURSTS_PER_TICK = 1;
    
    private static final int BURST_END = 42;
    
    /**
     * The single strike on the target lands one tick after the bursts end.
     */
    private static final int WOOZY_TICK = 43;
    
    /**
     * Surviving beads detach here, and their fade is measured from this tick up to end.
     */
    private static final int FALL = 44;
    
    /**
     * Upper bound for end; the constructor keeps end within 52..58.
     */
    private static final int END = 58;
    
    private static final int BEADS = 16;
    
    /**
     * Share of chain length that forms the straight run while threading; the remainder later
     * becomes the coil.
     */
    private static final double RUN_SHARE = 0.55;
    
    /**
     * Turns the coil makes around the target from its bottom (k = 0) to its top (k = 1).
     */
    private static final float WRAP_TURNS = 2.4f;
    
    private static final int CORD_SIDES = 5;
    
    private static final int BEAD_RINGS = 2;
    
    private static final int BEAD_SIDES = 9;
    
    private static final int SPRAY_LIFE = 8;
    
    /**
     * Cap on live sprays; spray discards the oldest when full.
     */
    private static final int MAX_SPRAYS = 6;
    
    private static final int DRIP_LIFE = 22;
    
    /**
     * Cap on drips; eight bursts happen, so each burst can add one.
     */
    private static final int MAX_DRIPS = 8;
    
    private static final double TIGHT = 0.74;
    
    /**
     * Multiplier on the target's half width that sets the coil radius before tightening.
     */
    private static final double WRAP_PROUD = 1.45;
    
    /**
     * Close to pi over two, used as the polar limit when a sphere band should cover a whole bead.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    
    /**
     * Per-bead state; threaded, burst and dropped hold ticks, and -1 means that event has not
     * happened.
     */
    private static final class Bead {
        /**
         * Tick from which the bead is drawn, set to its index plus one.
         */
        int threaded;
        
        int burst = -1;
        
        float radius;
        
        double spin;
        
        /**
         * pos and vel stay null until the bead drops at FALL; until then its place is computed by
         * beadAt.
         */
        Vec3 pos;
        Vec3 vel;
        
        int dropped = -1;
        
        /**
         * Set on first floor contact, so advance bounces a bead only once.
         */
        boolean bounced;
    }
    
    /**
     * A short jet starting at at and pointing along out, drawn for SPRAY_LIFE ticks after born.
     */
    private static final class Spray {
        Vec3 at;
        Vec3 out;
        
        int born;
        
        float length;
    }
    
    /**
     * yaw and pitch place the drip on the shell around targetCenter, so it is recomputed each
     * frame rather than fixed in the world.
     */
    private static final class Drip {
        double yaw;
        double pitch;
        
        int born;
        
        float length;
        
        /**
         * Random offset for the tendril's wave, so drips do not sway in step.
         */
        double phase;
    }
    
    private final Bead[] chain = new Bead[BEADS];
    
    private final List<Spray> sprays = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();
    
    /**
     * Horizontal unit vector across dir, used for the run's sideways sway.
     */
    private final Vec3 lateral;
    
    private final double bodyW;
    private final double bodyH;
    
    /**
     * Bottom of the target box at creation; the floor for sag limits, the coil base and dropped
     * beads.
     */
    private final double groundY;
    
    /**
     * Tick by which dropped beads finish fading.
     */
    private final float end;
    
    /**
     * Set on the first tick; while null, anchor falls back to source.
     */
    private Vec3 cordAnchor;
    
    /**
     * Number of bursts done; the bead that bursts next is at twice this index.
     */
    private int nextBurst;
    
    /**
     * Ramps from 0 to 1 in steps of 0.2 per tick from SQUEEZE, so it is full after five ticks.
     */
    private float squeeze;
    
    private boolean bound;
    
    private boolean sickened;
    
    /**
     * bodyW and bodyH are floored at 1, so small targets still get full-size beads; bead radius is
     * 0.105 to 0.133 of bodyW, e.g. 0.105..0.133 when bodyW is 1.
     */
    MalignantChainFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // Examples: duration 40 gives 52, duration 100 gives 58, duration 55 stays 55.
        this.end = Math.max(52, Math.min(END, duration));
        
        // (-z, 0, x) turns dir's horizontal part a quarter turn; when dir is vertical that is near
        // zero and the x axis is used instead.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        this.lateral = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        
        for (int i = 0; i < BEADS; i++) {
            Bead b = new Bead();
            b.threaded = 1 + i;
            b.radius = (float) (bodyW * (0.105 + rnd.nextDouble() * 0.028));
            b.spin = rnd.nextDouble() * Math.PI * 2.0;
            chain[i] = b;
        }
    }
    
    private Vec3 anchor() {
        return cordAnchor == null ? source : cordAnchor;
    }
    
    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : (f > 1.0f ? 1.0f : f);
    }
    
    /**
     * Smoothstep: maps 0, 0.5 and 1 to themselves with zero slope at both ends, so phases start
     * and stop gently.
     */
    private static float ease(float f) {
        return f * f * (3.0f - 2.0f * f);
    }
    
    // Fraction of the chain length laid out so far: threads along the run, then settles into the wrap.
    private float grown(float t) {
        // Nothing is laid out before the first tick.
        if (t < 1.0f) {
            return 0.0f;
        }
        
        if (t <= THREAD_END) {
            // At t = 8 this gives 0.275; since (i + 0.5) / BEADS stays below 1, every bead lies
            // short of RUN_SHARE while threading and so sits on the run.
            return clamp01(t / THREAD_END) * (float) RUN_SHARE;
        }
        
        // At t = 25 settle is 0.5 and grown is 0.775; at BIND_END it reaches 1, the full chain.
        float settle = clamp01((t - THREAD_END) / (BIND_END - THREAD_END));
        return (float) RUN_SHARE + 0.45f * ease(settle);
    }
    
    // Share of the chain spent on the run from the anchor; shrinks to zero as the chain wraps the target.
    private double runFrac(float t) {
        if (t <= THREAD_END) {
            return RUN_SHARE;
        }
        
        float settle = clamp01((t - THREAD_END) / (BIND_END - THREAD_END));
        // As total length grows, the run share falls to 0 at BIND_END, so the whole chain ends up
        // in the coil.
        return RUN_SHARE * (1.0 - ease(settle));
    }
    
    /**
     * 1 until SQUEEZE, then eases down to 0.74 over six ticks (reached at t = 40), scaling the
     * coil radius and bite rings.
     */
    private double tightness(float t) {
        if (t < SQUEEZE) {
            return 1.0;
        }
        
        return 1.0 - 0.26 * ease(clamp01((t - SQUEEZE) / 6.0f));
    }
    
    /**
     * u is the fraction along the full chain; the rf > 0.001 guard keeps u / rf from dividing by
     * nearly zero once the run is gone, after which all of u maps onto the coil.
     */
    private Vec3 chainAt(double u, float t) {
        double rf = runFrac(t);
        if (u <= rf && rf > 0.001) {
            return runAt(u / rf, t);
        }
        
        // Example: rf 0.55 and u 0.775 give k = 0.225 / 0.45 = 0.5, halfway up the coil; the rf >=
        // 1 case only guards the division.
        double k = rf >= 1.0 ? 1.0 : (u - rf) / (1.0 - rf);
        return wrapAt(Math.max(0.0, Math.min(1.0, k)), t);
    }
    
    private Vec3 runAt(double k, float t) {
        Vec3 a = anchor();
        // The run ends 0.65 bodyW back from targetCenter against dir and 0.15 bodyH lower.
        Vec3 b = targetCenter.subtract(dir.scale(bodyW * 0.65)).subtract(0, bodyH * 0.15, 0);
        
        Vec3 on = a.add(b.subtract(a).scale(k));
        
        // Droop is 10% of the span but at least 0.5, capped by the point's height above groundY +
        // 0.5 (with a 0.2 minimum); e.g. span 8 gives 0.8, but a point 0.9 above ground caps it at
        // 0.4.
        double sag = Math.min(Math.max(0.5, a.distanceTo(b) * 0.1), Math.max(0.2, on.y - (groundY + 0.5)));
        // sin(k * pi) is zero at both ends, so sag and sway leave the anchor and run end fixed
        // while the middle ripples over time.
        double snake = Math.sin(k * 5.0 + t * 0.22) * 0.32 * Math.sin(k * Math.PI);
        
        return on.subtract(0, Math.sin(k * Math.PI) * sag, 0).add(lateral.scale(snake));
    }
    
    private Vec3 wrapAt(double k, float t) {
        double tight = tightness(t);
        // 2.4 turns along k plus a slow drift with t, so the coil keeps turning.
        double a = k * WRAP_TURNS * Math.PI * 2.0 + t * 0.035;
        // Example: a box 0.6 wide has half width 0.3, floored to 0.35, times 1.45 gives 0.5075,
        // and about 0.376 once tightness is 0.74.
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * WRAP_PROUD * tight;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * WRAP_PROUD * tight;
        // Height rises linearly from 0.22 above the floor to a further 0.92 bodyH at the top of
        // the coil.
        double y = groundY + 0.22 + bodyH * 0.92 * k;
        return new Vec3(targetCenter.x + Math.cos(a) * hx, y, targetCenter.z + Math.sin(a) * hz);
    }
    
    private Vec3 beadAt(int i, float t) {
        // Beads sit at the centres of 16 equal slots across the laid-out length; with grown 1,
        // bead 0 is at u = 0.03125.
        double u = grown(t) * (i + 0.5) / BEADS;
        return chainAt(u, t);
    }
    
    private Vec3 outward(Vec3 at) {
        Vec3 out = new Vec3(at.x - targetCenter.x, 0, at.z - targetCenter.z);
        // Falls back to dir when the point lies on the vertical axis through targetCenter.
        return out.lengthSqr() < 1.0E-6 ? dir : out.normalize();
    }
    
    /**
     * Point on an ellipsoid 6% larger than the target's half extents; pitch is elevation and yaw
     * turns about the vertical.
     */
    private Vec3 shell(double yaw, double pitch) {
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * 1.06;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * 1.06;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * 1.06;
        return targetCenter.add(
                Math.cos(pitch) * Math.cos(yaw) * hx,
                Math.sin(pitch) * hy,
                Math.cos(pitch) * Math.sin(yaw) * hz);
    }
    
    @Override
    protected void onTick() {
        if (cordAnchor == null) {
            // Anchor sits below source by 10% of bodyH, at least 0.2.
            cordAnchor = source.subtract(0, Math.max(0.2, bodyH * 0.1), 0);
        }
        
        // Runs before the phase branches, so squeeze already grows on tick 34 inside the bind
        // phase.
        if (age >= SQUEEZE) {
            squeeze = Math.min(1.0f, squeeze + 0.2f);
        }
        
        // Each early phase returns, so only one phase runs per tick until BURST_END has passed.
        if (age <= THREAD_END) {
            gatherSelf(0.55f);
            
            if (age == 1) {
                sound(anchor(), SoundEvents.SLIME_SQUISH, 0.8f, 0.5f);
                sound(anchor(), SoundEvents.BREWING_STAND_BREW, 0.7f, 0.6f);
                sound(anchor(), SoundEvents.CHAIN_PLACE, 0.6f, 0.7f);
            }
            
            // Bead threaded this tick: ages 1..16 map to beads 0..15, and its clink pitch climbs
            // 0.045 per bead from 0.85 to about 1.53.
            int i = Math.min(BEADS - 1, age - 1);
            Vec3 at = beadAt(i, age);
            sound(at, SoundEvents.CHAIN_PLACE, 0.45f, 0.85f + i * 0.045f);
            if (age % 2 == 0) {
                sound(anchor(), SoundEvents.SLIME_SQUISH, 0.35f, 0.75f + i * 0.03f);
            }
            
            for (int k = 0; k < 3; k++) {
                mote(at.add(jitter(chain[i].radius * 1.2)),
                        jitter(0.03).add(0, 0.02, 0),
                        11 + rnd.nextInt(5), 0.045f * scale, HIGHLIGHT, GLOSS, 0.003f, 0.94f);
            }
            
            if (age % 3 == 0) {
                puff(anchor().add(jitter(0.25)),
                        new Vec3(0, 0.02, 0), 18 + rnd.nextInt(8), 0.20f, 0.025f, PURPLE_DEEP, 0.2f);
            }
            return;
        }
        
        // Binding: the first tick here plays the impact once, then the target is pressed every
        // tick.
        if (age <= BIND_END) {
            if (!bound) {
                bound = true;
                thrustSelf(0.0f);
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.9f, 0.6f);
                sound(targetCenter, SoundEvents.SLIME_ATTACK, 0.7f, 0.55f);
                sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.7f, 0.5f);
                traumaNear(0.14f, 24.0);
            }
            pressTarget(0.55f);
            braceSelf(0.4f);
            
            // Beads settled so far; e.g. age 25 gives 9 / 18 = 0.5, eased to 0.5, so 8 beads and
            // sparks at bead 7.
            int settled = (int) (BEADS * ease(clamp01((age - THREAD_END) / (float) (BIND_END - THREAD_END))));
            if (age % 2 == 0 && settled > 0) {
                Vec3 at = beadAt(Math.min(BEADS - 1, settled - 1), age);
                sound(at, SoundEvents.CHAIN_HIT, 0.45f, 0.75f + rnd.nextFloat() * 0.5f);
                for (int k = 0; k < 2; k++) {
                    mote(at.add(jitter(0.12)),
                            jitter(0.03), 10, 0.04f * scale, TOXIC, GLOSS, 0.004f, 0.94f);
                }
            }
            if (age % 5 == 0) {
                sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.35f, 0.55f + rnd.nextFloat() * 0.25f);
            }
            
            if (age == BIND_END) {
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.7f);
            }
            return;
        }
        
        if (age <= BURST_END) {
            pressTarget(0.90f);
            
            // Every other bead bursts, one per tick.
            for (int n = 0; n < BURSTS_PER_TICK; n++) {
                // Stops once the index passes the last bead, in case the burst phase outlasts the
                // beads.
                int i = nextBurst * 2;
                if (i >= BEADS) {
                    break;
                }
                nextBurst++;
                
                Bead b = chain[i];
                b.burst = age;
                Vec3 at = beadAt(i, age);
                Vec3 out = outward(at);
                spray(at, out);
                
                sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 0.9f + i * 0.055f);
                sound(at, SoundEvents.SLIME_SQUISH, 0.55f, 1.1f + rnd.nextFloat() * 0.3f);
                if (n == 0) {
                    sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 1.25f);
                }
                
                for (int k = 0; k < 7; k++) {
                    Vec3 v = out.scale(0.16 + rnd.nextDouble() * 0.22)
                            .add(jitter(0.1)).add(0, 0.05, 0);
                    mote(at, v, 14 + rnd.nextInt(8), 0.055f * scale,
                            rnd.nextInt(3) == 0 ? HIGHLIGHT : TOXIC, GLOSS, 0.008f, 0.95f);
                }
                
                // Unlike sprays, drips past the cap are not added rather than replacing old ones.
                if (drips.size() < MAX_DRIPS) {
                    Drip d = new Drip();
                    // yaw points from targetCenter to the bead; pitch is the bead's height above
                    // centre over half the body height, clamped to 0.15..1.0, e.g. 0.3 above with
                    // bodyH 1 gives 0.6.
                    d.yaw = Math.atan2(at.z - targetCenter.z, at.x - targetCenter.x);
                    d.pitch = Math.max(0.15, Math.min(1.0, (at.y - targetCenter.y) / Math.max(0.4, bodyH * 0.5)));
                    d.born = age;
                    d.length = (float) (bodyH * (0.22 + rnd.nextDouble() * 0.20));
                    d.phase = rnd.nextDouble() * Math.PI * 2.0;
                    drips.add(d);
                }
                
                puff(at.add(out.scale(0.2)), out.scale(0.03).add(0, 0.03, 0),
                        20 + rnd.nextInt(8), 0.24f, 0.03f, PURPLE_DEEP, 0.26f);
            }
            
            traumaNear(0.10f, 22.0);
            // No bead has dropped yet, so this only prunes expired sprays and drips.
            advance();
            return;
        }
        
        // No return here, so tick 43 also continues to the fall check and advance.
        if (age == WOOZY_TICK && !sickened) {
            sickened = true;
            strikeTarget(1.4f, React.WOOZY);
            
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.3f);
            sound(targetCenter, SoundEvents.CHAIN_BREAK, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.7f);
            sound(targetCenter, SoundEvents.PLAYER_BURP, 0.5f, 0.55f);
            
            traumaNear(0.65f, 34.0);
            
            for (int i = 0; i < 28; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(targetCenter.add(out.scale(bodyW * 0.35)),
                        out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.05, 0),
                        18 + rnd.nextInt(12), 0.06f * scale,
                        rnd.nextInt(3) == 0 ? TOXIC : GLOSS, PURPLE_DEEP, 0.012f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(targetCenter.add(jitter(bodyW * 0.55)),
                        jitter(0.04).add(0, 0.035, 0), 26 + rnd.nextInt(12),
                        0.4f, 0.05f, PURPLE_DEEP, 0.3f);
            }
        }
        
        // Only beads that never burst, the odd indices, get pos and vel; taking pos from the path
        // at this tick starts them where they were drawn.
        if (age == FALL) {
            sound(targetCenter, SoundEvents.CHAIN_BREAK, 0.8f, 0.85f);
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.6f, 0.7f);
            // Beads that survived the bursts fall off the target.
            for (int i = 0; i < BEADS; i++) {
                Bead b = chain[i];
                if (b.burst >= 0) {
                    continue;
                }
                
                b.dropped = age;
                b.pos = beadAt(i, age);
                Vec3 out = outward(b.pos);
                // Thrown outward at 0.10 to 0.18 per tick with a slight lift.
                b.vel = out.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.01, 0);
            }
        }
        
        // After the fall, a quiet clink every six ticks.
        if (age > FALL && age % 6 == 0) {
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.28f, 1.2f + rnd.nextFloat() * 0.4f);
        }
        
        advance();
    }
    
    /**
     * Simple per-tick step: gravity of 0.05, then 1.5% drag, then position moves by velocity.
     */
    private void advance() {
        double floor = groundY;
        for (Bead b : chain) {
            if (b.dropped < 0 || b.pos == null) {
                continue;
            }
            
            b.vel = b.vel.add(0, -0.05, 0).scale(0.985);
            b.pos = b.pos.add(b.vel);
            
            // A bead rests with its underside on the floor, so its centre stops one radius above
            // it.
            double rest = floor + b.radius;
            if (b.pos.y <= rest) {
                b.pos = new Vec3(b.pos.x, rest, b.pos.z);
                // Bounce once, then slide to a stop.
                if (!b.bounced) {
                    b.bounced = true;
                    // Example: landing at -0.3 vertical speed rebounds at 0.135 upward, with
                    // horizontal speed cut to 80%.
                    b.vel = new Vec3(b.vel.x * 0.8, Math.abs(b.vel.y) * 0.45, b.vel.z * 0.8);
                    sound(b.pos, SoundEvents.SLIME_SQUISH, 0.35f, 1.3f + rnd.nextFloat() * 0.4f);
                    mote(b.pos.add(0, b.radius, 0), jitter(0.03).add(0, 0.03, 0),
                            10, 0.04f * scale, TOXIC, GLOSS, 0.004f, 0.94f);
                } else {
                    // Gravity pushes the bead into the floor every tick, so later contacts zero
                    // vertical speed and slow horizontal speed by 8% each tick.
                    b.vel = new Vec3(b.vel.x * 0.92, 0.0, b.vel.z * 0.92);
                }
            }
        }
        
        // Entries older than their life are removed; the render methods also skip any life
        // fraction of 1 or more.
        sprays.removeIf(s -> age - s.born > SPRAY_LIFE);
        drips.removeIf(d -> age - d.born > DRIP_LIFE);
    }
    
    /**
     * Keeps at most MAX_SPRAYS by dropping the oldest; length is 0.7 to 1.2 of bodyW.
     */
    private void spray(Vec3 at, Vec3 out) {
        if (sprays.size() >= MAX_SPRAYS) {
            sprays.remove(0);
        }
        Spray s = new Spray();
        s.at = at;
        s.out = out;
        s.born = age;
        s.length = (float) (bodyW * (0.7 + rnd.nextDouble() * 0.5));
        sprays.add(s);
    }
    
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHighlights(buffer, cam, camLeft, camUp, t);
        renderSprays(buffer, cam, t);
        renderDrips(buffer, cam, camLeft, camUp, t);
        renderBite(buffer, cam, camLeft, camUp, t);
    }
    
    /**
     * Skips beads not yet threaded and beads that burst; dropped beads use their simulated pos
     * instead of the path.
     */
    private void renderHighlights(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < BEADS; i++) {
            Bead b = chain[i];
            if (t < b.threaded || b.burst >= 0) {
                continue;
            }
            
            Vec3 at = b.pos != null ? b.pos : beadAt(i, t);
            // Dropped beads dim over end - FALL ticks; with end 58 that is 14 ticks, half
            // brightness after 7.
            float dim = b.dropped >= 0
                    ? Math.max(0.0f, 1.0f - (t - b.dropped) / (end - FALL)) : 1.0f;
            if (dim <= 0.03f) {
                continue;
            }
            
            float a = 0.85f * dim * fade;
            
            FxGeometry.sphereBand(buffer, cam, at, UP, b.radius * 1.32f,
                    0.5f, POLE, 1, BEAD_SIDES, HIGHLIGHT, GLOSS,
                    a * 0.5f, a);
            
            FxGeometry.sphereBand(buffer, cam, at, UP, b.radius * 1.24f,
                    -0.12f, 0.12f, 1, BEAD_SIDES, GLOSS, GLOSS,
                    a * 0.45f, a * 0.45f);
            
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, b.radius * 1.38f, b.radius * 0.18f,
                    HIGHLIGHT, a * 0.7f, 14);
            
            // Pulse shows only on beads still attached once squeezing has begun; spin keeps beads
            // out of phase.
            if (squeeze > 0.05f && b.dropped < 0) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.7 + b.spin);
                FxGeometry.sphereBand(buffer, cam, at, UP, b.radius * 1.12f,
                        -0.15f, 0.15f, 1, BEAD_SIDES, TOXIC, HIGHLIGHT,
                        0.6f * squeeze * pulse * fade, 0.8f * squeeze * pulse * fade);
            }
        }
    }
    
    private void renderSprays(VertexConsumer buffer, Vec3 cam, float t) {
        for (Spray s : sprays) {
            // k is the fraction of life used; outside 0..1 the spray is not yet born or has
            // expired.
            float k = (t - s.born) / (float) SPRAY_LIFE;
            if (k < 0.0f || k >= 1.0f) {
                continue;
            }
            float a = (1.0f - k) * fade;
            
            // The tip reaches from 0.4 to 1.4 lengths out along the jet and rises by a quarter
            // length by the end.
            Vec3 tip = s.at.add(s.out.scale(s.length * (0.40f + k)))
                    .add(0, s.length * 0.25 * k, 0);
            
            FxGeometry.cylinder(buffer, cam, s.at, tip, s.length * 0.10f, s.length * 0.42f,
                    10, GLOSS, TOXIC, 0.75f * a, 0.0f);
            FxGeometry.cylinder(buffer, cam, s.at, tip, s.length * 0.05f, s.length * 0.18f,
                    8, HIGHLIGHT, TOXIC, 0.85f * a, 0.0f);
            FxGeometry.disc(buffer, cam, s.at, s.out, s.length * (0.18f + 0.45f * k),
                    12, HIGHLIGHT, TOXIC, 0.5f * a, 0.0f);
        }
    }
    
    private void renderDrips(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Drip d : drips) {
            float k = (t - d.born) / (float) DRIP_LIFE;
            if (k < 0.0f || k >= 1.0f) {
                continue;
            }
            // Envelope peaks near k = 0.385 and is zero from about k = 0.77, while drip length is
            // full from about k = 0.45.
            float env = (float) Math.sin(Math.min(1.0f, k * 1.3f) * Math.PI);
            Vec3 at = shell(d.yaw, d.pitch);
            FxGeometry.tendril(buffer, cam, camLeft, camUp,
                    at.x, at.y, at.z,
                    -d.length * Math.min(1.0f, k * 2.2f),
                    (float) (bodyW * 0.10),
                    (float) (d.phase + t * 0.18),
                    (float) (bodyW * 0.05),
                    GLOSS, TOXIC, 0.7f * env * fade, 5);
        }
    }
    
    /**
     * Drawn only while squeezing and no later than eight ticks after the woozy tick, t <= 51.
     */
    private void renderBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (squeeze <= 0.03f || t > WOOZY_TICK + 8) {
            return;
        }
        
        float a = squeeze * fade;
        
        for (int i = 0; i < 3; i++) {
            // Rings sit at 0.18, 0.50 and 0.82 of coil height; only the y of wrapAt is used,
            // centred on targetCenter.
            double k = 0.18 + 0.32 * i;
            Vec3 at = wrapAt(k, t);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    new Vec3(targetCenter.x, at.y, targetCenter.z),
                    (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 * 1.15 * tightness(t)),
                    0.10f, TOXIC, 0.45f * a, 22);
        }
        
        if (sickened) {
            // The shock ring widens from 0.8 to 3.0 bodyW over eight ticks while its alpha falls
            // to zero.
            float k = Math.max(0.0f, 1.0f - (t - WOOZY_TICK) / 8.0f);
            FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.05, targetCenter.z,
                    (float) (bodyW * (0.8 + (1.0f - k) * 2.2)),
                    0.3f * scale, GLOSS, 0.55f * k * fade, 30);
        }
    }
    
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02f) {
            return;
        }
        
        // Cord segments join consecutive attached beads; a gap breaks the cord.
        Vec3 prev = null;
        for (int i = 0; i < BEADS; i++) {
            Bead b = chain[i];
            // Unthreaded or dropped beads reset prev; after FALL the odd beads are dropped and the
            // even ones burst but still attached, so no two neighbours stay linked and the cord
            // vanishes.
            if (t < b.threaded || b.dropped >= 0) {
                prev = null;
                continue;
            }
            
            Vec3 at = beadAt(i, t);
            if (prev != null) {
                FxGeometry.cylinder(fog, cam, prev, at, (float) (bodyW * 0.022), (float) (bodyW * 0.022),
                        CORD_SIDES, CORD, PURPLE_DEEP, 0.92f * fade, 0.8f * fade);
            }
            prev = at;
            
            // Burst beads still carry the cord but lose their solid sphere.
            if (b.burst < 0) {
                // Beads turn partly see-through once squeezing starts.
                float solid = squeeze > 0.05f ? 0.55f : 0.95f;
                FxGeometry.sphereBand(fog, cam, at, UP, b.radius,
                        -POLE, POLE, BEAD_RINGS, BEAD_SIDES, PURPLE_DEEP, GLOSS,
                        solid * fade, solid * 0.93f * fade);
            }
        }
        
        for (Bead b : chain) {
            if (b.dropped < 0 || b.pos == null) {
                continue;
            }
            // Same fade window as the highlights; the bead also shrinks to 55% of its radius as it
            // fades.
            float k = Math.max(0.0f, 1.0f - (t - b.dropped) / Math.max(6.0f, end - FALL));
            if (k <= 0.03f) {
                continue;
            }
            FxGeometry.sphereBand(fog, cam, b.pos, UP, b.radius * (0.55f + 0.45f * k),
                    -POLE, POLE, BEAD_RINGS, BEAD_SIDES, PURPLE_DEEP, GLOSS,
                    0.92f * k * fade, 0.8f * k * fade);
        }
    }
}
