/*
 * Plays a timed self effect in four phases (sky shaft, outline soak, wing opening, hold), chosen
 * each tick by comparing age with three phase ends scaled from a 40-tick plan. onTick advances the
 * shared floats shaft, burn, open and flare and spawns motes and sounds. renderCore only reads
 * those floats to draw the shaft, the outline and two wings. Facing comes from the target entity's
 * yaw each tick. primaryTip and shoulder serve both the tick motes and the wing drawing, so the
 * motes appear at the drawn feather tips.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Self effect: a sky shaft pours down onto the user, a lit outline soaks up the light, then wings of light open. */
final class SkyGatherFx extends AbstractSelfFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DAY = 0xFFFFF6DA;
    private static final int GOLD = 0xFFFFD98A;
    private static final int SKY = 0xFF9FD0FF;
    private static final int DEEP_SKY = 0xFF3F7CC8;

    /**
     * Phase ends below are written for a 40-tick run and rescaled by beat; with duration 20,
     * SHAFT_END 12 becomes round(12*20/40) = 6.
     */
    private static final int NOMINAL = 40;
    private static final int SHAFT_END = 12;
    private static final int SOAK_END = 24;
    private static final int WINGS_END = 34;
    private static final double SKY_HEIGHT = 30;

    private static final int SHAFT_SIDES = 14;
    private static final int THREADS = 6;
    private static final int THREAD_POINTS = 7;
    private static final int RIBS = 16;
    private static final int PRIMARIES = 5;
    private static final int COVERTS = 3;
    private static final double[] SHELL_BANDS = new double[]{0.18, 0.5, 0.82};
    // Axis of the outline shell bands.
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int shaftEnd;
    private final int soakEnd;
    private final int wingsEnd;

    /**
     * Scratch points refilled for each thread in drawShaft and read by the ribbon call before the
     * next thread overwrites them.
     */
    private final Vec3[] thread = new Vec3[THREAD_POINTS];
    /**
     * Stays at +Z until a target entity supplies a yaw.
     */
    private Vec3 face = new Vec3(0, 0, 1);
    /**
     * burn, open, shaft and flare are 0..1 intensities for the outline, wing spread, shaft opacity
     * and the wing-opening pulse.
     */
    private float burn;
    private float open;
    private float shaft;
    private float flare;

    SkyGatherFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.shaftEnd = beat(SHAFT_END);
        // Forces at least 4 ticks between phase ends; with duration 8, shaftEnd is 2, beat(24) is
        // 5 so soakEnd becomes 6, and beat(34) is 7 so wingsEnd becomes 10.
        this.soakEnd = Math.max(shaftEnd + 4, beat(SOAK_END));
        this.wingsEnd = Math.max(soakEnd + 4, beat(WINGS_END));
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static float ease(float v) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return v * v * (3 - 2 * v);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double rad = Math.toRadians(u.getYRot());
        // Yaw to horizontal forward: yaw 0 gives (0,0,1), yaw 90 gives (-1,0,0).
        Vec3 f = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    private Vec3 lateral() {
        // Quarter turn of face in the XZ plane; face (0,0,1) gives (-1,0,0).
        return new Vec3(-face.z, 0, face.x);
    }

    private double reach() {
        // Larger horizontal body size times 0.58, never below 0.45; a 0.6-wide body gives 0.348,
        // so 0.45 is used.
        return Math.max(0.45, Math.max(body().getXsize(), body().getZsize()) * 0.58);
    }

    private Vec3 skyTop() {
        return feet().add(0.0D, SKY_HEIGHT, 0.0D);
    }

    private Vec3 ribFoot(int i) {
        // Sixteen rib feet spaced 22.5 degrees apart on a circle of radius reach, lifted 0.05 off
        // the ground.
        double a = Math.PI * 2.0 / RIBS * i;
        double r = reach();
        return feet().add(Math.cos(a) * r, 0.05, Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        updateFace();
        // Each branch ends with return, so exactly one phase runs per tick.
        if (this.age <= this.shaftEnd) {
            // Grows by 1/shaftEnd per tick so it reaches 1 on the last shaft tick.
            this.shaft = Math.min(1.0F, this.shaft + 1.0F / Math.max(1, this.shaftEnd));
            if (this.age == 1) {
                this.channelSelf(this.duration - 3.0F);
                this.sound(this.head(), SoundEvents.BEACON_ACTIVATE, 0.9F, 1.25F);
                this.sound(this.head(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.7F);
                this.sound(this.feet(), SoundEvents.BREEZE_INHALE, 0.7F, 1.4F);
            }
            if (this.age % 4 == 0) {
                // Bell pitch climbs from 1.1 toward 1.9 across the shaft; at age 4 with shaftEnd
                // 12, k is 0.333 and pitch about 1.37.
                float k = (float) this.age / this.shaftEnd;
                this.sound(this.head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.1F + k * 0.8F);
            }
            for (int i = 0; i < 4; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                // Motes start 0.4 to 2.6 reach out and 3 to 12 blocks up, then fall at 0.42 to
                // 0.64 per tick.
                double r = this.reach() * (0.4 + this.rnd.nextDouble() * 2.2);
                Vec3 at = this.feet().add(Math.cos(a) * r, 3.0 + this.rnd.nextDouble() * 9.0, Math.sin(a) * r);
                this.mote(at, new Vec3(0, -0.42 - this.rnd.nextDouble() * 0.22, 0).add(this.jitter(0.02)), 12 + this.rnd.nextInt(6), 0.060F, this.rnd.nextInt(4) == 0 ? SKY : DAY, GOLD, -0.006F, 0.99F);
            }
            this.gatherSelf(0.45F);
            return;
        } else if (this.age <= this.soakEnd) {
            // Reaches 1 after soakEnd minus shaftEnd ticks; the divisor is floored at 1.
            this.burn = Math.min(1.0F, this.burn + 1.0F / Math.max(1, this.soakEnd - this.shaftEnd));
            this.gatherSelf(0.6F + 0.3F * this.burn);
            if (this.age == this.shaftEnd + 1) {
                this.sound(this.center(), SoundEvents.CONDUIT_ACTIVATE, 0.85F, 1.35F);
                this.sound(this.center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 1.5F);
            }
            if (this.age % 3 == 0) this.sound(this.center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F + 0.25F * this.burn, 1.4F + this.burn * 0.5F);
            for (int i = 0; i < 5; i++) {
                Vec3 at = this.ribFoot(this.rnd.nextInt(RIBS)).add(0, this.rnd.nextDouble() * this.height() * 0.2, 0);
                this.mote(at, new Vec3(0, 0.16 + this.rnd.nextDouble() * 0.1, 0).add(this.jitter(0.02)), 11 + this.rnd.nextInt(6), 0.055F, WHITE, DAY, -0.004F, 0.97F);
            }
            // Keeps the shaft topped up during the soak so it can still finish rising.
            this.shaft = Math.min(1.0F, this.shaft + 0.04F);
            return;
        } else if (this.age <= this.wingsEnd) {
            // Eased fraction of the wing phase; with soakEnd 24, wingsEnd 34 and age 29 the
            // fraction is 0.5 and ease keeps it 0.5.
            this.open = ease(clamp01((float) (this.age - this.soakEnd) / Math.max(1, this.wingsEnd - this.soakEnd)));
            this.burn = Math.min(1.0F, this.burn + 0.02F);
            if (this.age == this.soakEnd + 1) {
                // One-shot flare on the first wing tick, shrinking by 0.82 per tick after it.
                this.flare = 1.0F;
                this.sound(this.center(), SoundEvents.ELYTRA_FLYING, 0.8F, 1.5F);
                this.sound(this.center(), SoundEvents.BREEZE_JUMP, 0.9F, 1.3F);
                this.sound(this.center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 1.5F);
                this.swaySelf(2, 9.0F);
            }
            if (this.age % 2 == 0) {
                int side = this.rnd.nextBoolean() ? 1 : -1;
                // Uses the live spread so motes leave from where the tip is drawn.
                Vec3 tip = this.primaryTip(side, this.rnd.nextInt(PRIMARIES), this.open, this.age);
                this.mote(tip, this.jitter(0.03).add(0, -0.03, 0), 14 + this.rnd.nextInt(8), 0.060F, WHITE, GOLD, 0.006F, 0.97F);
            }
            // Shaft and flare decay geometrically, and faster again in the hold phase.
            this.shaft *= 0.92F;
            this.flare *= 0.82F;
            return;
        } else {
            this.open = 1.0F;
            if (this.age == this.wingsEnd + 1) {
                this.sound(this.head(), SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.55F);
                this.sound(this.head(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 2.0F);
                this.traumaNear(0.08F, 18.0);
            }
            this.shaft *= 0.86F;
            this.flare *= 0.85F;
            if (this.age % 4 == 0) {
                int side = this.rnd.nextBoolean() ? 1 : -1;
                Vec3 tip = this.primaryTip(side, this.rnd.nextInt(PRIMARIES), 1.0F, this.age);
                this.mote(tip, new Vec3(0, -0.05, 0).add(this.jitter(0.02)), 18 + this.rnd.nextInt(8), 0.055F, DAY, WHITE, 0.008F, 0.98F);
                this.sound(this.head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.25F, 1.9F + this.rnd.nextFloat() * 0.1F);
            }
        }
    }

    private Vec3 primaryTip(int side, int p, float spread, float t) {
        Vec3 lat = this.lateral();
        // k runs 0 to 1 across the primaries: outward reach grows from 0.45 to 1.5 len, lift drops
        // from 1.05 to 0.2 len, and backward sweep grows to 0.3 len.
        double k = p / (double) (PRIMARIES - 1);
        // Wing length is 1.15 times body height, never below 1.4.
        double len = Math.max(1.4, this.height() * 1.15);
        // small per-feather sway so the tips flutter
        double flutter = Math.sin(t * 0.09 + p) * 0.06 * spread;
        // All offsets scale with spread, so at spread 0 every tip sits on the shoulder.
        return this.shoulder(side)
            .add(lat.scale(side * len * (0.45 + 1.05 * k) * spread))
            .add(0, len * (1.05 - 0.85 * k) * spread + flutter, 0)
            .subtract(this.face.scale(len * 0.3 * k * spread));
    }

    private Vec3 shoulder(int side) {
        // Shoulder sits 0.55 reach to the side of center, 0.16 height up and 0.25 reach behind.
        return this.center()
            .add(this.lateral().scale(side * this.reach() * 0.55))
            .add(0, this.height() * 0.16, 0)
            .subtract(this.face.scale(this.reach() * 0.25));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        this.drawShaft(buffer, cam, camLeft, camUp, t);
        this.drawOutline(buffer, cam, camLeft, camUp, t);
        // Wings are skipped until spread passes 0.02.
        if (this.open > 0.02F) {
            this.drawWing(buffer, cam, camLeft, camUp, 1, t);
            this.drawWing(buffer, cam, camLeft, camUp, -1, t);
        }
    }

    private void drawShaft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No shaft once it has faded below 0.03 or while dying.
        if (this.shaft <= 0.03F || this.dying) return;
        Vec3 f = this.feet();
        Vec3 top = this.skyTop();
        float mouth = (float) (this.reach() * 3.4);
        float foot = (float) (this.reach() * 1.15);

        // Funnel from the sky point to just above the feet, 3.4 reach wide at the top and 1.15 at
        // the bottom; the second, narrower cone is the brighter core.
        FxGeometry.cylinder(buffer, cam, top, f.add(0, 0.05, 0), mouth, foot, SHAFT_SIDES, SKY, DAY, 0.0F, 0.20F * this.shaft * this.fade);
        FxGeometry.cylinder(buffer, cam, top, f.add(0, 0.05, 0), mouth * 0.42F, foot * 0.55F, 10, DAY, WHITE, 0.0F, 0.30F * this.shaft * this.fade);

        for (int i = 0; i < THREADS; i++) {
            // Threads are spaced evenly around the axis and slowly rotate with t.
            double base = i * (Math.PI * 2.0 / THREADS) + t * 0.03;
            // Each thread's slide loops from 0 to 1, offset by i/THREADS so the threads fall out
            // of step.
            double slide = (t * 0.045 + i / (double) THREADS) % 1.0;
            for (int k = 0; k < THREAD_POINTS; k++) {
                double u = k / (double) (THREAD_POINTS - 1);
                // One thread covers 0.32 of the fall; points past the bottom clamp at 1 and bunch
                // there.
                double drop = Math.min(1.0, slide + u * 0.32);
                // Radius shrinks from 3 reach to 1.1 reach as the angle twists by 1.1 radians,
                // giving a spiral that tightens downward.
                double r = this.reach() * (3.0 - 1.9 * drop);
                double a = base + drop * 1.1;
                this.thread[k] = new Vec3(f.x + Math.cos(a) * r, top.y - (top.y - f.y - 0.2) * drop, f.z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, this.thread, 0.16F, 0.03F, WHITE, SKY, 0.45F * this.shaft * this.fade, 0.0F);
        }
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (this.reach() * 1.6), 0.20F, DAY, 0.30F * this.shaft * this.fade, 26);
    }

    private void drawOutline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.burn <= 0.02F) return;
        float a = this.burn * this.fade;
        // Swings between 0.7 and 1.0.
        float pulse = 0.85F + 0.15F * (float) Math.sin(t * 0.30);

        double top = this.height() * 0.98;
        for (int i = 0; i < RIBS; i++) {
            Vec3 foot = this.ribFoot(i);
            double lean = 0.16 * Math.sin(t * 0.14 + i);
            // Every rib meets at a crown near full height above center, swayed sideways by at most
            // 0.048.
            Vec3 crown = new Vec3(this.center().x, this.feet().y + top, this.center().z).add(this.lateral().scale(lean * 0.3));
            FxGeometry.shard(buffer, cam, foot, crown, (float) (this.reach() * 0.09), DAY, WHITE, 0.32F * a * pulse);
            FxGeometry.segment(buffer, cam, camLeft, camUp, foot, crown, 0.05F, WHITE, 0.55F * a * pulse);
        }
        for (double k : SHELL_BANDS) {
            Vec3 at = new Vec3(this.center().x, this.feet().y + this.height() * k, this.center().z);
            // Middle band bulges most: k 0.5 gives 1.3 reach, k 0.18 gives about 1.14 reach.
            float r = (float) (this.reach() * (0.95 + 0.35 * Math.sin(k * Math.PI)));
            FxGeometry.sphereBand(buffer, cam, at, UP, r, -0.55F, 0.55F, 1, 14, DEEP_SKY, DAY, 0.10F * a, 0.17F * a * pulse);
        }
        Vec3 crown = this.head().add(0, 0.12, 0);
        // The head ring widens by up to 0.25 reach and brightens while flare is high.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, crown, (float) (this.reach() * (1.1F + 0.25F * this.flare)), 0.07F, WHITE, (0.30F + 0.50F * this.flare) * a, 26);
    }

    private void drawWing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int side, float t) {
        float a = this.open * this.fade;
        Vec3 sh = this.shoulder(side);
        Vec3 lat = this.lateral();
        double len = Math.max(1.4, this.height() * 1.15);

        // Shoulder followed by the five tips, so the ribbon traces the wing's leading edge.
        Vec3[] edge = new Vec3[PRIMARIES + 1];
        edge[0] = sh;
        for (int p = 0; p < PRIMARIES; p++) {
            Vec3 tip = this.primaryTip(side, p, this.open, t);
            // Feather roots fan out along the lateral axis, the outermost by 0.096 len.
            Vec3 root = sh.add(lat.scale(side * len * 0.12 * p / (double) PRIMARIES));
            FxGeometry.shard(buffer, cam, root, tip, (float) (len * 0.075), GOLD, WHITE, 0.55F * a);
            FxGeometry.spike(buffer, cam, camLeft, camUp, root, tip, (float) (len * 0.035), WHITE, WHITE, 0.80F * a);
            edge[p + 1] = tip;
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge, (float) (len * 0.14), (float) (len * 0.03), WHITE, DAY, 0.60F * a, 0.25F * a);

        for (int c = 0; c < COVERTS; c++) {
            // Coverts sit at 0.25, 0.5 and 0.75 of a shorter, flatter reach than the primaries.
            double k = (c + 1) / 4.0;
            Vec3 tip = sh.add(lat.scale(side * len * 0.55 * k * this.open)).add(0, len * 0.30 * this.open, 0).subtract(this.face.scale(len * 0.10 * this.open));
            FxGeometry.shard(buffer, cam, sh, tip, (float) (len * 0.055), DAY, WHITE, 0.45F * a);
        }
        // Disc at the shoulder faces outward along that side's lateral axis and grows with the
        // spread.
        FxGeometry.disc(buffer, cam, sh, lat.scale(side), (float) (len * 0.16 * this.open), 10, WHITE, GOLD, 0.55F * a, 0.0F);
    }
}
