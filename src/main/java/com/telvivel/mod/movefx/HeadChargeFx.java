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
 * Head charge: the user balls the stalks into a crown at breast height, then
 * charges headfirst while the ground is raked into low walls on both flanks.
 * At contact the crown hits the target and breaks apart, throwing turf and a
 * collar ring around the impact. After the rebound the user settles and the
 * crown deflates, leaving a dark scuff on the ground.
 * <p>Nominal choreography (52 ticks, scaled to the duration): 0-12 SET (crown
 * balls) -> 13-26 CHARGE (ground raked as it runs) -> butt at 26 -> rebound
 * after 36.
 */
final class HeadChargeFx extends AbstractMoveFx {

    private static final int MANE      = 0xFF6B4A2E;   // woven husk
    private static final int MANE_LIT  = 0xFF9A7047;   // sun-faded tips
    private static final int MANE_DARK = 0xFF35240F;   // shadowed core
    private static final int TAN       = 0xFFB59A72;   // torn strands
    private static final int DUST      = 0xFF7A6A54;   // ground dust
    private static final int CLOD      = 0xFF57452F;   // torn turf
    private static final int SHOCK     = 0xFFEFE3C8;   // crown burst

    private static final int NOMINAL = 52;
    private static final int SET_END = 12;            // crown balled and settled
    private static final int CHARGE_END = 26;         // ground raked during the run
    private static final int BUTT_END = 36;           // rebound starts after this

    private static final float CROWN_REST = 0.30F;    // crown radius before packing (of span)
    private static final float CROWN_FULL = 0.62F;    // crown radius when packed
    private static final int TUFTS = 12;              // stalk spokes around the crown
    private static final int CROWN_RINGS = 4;         // latitude bands (pole -> equator)
    private static final int CROWN_SIDES = 14;        // longitude slices per band

    private static final float POLE = 1.5708F;        // a quarter turn of latitude

    // The rakes: each charge step throws a pair of low walls out to the sides
    // and back, which travel outward, widen and settle over their life.
    private static final int RAKE_PERIOD = 2;
    private static final int RAKE_LIFE = 22;
    private static final int MAX_RAKES = 18;
    private static final double RAKE_SWEEP = 0.9; // angle of the rake behind the sideways axis (rad)


    // The collar: a ring of wall panels stamped at the impact ground point that
    // grows from near to far while it drops from tall to low and fades.
    private static final int COLLAR_PANELS = 16;
    private static final float COLLAR_TICKS = 8.0F;
    private static final float COLLAR_NEAR = 0.90F;    // starting radius (of span)
    private static final float COLLAR_FAR = 2.60F;     // final radius (of span)
    private static final float COLLAR_TALL = 0.80F;    // starting height (of span)
    private static final float COLLAR_LOW = 0.15F;     // final height (of span)

    private static final float SQUASH_TICKS = 5.0F;   // stalk slapping flat at contact

    private static final int CLODS = 20;              // turf thrown by the hit

    // The settle: after the rebound the user sits down and a low dust ring spreads out.
    private static final int SIT_PANELS = 14;

    private static final float SIT_TICKS = 10.0F;

    private static final int SIT_NOMINAL_DELAY = 6;

    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    private final Entity user;

    private static final class Rake { Vec3 from, out; int born; }

    private static final class Clod {
        Vec3 pos, prev, vel;
        double yaw, spin; float size; long seed; int age, life;
    }

    private final List<Rake> rakes = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();

    private final double fieldY;   // deposits sit just above the target's ground level
    private final int setEnd, chargeEnd, buttEnd, sitDelay; // beats scaled to this roll's duration

    private float bulk, deflate;   // crown fullness / deflation
    private float shock;           // head-impact bloom
    private int lastAdvanced = -1; // clods step once per tick - never per redrawn frame
    private int sitTick = -1;      // tick the user settled (time-fade)
    private Vec3 sitAt;            // where the user settled after the rebound

    private boolean loading, running, butted, paid, seated;
    private int buttTick = -1;

    private Vec3 buttAt, buttGround, buttAxis = new Vec3(1, 0, 0);

    HeadChargeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.setEnd = beat(SET_END);
        // The charge lasts at least 6 ticks after the set, even when scaling squeezes the beats
        // together. At 20 ticks setEnd is 5 and beat(26) is 10, so chargeEnd becomes 11.
        this.chargeEnd = Math.max(setEnd + 6, beat(CHARGE_END));
        // Rebound start lies between chargeEnd+2 and duration-4, ideally at least chargeEnd+6 or
        // the scaled beat 36. The outer max wins over the inner min, so on short rolls it can land
        // past duration-4. At 52 ticks: chargeEnd 26, beat(36)=36, min(48,36)=36, max(28,36)=36.
        this.buttEnd = Math.max(chargeEnd + 2, Math.min(duration - 4, Math.max(chargeEnd + 6, beat(BUTT_END))));
        // Same scaling as beat() but held at 3 or more, so the sit never follows the rebound in
        // the same tick. At 52 ticks the delay is 6; at 20 ticks round(2.31)=2 is raised to 3.
        this.sitDelay = Math.max(3, Math.round(SIT_NOMINAL_DELAY * duration / (float) NOMINAL));
    }

    /** A NOMINAL-tick beat stretched to this roll's duration. */
    private int beat(int nominal) {
        // Rounded and held at 1 or more so no beat collapses to tick 0. At 26 ticks beat(12) is
        // round(6.0)=6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6D, 1.2D, 0.6D), source.add(0.6D, 0.4D, 0.6D));
    }

    /**
     * Floored at 0.9 so small or absent bodies still get readable effect sizes.
     */
    private double span() { return Math.max(0.9D, body().getSize()); }

    private Vec3 fwd() {
        // Only the horizontal direction is used. A vertical or zero aim falls back to +X so side()
        // and the walls keep a defined orientation.
        Vec3 f = new Vec3(dir.x, 0.0D, dir.z);
        return f.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 side() {
        Vec3 s = fwd().cross(UP);
        return s.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 feet() {
        AABB b = body();
        Vec3 c = b.getCenter();
        // The feet never sink below the target's ground level; the small lift keeps the effects
        // off the terrain surface.
        return new Vec3(c.x, Math.max(fieldY, b.minY) + 0.03D, c.z);
    }

    // The ball of stalks: rides at least chest height, slightly ahead of the user.
    private Vec3 crownAt() {
        AABB b = body();
        // The crown sits at the source height, but never lower than the middle of the body.
        Vec3 head = new Vec3(source.x, Math.max(source.y, b.minY + b.getYsize() * 0.50D), source.z);
        return head.add(fwd().scale(span() * 0.12D));
    }

    private float crownRadius() {
        // Radius grows from 0.30 to 0.62 of span as bulk goes 0->1. Full deflation shrinks it by
        // 35%: span 1.8, bulk 1, deflate 1 gives 1.8*0.62*0.65 ≈ 0.725.
        return (float) span() * (CROWN_REST + (CROWN_FULL - CROWN_REST) * bulk) * (1.0F - deflate * 0.35F);
    }

    // Latitude of a band centre clamped just above the ground plane, so the crown SITS ON the terrain instead of sinking half its mass under the grass.
    private float hemLat(double centreY, float radius) {
        // How far the band centre sits above the ground, in crown radii; the radius is floored at
        // 0.1 to avoid dividing by a collapsed radius. At 1 radius or more the full lower
        // hemisphere is drawn.
        double sunk = (centreY - fieldY) / Math.max(0.1F, radius);
        if (sunk >= 1.0D) return -POLE;
        // Clamped to 0.99 so asin stays inside its domain. A centre at or below the ground gives
        // latitude 0, which draws only the upper half.
        return (float) -Math.asin(Math.max(0.0D, Math.min(0.99D, sunk)));
    }

    @Override
    protected void onTick() {
        AABB b = body();
        Vec3 centre = b.getCenter();

        if (age <= setEnd) {
            setAct(centre);
        } else if (age <= chargeEnd) {
            chargeAct(centre);
        }
        // Checked apart from the act chain so the butt fires exactly once on the first tick at or
        // past chargeEnd. It still fires if that tick was skipped.
        if (age >= chargeEnd && !butted) butt();
        if (age > buttEnd) reboundAct(centre);

        while (rakes.size() > MAX_RAKES) rakes.remove(0);
        shock *= 0.8F;
    }

    @Override
    protected void onMissed() {
        // After a miss the impact point is re-read, so the collar, squash and scuff follow the
        // point where the charge actually ended.
        if (butted) { buttAt = impactPoint; buttGround = ground(); }
    }

    // 1. SET - stalks ball into the crown at breast height, packing.
    private void setAct(Vec3 centre) {
        if (!loading) {
            loading = true;
            sound(centre, SoundEvents.WOOL_PLACE, 0.85F, 0.55F);
            sound(centre, SoundEvents.SAND_STEP, 0.7F, 0.6F);
        }
        // Bulk fills evenly over the set phase. The divisor is held at 2 or more, so very short
        // sets take at least two ticks to pack.
        bulk = Math.min(1.0F, bulk + 1.0F / Math.max(2, setEnd));
        gatherSelf(0.8F);
        if (age % 3 == 0)
            sound(crownAt(), SoundEvents.WOOL_HIT, 0.35F, 0.6F + bulk * 0.5F);
        // Dust scooped up off the ground behind the user's heels.
        Vec3 heel = feet().subtract(fwd().scale(span() * 0.35D));
        puff(heel.add(jitter(0.25D)), new Vec3(0, 0.025D, 0).add(jitter(0.015D)),
                22 + rnd.nextInt(8), 0.24F, 0.035F, DUST, 0.26F);
    }

    // 2. CHARGE - the crown locked in front; the ground raked on both flanks as it runs.
    private void chargeAct(Vec3 centre) {
        bulk = 1.0F;
        if (!running) {
            running = true;
            sound(centre, SoundEvents.RAVAGER_STEP, 1.0F, 0.5F);
            sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.65F, 0.6F);
            thrustSelf(0.0F); // one surge the moment the crown locks
        }
        // Counted from setEnd, so the first charge tick and every RAKE_PERIOD ticks after it throw
        // a pair, one rake to each flank.
        if ((age - setEnd) % RAKE_PERIOD == 0) { rake(1); rake(-1); }
        if (age % 2 == 0)
            sound(feet(), SoundEvents.STONE_BREAK, 0.55F, 0.5F + rnd.nextFloat() * 0.12F);
        if (age % 3 == 0) {
            sound(feet(), SoundEvents.SAND_STEP, 0.45F, 0.5F);
            traumaNear(0.09F, 24.0D); // the ground shakes under the charge
        }
        for (int i = 0; i < 2; i++)
            puff(feet().add(jitter(0.35D)), fwd().scale(-0.05D).add(0, 0.035D, 0),
                    24 + rnd.nextInt(10), 0.32F, 0.045F, DUST, 0.3F);
    }

    // A rake: one low wall thrown out to the given flank and back.
    private void rake(int flank) {
        Rake r = new Rake();
        // Each rake heads sideways and swept back by RAKE_SWEEP (0.9 rad), giving about 0.62
        // sideways and 0.78 backwards once normalized.
        Vec3 out = side().scale(flank * Math.cos(RAKE_SWEEP)).subtract(fwd().scale(Math.sin(RAKE_SWEEP)));
        // Falls back to a plain sideways axis if the combined vector degenerates to zero length.
        r.out = out.lengthSqr() < 1.0E-6D ? side().scale(flank) : out.normalize();
        // Starts just outboard of the user's feet so it never overlaps the body.
        r.from = feet().add(r.out.scale(span() * 0.45D));
        r.born = age;
        rakes.add(r);
    }

    // 3. BUTT - the crown broken on the target in a burst of dust and thrown clods.
    private void butt() {
        butted = true;
        shock = 1.0F;
        buttTick = age;
        buttAt = impactPoint;
        buttGround = ground();
        buttAxis = fwd();
        headbuttSelf(0.0F); // the head-first snap forward
        strikeTarget(1.6F, AbstractMoveFx.React.KNOCKDOWN);
        traumaNear(0.85F, 38.0D);

        sound(buttAt, SoundEvents.WOOL_BREAK, 1.0F, 0.5F);
        sound(buttAt, SoundEvents.GENERIC_BIG_FALL, 1.0F, 0.55F);
        sound(buttAt, SoundEvents.RAVAGER_ATTACK, 0.9F, 0.5F);
        sound(buttAt, SoundEvents.GRAVEL_BREAK, 0.85F, 0.45F);

        // Clods scattered from the impact ground point.
        for (int i = 0; i < CLODS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D).add(jitter(0.5D));
            out = out.lengthSqr() < 1.0E-6D ? UP : out.normalize();
            Clod c = new Clod();
            c.pos = buttGround.add(out.scale(0.3D + rnd.nextDouble() * 0.8D)).add(0, 0.12D, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.18D + rnd.nextDouble() * 0.28D).add(0, 0.22D + rnd.nextDouble() * 0.16D, 0);
            c.size = (0.12F + rnd.nextFloat() * 0.12F) * scale;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0D;
            c.spin = (rnd.nextDouble() - 0.5D) * 0.42D;
            c.life = 26 + rnd.nextInt(14);
            clods.add(c);
        }
        for (int i = 0; i < 18; i++)
            puff(buttGround.add(jitter(0.8D)).add(0, 0.15D, 0),
                    aroundAim(rnd.nextDouble() * Math.PI * 2.0D).scale(0.07D).add(0, 0.05D, 0),
                    30 + rnd.nextInt(16), 0.5F, 0.07F, DUST, 0.42F);
    }

    // 4. REBOUND - the user recoils, then settles while the crown deflates.
    private void reboundAct(Vec3 centre) {
        if (!paid) {
            paid = true;
            recoilSelf(1.1F, 0.0F);
            sound(centre, SoundEvents.WOOL_HIT, 0.8F, 0.5F);
            sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.6F, 0.9F);
        }
        // A short delay after the rebound starts, the user settles once.
        if (!seated && age >= buttEnd + sitDelay) {
            seated = true;
            sitTick = age;
            sitAt = feet();
            // Settling jumps the deflation to at least 0.45. After that it climbs 0.05 per tick
            // until it reaches 1.
            deflate = Math.max(deflate, 0.45F);
            sound(feet(), SoundEvents.WOOL_FALL, 0.95F, 0.55F);
            sound(feet(), SoundEvents.GENERIC_BIG_FALL, 0.85F, 0.7F);
            sound(feet(), SoundEvents.SAND_PLACE, 0.6F, 0.55F);
            traumaNear(0.25F, 20.0D);

            // A ring of dust pushed outward from the user's feet.
            for (int i = 0; i < 12; i++) {
                double a = i * (Math.PI * 2.0D / 12.0D);
                Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                puff(feet().add(out.scale(span() * 0.4D)), out.scale(0.07D).add(0, 0.03D, 0),
                        28 + rnd.nextInt(12), 0.36F, 0.055F, DUST, 0.34F);
            }
        }
        // Simple and slow: compress, crumble, gone.
        deflate = Math.min(1.0F, deflate + 0.05F);
        if (age % 4 == 0)
            puff(feet().add(jitter(0.4D)), new Vec3(0, 0.02D, 0), 24, 0.26F, 0.035F, DUST, 0.2F);
        if (age % 7 == 0)
            sound(feet(), SoundEvents.GRAVEL_HIT, 0.35F, 0.5F + rnd.nextFloat() * 0.2F);
    }

    // Clods tumble once per tick.
    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            // Gravity is applied first, then the drag, each tick.
            c.vel = c.vel.add(0, -0.042D, 0).scale(0.985D);
            c.pos = c.pos.add(c.vel);
            // Clods are stopped at a floor just above the ground. Vertical speed is cleared and
            // horizontal speed cut to 40%, so they slide to rest instead of bouncing.
            if (c.pos.y < fieldY + 0.08D) {
                c.pos = new Vec3(c.pos.x, fieldY + 0.08D, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.4D, 0, c.vel.z * 0.4D);
            }
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The flash is drawn only while the decaying shock (×0.8 per tick) stays above 0.04, which
        // is about 15 ticks after impact.
        if (shock <= 0.04F || buttAt == null) return;
        float a = shock * fade;
        float open = 1.0F - shock;
        // The instant of breaking: a flash disc facing along the charge that widens as the shock fades.
        FxGeometry.disc(buffer, cam, buttAt.subtract(buttAxis.scale(0.06D)), buttAxis,
                (float) span() * (0.5F + open * 1.3F), 16, SHOCK, TAN, 0.30F * a, 0.0F);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Clod physics is gated on the tick counter because renderDark runs once per frame.
        // Stepping here unguarded would speed the clods up with the frame rate.
        if (age != lastAdvanced) { lastAdvanced = age; advanceClods(); }
        if (fade <= 0.03F) return;
        drawCrown(fog, cam, t);
        drawRakes(fog, cam, t);
        drawCollar(fog, cam, t);
        drawSquash(fog, cam, t);
        drawSitCollar(fog, cam, t);
        drawScuff(fog, cam);

        // Partial-tick fraction clamped to [0,1], used to interpolate each clod between its last
        // two tick positions.
        double pt = Math.max(0.0D, Math.min(1.0D, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.72F, c.size * 0.9F,
                    0.34F, c.seed, c.yaw + c.spin * pt, TAN, CLOD, 0.9F * fade);
        }
    }

    // The ball of stalks: a dome of banded layers clamped above the ground, with
    // stray tufts around it. It follows the user each frame.
    private void drawCrown(VertexConsumer fog, Vec3 cam, float t) {
        if (bulk <= 0.03F) return;
        Vec3 at = crownAt();
        float r = crownRadius();
        float wobble = 1.0F + 0.06F * (float) Math.sin(t * 0.7D) * (1.0F - deflate);
        // Dark woven outer dome, lighter inner band around the middle.
        float a = (0.92F - deflate * 0.25F) * fade;
        FxGeometry.sphereBand(fog, cam, at, UP, r * wobble, hemLat(at.y, r * wobble), POLE,
                CROWN_RINGS, CROWN_SIDES, MANE_DARK, MANE, a, a);
        FxGeometry.sphereBand(fog, cam, at, UP, r * wobble * 0.78F, -POLE * 0.6F, POLE * 0.6F,
                2, CROWN_SIDES, MANE, MANE_LIT, a * 0.9F, a * 0.9F);
        // Stray stalk tufts around the dome, drooping as it deflates.
        for (int i = 0; i < TUFTS; i++) {
            double ang = i * (Math.PI * 2.0D / TUFTS) + t * 0.02D;
            // Fixed per-index offsets that vary tuft height and length with no random state, so
            // the tufts do not flicker between frames.
            double rise = 0.15D + ((i * 7) % 5) * 0.16D;
            Vec3 out = side().scale(Math.cos(ang)).add(fwd().scale(Math.sin(ang))).normalize();
            Vec3 base = at.add(out.scale(r * 0.82D)).add(0, r * (rise - 0.35D), 0);
            Vec3 tip = base.add(out.scale(r * (0.55D + ((i * 3) % 4) * 0.12D)))
                    .add(0, r * (0.35D - deflate * 0.85D), 0);
            // Tuft tips are held above the ground so drooping stalks do not pass under the
            // terrain.
            if (tip.y < fieldY + 0.10D) tip = new Vec3(tip.x, fieldY + 0.10D, tip.z);
            FxGeometry.shard(fog, cam, base, tip, r * 0.16F, MANE, MANE_LIT, a);
        }
    }

    // The rakes: each a low wall across its travel direction that moves outward,
    // widens and sinks over its life.
    private void drawRakes(VertexConsumer fog, Vec3 cam, float t) {
        for (Rake r : rakes) {
            // Rake life progress in [0,1), computed from the frame time t so the motion stays
            // smooth between ticks.
            float k = (t - r.born) / (float) RAKE_LIFE;
            if (k < 0.0F || k >= 1.0F) continue;
            float travel = (float) span() * 1.5F * k;           // the rake's throw outward
            float width = (float) span() * (0.35F + k * 0.9F);  // torn strip opens as it goes
            float h = (float) span() * (0.62F - k * 0.30F);     // piled wall settles
            if (h < 0.05F) continue;
            Vec3 across = new Vec3(-r.out.z, 0.0D, r.out.x);
            Vec3 mid = r.from.add(r.out.scale(travel));
            Vec3 a = new Vec3(mid.x, fieldY + 0.02D, mid.z).subtract(across.scale(width));
            Vec3 b = new Vec3(mid.x, fieldY + 0.02D, mid.z).add(across.scale(width));
            // Alpha ramps in over the first quarter of life (k*4) and fades out linearly toward
            // the end. At k=0.5 it is 0.32*0.5*1 = 0.16 before fade.
            float alpha = 0.32F * (1.0F - k) * Math.min(1.0F, k * 4.0F) * fade;
            FxGeometry.wall(fog, cam, a, b, h, DUST, TAN, alpha, 0.0F);
        }
    }

    // The impact collar: a ring of panels around the impact ground point that
    // spreads outward while dropping lower and fading.
    private void drawCollar(VertexConsumer fog, Vec3 cam, float t) {
        if (!butted || buttGround == null) return;
        // Collar progress over COLLAR_TICKS. It is clamped at 1, so radius and height hold their
        // final values while alpha drops to zero.
        float k = Math.min(1.0F, (t - buttTick) / COLLAR_TICKS);
        if (k <= 0.02F) return;
        float r = (float) span() * (COLLAR_NEAR + (COLLAR_FAR - COLLAR_NEAR) * k);
        float h = (float) span() * (COLLAR_TALL + (COLLAR_LOW - COLLAR_TALL) * k);
        if (h < 0.05F) return;
        float a = 0.55F * (1.0F - k) * fade;
        double y = fieldY + 0.02D;
        for (int i = 0; i < COLLAR_PANELS; i++) {
            double a0 = i * (Math.PI * 2.0D / COLLAR_PANELS);
            double a1 = (i + 1) * (Math.PI * 2.0D / COLLAR_PANELS);
            Vec3 start = new Vec3(buttGround.x + Math.cos(a0) * r, y, buttGround.z + Math.sin(a0) * r);
            Vec3 end = new Vec3(buttGround.x + Math.cos(a1) * r, y, buttGround.z + Math.sin(a1) * r);
            FxGeometry.wall(fog, cam, start, end, h, DUST, TAN, a, 0.0F);
        }
    }

    // The stalk slap: a short flat burst at the impact point the instant the crown contacts.
    private void drawSquash(VertexConsumer fog, Vec3 cam, float t) {
        if (!butted || buttAt == null) return;
        float since = t - buttTick;
        if (since < 0.0F || since >= SQUASH_TICKS) return;
        float a = (1.0F - since / SQUASH_TICKS) * 0.9F * fade;
        float r = crownRadius();
        // A wide, shallow band around the charge axis - reads as stalk pressed onto the surface it hit.
        FxGeometry.sphereBand(fog, cam, buttAt.subtract(buttAxis.scale(r * 0.4D)), buttAxis,
                r * 1.45F, -0.55F, 0.55F, 3, CROWN_SIDES, MANE, MANE_LIT, a, a);
    }

    // The settle ring: a low dust wall around where the user sat down, spreading and sinking.
    private void drawSitCollar(VertexConsumer fog, Vec3 cam, float t) {
        if (!seated || sitAt == null) return;
        float k = (t - sitTick) / SIT_TICKS;
        // The ring is drawn only during its SIT_TICKS window, counted from the tick the user sat.
        if (k < 0.0F || k >= 1.0F) return;
        float r = (float) span() * (0.50F + 1.30F * k);          // the ring spreads out
        float h = (float) span() * 0.45F * (1.0F - k);           // and sinks as it goes
        if (h < 0.04F) return;
        float a = 0.4F * (1.0F - k) * Math.min(1.0F, k * 4.0F) * fade;
        double y = fieldY + 0.02D;
        for (int i = 0; i < SIT_PANELS; i++) {
            double a0 = i * (Math.PI * 2.0D / SIT_PANELS);
            double a1 = (i + 1) * (Math.PI * 2.0D / SIT_PANELS);
            Vec3 start = new Vec3(sitAt.x + Math.cos(a0) * r, y, sitAt.z + Math.sin(a0) * r);
            Vec3 end = new Vec3(sitAt.x + Math.cos(a1) * r, y, sitAt.z + Math.sin(a1) * r);
            FxGeometry.wall(fog, cam, start, end, h, DUST, TAN, a, 0.0F);
        }
    }

    // The impact scuff: a dark flat ring on the ground around the impact point.
    private void drawScuff(VertexConsumer fog, Vec3 cam) {
        if (!butted || buttGround == null) return;
        FxGeometry.ring(fog, cam, buttGround.x, fieldY + 0.02D, buttGround.z,
                (float) span() * 0.90F, (float) span() * 0.50F, MANE_DARK, 0.45F * fade, 22);
    }

}
