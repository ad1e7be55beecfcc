package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flash. A white bead gathers in front of the caster, then breaks into an expanding dome of glare
 * cut off at the floor, with a smaller wash over the target and a white veil when the camera is
 * close. Afterwards a ghost figure is left standing between the target's eyes and the caster: a
 * faint cyan rim over a dark stain, fading out once the image phase ends.
 *
 * The beats are defined on a nominal 40-tick move and scaled to the actual duration. The ghost is
 * sized from the caster's height above the floor and placed from the target's measured bounds.
 */
final class FlashFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLARE = 0xFFFFFDF2;
    private static final int CYAN_GHOST = 0xFF7FE6FF;
    private static final int DEEP_CYAN = 0xFF2C7F9E;
    /** Near-black stain the ghost leaves in the dark pass. */
    private static final int BURN = 0xFF07111A;

    /** Nominal beat boundaries on a 40-tick move; scaled to the actual runtime. */
    private static final int NOMINAL_TICKS = 40;
    /**
     * Beat edges for the nominal 40-tick move: gather ends at 14, glare at 18, image at 28.
     */
    private static final int GATHER_END_N = 14;
    private static final int GLARE_END_N = 18;
    private static final int IMAGE_END_N = 28;
    private static final int SHELL_RINGS = 4;
    private static final int SHELL_SIDES = 20;
    private static final float SHELL_OPEN_TICKS = 1.5f;
    /**
     * Minimum dome reach in blocks. Larger bodies raise it to bodySpan*8.
     */
    private static final double SHELL_REACH = 16.0;
    /** Radius of the white sphere drawn around the camera when it is close to the flash. */
    private static final float VEIL_RADIUS = 1.2f;
    private static final int VEIL_RINGS = 3;
    private static final int VEIL_SIDES = 12;
    private static final float VEIL_PEAK = 0.55f;
    /** Fraction of the ghost's height at which the caster's source sits. */
    private static final double MOUTH_FRACTION = 0.76;
    /** Width unit of the ghost, as a fraction of its height. */
    private static final double GHOST_WIDE = 0.45;
    /** Where the trunk starts, as a fraction of the ghost's height. */
    private static final double GHOST_TRUNK_BASE = 0.10;
    /** Where the trunk ends, as a fraction of the ghost's height. */
    private static final double GHOST_TRUNK_TOP = 0.80;
    /** The head's centre, as a fraction of the ghost's height. */
    private static final double GHOST_HEAD = 0.86;
    private static final int GHOST_HEAD_RINGS = 2;
    private static final int GHOST_HEAD_SIDES = 8;
    private static final int GHOST_TRUNK_SIDES = 9;
    /** Outward lean of the two arm stubs away from vertical. */
    private static final double GHOST_STUB_LEAN = Math.toRadians(25);
    /** Size multipliers for the dark stain and the bright rim passes. */
    private static final double BURN_SWELL = 1.12;
    private static final double RIM_SWELL = 1.02;
    /** Clearance kept between the ghost's bottom and the floor. */
    private static final double GROUND_CLEAR = 0.05;

    /** Beat edges scaled to this move's duration. */
    private final int gatherEnd;
    private final int glareEnd;
    private final int imageEnd;

    /** Everything measured off the body, used to build the ghost and ground the glare. */
    private double floorY;
    private double bodySpan = 1.0;
    private double ghostHeight = 1.2;

    private Vec3 flashAt;
    private boolean lit;
    private boolean burned;

    FlashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.gatherEnd = beat(GATHER_END_N);
        // The max() calls keep at least 3 glare ticks and 6 image ticks, so each phase stays
        // visible even when a short duration squashes the beats.
        this.glareEnd = Math.max(gatherEnd + 3, beat(GLARE_END_N));
        this.imageEnd = Math.max(glareEnd + 6, beat(IMAGE_END_N));
        // A first floor guess until measure() runs on the first tick.
        this.floorY = targetFallback.y;
    }

    /** A nominal beat edge, stretched onto the real move length. */
    private int beat(int nominal) {
        // Round(nominal*duration/40), at least 1. For example, with 20 ticks GATHER_END_N 14
        // becomes 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Everything the move reads off the body, refreshed every tick. */
    private void measure() {
        bodySpan = Math.max(0.8, targetBox.getSize());
        floorY = ground().y;
        double head = Math.max(0.5, source.y - floorY);
        // The ghost is sized so the source sits at 76% of its height, limited to 0.7 to 2.8. For
        // example, a source 1.52 above the floor gives 2.0.
        ghostHeight = Math.max(0.7, Math.min(2.8, head / MOUTH_FRACTION));
    }

    // ---- geometry ----

    /** The bead in the hand, pressed just in front of the caster. */
    private Vec3 bead() {
        return orbAnchor(source.add(flatAim().scale(ghostHeight * 0.22)));
    }

    /** The horizontal aim direction, falling back to +X if the caster looks straight up or down. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Below 1e-6 squared length the aim is near vertical, so normalizing would be unstable,
        // and +X is used instead.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** The caster's right, for spreading the ghost's arms sideways. */
    private Vec3 flatSide() {
        Vec3 flat = flatAim();
        // The flat aim rotated 90 degrees about Y.
        return new Vec3(-flat.z, 0, flat.x);
    }

    /** The eyes, a quarter down from the measured top of the body, on the hit side. */
    private Vec3 eyes() {
        double h = Math.max(0.6, targetBox.getYsize());
        return new Vec3(impactPoint.x, targetBox.maxY - h * 0.24, impactPoint.z);
    }

    /** The ghost stands back from the eyes toward the caster, lifted clear of the floor. */
    private Vec3 ghostAt() {
        // Stand-off grows with both the target's size and the ghost's size, so the two figures
        // don't overlap.
        double stand = bodySpan * 0.55 + ghostHeight * 0.30;
        Vec3 at = eyes().subtract(flatAim().scale(stand));
        double rest = floorY + GROUND_CLEAR + ghostHeight * 0.5;
        // Lifts the ghost's centre so its bottom stays GROUND_CLEAR above the floor.
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    /** The latitude at which a sphere of {@code radius} around {@code centre} meets the floor. */
    private float groundLat(Vec3 centre, double radius) {
        // Radius is floored at 0.1 and the ratio clamped to [-1,1] so asin stays defined. A sphere
        // wholly above the floor gets -pi/2, which draws the full lower half.
        double k = (floorY - centre.y) / Math.max(0.1, radius);
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, k)));
    }

    /** The flash's strength: full the instant it breaks, then a sharp fade. */
    private float glareStrength(float t) {
        if (t < gatherEnd) return 0f;
        float k = (t - gatherEnd) / Math.max(1, glareEnd - gatherEnd);
        // 1 - k squared falls from 1 to 0 across the glare phase and stays at 0 once k passes 1.
        return Math.max(0f, 1f - k * k);
    }

    private float imageStrength(float t) {
        if (t < glareEnd) return 0f;
        // The ghost fades in over 3 ticks and then holds at full. Afterwards it fades over the
        // remaining duration, taking at least 4 ticks.
        if (t <= imageEnd) return Math.min(1f, (t - glareEnd) / 3f);
        return Math.max(0f, 1f - (t - imageEnd) / Math.max(4, duration - imageEnd));
    }

    // ---- simulation ----

    @Override
    protected void onTick() {
        // Measuring every tick keeps the ghost and dome tracking a moving target and floor.
        measure();

        if (age <= gatherEnd) {
            kindle();
        } else if (age <= glareEnd) {
            go();
        } else if (age <= imageEnd) {
            burn();
        } else {
            cool();
        }
    }

    private void kindle() {
        if (age == 1) {
            // The channel lasts past the glare's end by 2 ticks.
            channelSelf(glareEnd + 2.0f);
            sound(bead(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.3f);
        }
        cupSelf(0.55f);
        float f = age / (float) gatherEnd;

        // Pitch climbing toward the break.
        if (age % 4 == 0) {
            sound(bead(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.2f + f * 0.75f);
        }

        if (age % 3 == 0) {
            mote(bead().add(jitter(bodySpan * 0.10 * f)),
                    jitter(0.006), 8 + rnd.nextInt(4), 0.03f * (0.5f + f),
                    0xFFFFFFFF, GLARE, 0f, 0.94f);
        }
    }

    private void go() {
        // lit makes the flash fire once and freezes flashAt where the bead was at that moment, so
        // the dome does not follow the caster.
        if (!lit) {
            lit = true;
            flashAt = bead();
            thrustSelf(0f);
            traumaNear(0.10f, 18);

            // A glass hit over a bell and an amethyst chime.
            sound(flashAt, SoundEvents.GLASS_PLACE, 0.9f, 1.75f);
            sound(flashAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.75f, 1.95f);
            sound(flashAt, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 1.9f);

            // A burst of motes from the flash point.
            for (int i = 0; i < 16; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(flashAt, out.scale(0.10 + rnd.nextDouble() * 0.16),
                        8 + rnd.nextInt(5), 0.05f, 0xFFFFFFFF, GLARE, 0f, 0.92f);
            }
        }
    }

    private void burn() {
        // burned makes the strike and its sounds happen only once, on the first image tick.
        if (!burned) {
            burned = true;
            strikeTarget(0.40f, React.COWER);
            sound(eyes(), SoundEvents.BEACON_DEACTIVATE, 0.30f, 1.55f);
            sound(eyes(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.95f);
        }
        // Faint motes drifting around the ghost.
        if (age % 5 == 0) {
            Vec3 at = ghostAt();
            mote(at.add(jitter(ghostHeight * 0.35)), jitter(0.008),
                    10 + rnd.nextInt(6), 0.03f, CYAN_GHOST, DEEP_CYAN, 0f, 0.95f);
        }
    }

    private void cool() {
        // Plays once, on the first cool tick.
        if (age == imageEnd + 1) {
            sound(eyes(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 0.75f);
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Gathering: marking where the flash will go off, on the caster.
        if (!lit && !dying) {
            float f = Math.min(1.0f, t / Math.max(1.0f, gatherEnd));
            Vec3 b = bead();
            float r = (float) (bodySpan * (0.035 + 0.075 * f * f));
            FxGeometry.sphereBand(buffer, cam, b, new Vec3(0, 1, 0),
                    r, -(float) Math.PI / 2, (float) Math.PI / 2, 2, 8,
                    GLARE, 0xFFFFFFFF, 0.55f * f * fade, 0.85f * f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, b.x, b.y, b.z,
                    r * 2.4f, 0xFFFFFFFF, GLARE, 0.30f * f * fade, 10);
        }

        // The flash: an expanding dome of light, cut off at the floor.
        float g = glareStrength(t);
        // flashAt is null until go() runs, so this check keeps the dome from drawing during the
        // gather.
        if (g > 0.01f && flashAt != null && !dying) {
            float open = Math.min(1.0f, (t - gatherEnd) / SHELL_OPEN_TICKS);
            // The dome opens from 12% to full radius over the first 1.5 ticks after the break.
            float radius = (float) (Math.max(SHELL_REACH, bodySpan * 8.0) * (0.12 + 0.88 * open));
            FxGeometry.sphereBand(buffer, cam, flashAt, new Vec3(0, 1, 0),
                    radius, groundLat(flashAt, radius), (float) Math.PI / 2, SHELL_RINGS, SHELL_SIDES,
                    0xFFFFFFFF, GLARE, 0.55f * g * fade, 0.25f * g * fade);

            // A smaller dome washing over the target.
            float washR = (float) (Math.max(targetBox.getXsize(), targetBox.getYsize()) * 0.62);
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                    washR, groundLat(targetCenter, washR), (float) Math.PI / 2, 2, 12,
                    GLARE, 0xFFFFFFFF, 0.30f * g * fade, 0.45f * g * fade);

            // Nearness to the flash whites out the whole screen.
            double away = cam.distanceTo(flashAt);
            // The veil reaches full strength at the flash point and falls to 0 at max(4,
            // 3*bodySpan) away.
            float inside = (float) Math.max(0, 1.0 - away / Math.max(4.0, bodySpan * 3.0));
            float veil = VEIL_PEAK * g * inside * fade;
            if (veil > 0.01f) {
                // The sphere is centred on the camera itself, so it covers the whole view.
                FxGeometry.sphereBand(buffer, cam, cam, new Vec3(0, 1, 0),
                        VEIL_RADIUS, -(float) Math.PI / 2, (float) Math.PI / 2,
                        VEIL_RINGS, VEIL_SIDES, WHITE, WHITE, veil, veil);
            }
        }

        // The afterimage: a faint cyan rim, fading out once the image phase ends.
        float img = imageStrength(t);
        if (img > 0.02f) {
            ghost(buffer, cam, ghostAt(), ghostHeight, RIM_SWELL, CYAN_GHOST, DEEP_CYAN, 0.25f * img * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The afterimage's dark stain, slightly larger than the rim.
        float img = imageStrength(t);
        if (img <= 0.02f) return;
        // The stain is drawn 1.12 times the size against the rim's 1.02, so a dark edge shows
        // around the cyan.
        ghost(fog, cam, ghostAt(), ghostHeight, BURN_SWELL, BURN, BURN, 0.80f * img * fade);
    }

    /**
     * The ghost: a tapered trunk, a round head and two arm stubs leaning out to the sides.
     * {@code at} is the centre of the figure's volume.
     */
    private void ghost(VertexConsumer buffer, Vec3 cam, Vec3 at, double h, double swell, int color, int tipColor, float alpha) {
        if (alpha <= 0.02f) return;
        double height = h * swell;
        double w = height * GHOST_WIDE;
        Vec3 side = flatSide();
        // at is the figure's middle, so its base is half a height lower.
        Vec3 base = at.subtract(0, height * 0.5, 0);
        Vec3 foot = base.add(0, height * GHOST_TRUNK_BASE, 0);
        Vec3 shoulder = base.add(0, height * GHOST_TRUNK_TOP, 0);
        Vec3 skull = base.add(0, height * GHOST_HEAD, 0);

        // The body: a tapered trunk and a round head.
        FxGeometry.cylinder(buffer, cam, foot, shoulder, (float) (w * 0.55), (float) (w * 0.34),
                GHOST_TRUNK_SIDES, color, color, alpha, alpha * 0.9f);
        FxGeometry.sphereBand(buffer, cam, skull, new Vec3(0, 1, 0),
                (float) (height * 0.15), -(float) Math.PI / 2, (float) Math.PI / 2,
                GHOST_HEAD_RINGS, GHOST_HEAD_SIDES, color, tipColor, alpha, alpha * 0.85f);

        // Two arm stubs, one to each side, leaning outward.
        for (int s = -1; s <= 1; s += 2) {
            // s is -1 then +1, which mirrors the stubs to each side of the trunk foot.
            Vec3 root = foot.add(side.scale(s * w * 0.30)).add(0, height * 0.06, 0);
            Vec3 tip = root
                    .add(side.scale(s * Math.sin(GHOST_STUB_LEAN) * w * 1.15))
                    .add(0, Math.cos(GHOST_STUB_LEAN) * height * 0.16, 0);
            FxGeometry.shard(buffer, cam, root, tip, (float) (w * 0.2), color, tipColor, alpha * 0.9f);
        }
    }
}
