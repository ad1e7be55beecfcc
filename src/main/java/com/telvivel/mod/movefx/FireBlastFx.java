package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Fire Blast</h2>
 * 입 앞에서 다섯 갈래 불꽃 별이 모여 타오르다가 대상을 향해 날아가고,
 * 부딪히는 순간 바닥에 납작하게 접혀 다섯 줄기 불도장을 찍는다.
 * 불도장은 불벽으로 치솟았다가 주저앉고, 잔불과 그을린 자국이 남는다.
 */
final class FireBlastFx extends AbstractMoveFx {

    //──────── 팔레트 ────────
    private static final int WHITE_CORE = 0xFFFFF8E4;   // 하얗게 데인 속
    private static final int YELLOW = 0xFFFFD34A;       // 가장자리 금빛 불티
    private static final int ORANGE = 0xFFFF8A0C;       // 주황 불꽃
    private static final int RED = 0xFFD32408;          // 깊어진 붉은색
    private static final int DEEP = 0xFF7C1403;         // 까맣게 타들어 간 끝
    private static final int SOOT = 0xFF2A231D;         // 그을음 연기
    private static final int BRAND = 0xFF191410;        // 불도장 자국

    //──────── 모션 상수 (기준 지속시간 64t) ────────
    private static final int NOMINAL = 64;
    private static final int IGNITE_START = 1;
    private static final int THROW_TICK = 12;   // 발사 프레임
    private static final int THROW_END = 16;
    private static final int IMPACT_TICK = 30;  // 충돌+접힘 시작
    private static final int STAMP_TICKS = 8;   // 불도장이 쫙 펼쳐지는 시간
    private static final int COLLAPSE_TICKS = 4;
    private static final int APPROACH_TICKS = 5; // 충돌 직전 바닥으로 내려앉는 시간
    private static final int IMPACT_END = 40;
    private static final int BURN_END = 64;
    // 다섯 갈래 — 앞 한 줄기와 양옆으로 뒤로 젖힌 두 쌍.
    private static final double[] ARM_ANGLE = {0.0, 102.0, -102.0, 148.0, -148.0};
    private static final float[] ARM_LENGTH = {1.00F, 0.94F, 0.94F, 1.00F, 1.00F};

    private static final int ARMS = 5;
    private static final int ARM_POINTS = 6;
    private static final int ARM_LICKS = 3;
    private static final int CORE_RINGS = 3;
    private static final int CORE_SIDES = 12;
    private static final double SLOW_SPIN_DEG = 4.0;    // 발사 전 천천히 도는 회전
    private static final double FAST_SPIN_DEG = 20.0;   // 발사 후 빠른 회전
    private static final int STAMP_SEGMENTS = 10;
    private static final int STAMP_LICK_EVERY = 2;
    private static final int CURTAIN_FALL = 8;

    private final double groundY = targetBox.minY;
    /** 발사 전 작은 크기. */
    private final double starR0;
    /** 충돌 시점의 큰 크기. */
    private final double starR1;

    private final int throwTick;
    private final int throwEnd;
    private final int impactTick;
    private final int impactEnd;
    private final int burnEnd;

    private Vec3 sideAxis;
    private Vec3 upAxis;
    /** 불도장 5줄기가 뻗어 갈 수평 전진 방향 (대상 위치가 아니라 발사축에서 고정). */
    private Vec3 march;
    private Vec3 launchFrom;
    private Vec3 stampCenter;
    private float coreFlash;
    private boolean thrown;
    private boolean slammed;

    FireBlastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        double bodyH = Math.max(1.2, targetBox.getYsize());
        this.starR0 = Math.max(1.0, bodyH * 0.55);
        this.starR1 = Math.max(3.0, bodyH * 1.60);
        // Each phase is clamped against the previous one so short durations keep the order
        // throwTick < throwEnd < impactTick < impactEnd < burnEnd. With duration 16, beat gives 3,
        // 4, 8, 10, 16, but the floors lift them to 7, 9, 15, 25, 35.
        this.throwTick = Math.max(THROW_TICK - 5, beat(THROW_TICK));
        this.throwEnd = Math.max(throwTick + 2, beat(THROW_END));
        this.impactTick = Math.max(throwEnd + 6, beat(IMPACT_TICK));
        // impactEnd must lie past impactTick + STAMP_TICKS so the curtain fall in curtains()
        // starts after the stamp has fully spread.
        this.impactEnd = Math.max(impactTick + STAMP_TICKS + 2, beat(IMPACT_END));
        this.burnEnd = Math.max(impactEnd + 10, beat(BURN_END));
        this.march = flat(this.dir);
        this.stampCenter = ground();
        frameFromAim();
    }

    /** 기준 64t 기준의 시각을 현재 지속시간에 비례해 늘리거나 줄인다. 최소 1. */
    private int beat(int nominal) {
        // Integer division is avoided by dividing by a float; with NOMINAL 64 and duration 32,
        // beat(30) is round(15.0) = 15, and beat(1) stays at least 1 even for tiny durations.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** XZ 성분만 남겨 수평으로 정규화 — 불도장이 발밑에서 바닥을 기도록 한다. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A straight up or down aim has no horizontal part; the +X fallback keeps normalize from
        // dividing by zero.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private void frameFromAim() {
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // Same guard for an aim parallel to world up, where the cross product vanishes.
        sideAxis = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // sideAxis and dir are perpendicular, so this gives the third axis of the frame the star
        // is drawn in.
        upAxis = sideAxis.cross(dir).normalize();
    }

    /** 로컬 기저 평면 위 단위 방향 — {@code cos} 는 up 으로, {@code sin} 은 side 로. */
    private Vec3 around(double angle) {
        return upAxis.scale(Math.cos(angle)).add(sideAxis.scale(Math.sin(angle)));
    }

    //──────── 시간 곡선 ────────

    /** 누적 회전 위상 — throwTick 까지는 천천히, 그 뒤 빠른 회전으로 가속. */
    private float spin(float t) {
        if (t <= throwTick) return (float) Math.toRadians(SLOW_SPIN_DEG * t);
        // Phase stays continuous at throwTick because the slow part is frozen at throwTick and
        // only the extra time spins fast. For throwTick 12 and t 14, that is 48 + 40 = 88 degrees.
        return (float) Math.toRadians(SLOW_SPIN_DEG * throwTick + FAST_SPIN_DEG * (t - throwTick));
    }

    /** 현재 크기 — 발사 때까지는 작은 r0, 그 뒤 impactTick 까지 큰 r1 로 선형으로 커진다. */
    private float starRadius(float t) {
        if (t <= throwTick) return (float) starR0;
        // impactTick - throwTick is at least 8 (throwEnd >= throwTick + 2, impactTick >= throwEnd
        // + 6), so this divisor is never zero.
        float k = Math.min(1.0F, (t - throwTick) / (float) (impactTick - throwTick));
        return (float) (starR0 + (starR1 - starR0) * k);
    }

    /** 현재 중심 위치 — 모이는 동안은 입 앞에, 발사 후 대상을 향해 점점 빠르게 이동한다. */
    private Vec3 starAt(float t) {
        float r = starRadius(t);
        Vec3 at;
        // launchFrom is set only on the throw tick, so until then the star stays at the mouth even
        // if t is past throwTick.
        if (t <= throwTick || launchFrom == null) {
            Vec3 mouth = mouth();
            at = mouth.add(dir.scale(r * 1.15));
        } else {
            float k = Math.min(1.0F, (t - throwTick) / (float) (impactTick - throwTick));
            // This keeps k(0) = 0 and k(1) = 1, but the slope rises from 0.45 to 1.55, so the star
            // speeds up toward impact. At k = 0.5 it gives 0.3625.
            k = 0.45F * k + 0.55F * k * k;     // 초반엔 천천히, 막판에 가속
            at = launchFrom.lerp(impactPoint, k);
        }
        // 충돌 직전부터 바닥 위 높이 제한이 줄어들어 바닥으로 내려앉는다.
        float slam = Math.min(1.0F, Math.max(0.0F, (t - (impactTick - APPROACH_TICKS)) / (float) APPROACH_TICKS));
        double floorY = groundY + r * 0.90 * (1.0F - slam);
        if (at.y < floorY) at = new Vec3(at.x, floorY, at.z);
        return at;
    }

    /** {@code impactTick} 에서 불도장 형태로 접히는 모프 양 (0 직립 → 1 납작). */
    private float collapse(float t) {
        if (t <= impactTick) return 0F;
        return Math.min(1.0F, (t - impactTick) / (float) COLLAPSE_TICKS);
    }

    /** 불도장 i번째 줄기의 단위 방향(수평) — 전진 방향에서 ARM_ANGLE 만큼 돌린다. */
    private Vec3 stampDir(int i) {
        // The arm angle is measured from the march heading on the XZ plane, so the stamp keeps the
        // aim direction fixed at launch and does not follow where the target ends up.
        double base = Math.atan2(march.z, march.x);
        double a = base + Math.toRadians(ARM_ANGLE[i]);
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** i번째 줄기의 최대 도달 거리. */
    private double stampLength(int i) {
        return starR1 * 2.2 * ARM_LENGTH[i];
    }

    /** impactTick 부터 STAMP_TICKS 동안 0→1, 그 전엔 -1. */
    private float stampRun(float t) {
        // -1 is the "not started" sign; callers check run < 0 to skip, which keeps 0 free to mean
        // "just started".
        if (t < impactTick) return -1F;
        return Math.min(1.0F, (t - impactTick) / (float) STAMP_TICKS);
    }

    /** 불벽 커튼 — impactTick 부터 STAMP_TICKS 동안 1, 그 뒤 서서히 0 으로 주저앉는다. */
    private float curtains(float t) {
        if (t < impactTick) return 0F;
        int lineOut = impactTick + STAMP_TICKS;
        if (t <= lineOut) return 1F;
        // The fall lasts at least CURTAIN_FALL ticks, so a tight impactEnd does not snap the walls
        // down.
        float fall = Math.max(CURTAIN_FALL, impactEnd - lineOut);
        return Math.max(0F, 1F - (t - lineOut) / fall);
    }

    /** 발광 잔불 — impactTick 에서 1, burnEnd 에 닿을 때까지 0 으로 줄어든다. */
    private float embers(float t) {
        if (t < impactTick) return 0F;
        // burnEnd >= impactEnd + 10 > impactTick, so the divisor is positive.
        return Math.max(0F, 1F - (t - impactTick) / (float) (burnEnd - impactTick));
    }

    //──────── 틱 ────────

    @Override
    protected void onTick() {
        // The flash is set to 1 on impact and decays by 15% per tick; renderCore stops drawing it
        // below 0.03, about 22 ticks later.
        coreFlash *= 0.85F;

        // 1) 화염 집결 — IGNITE_START 부터 발사 직전까지 입 앞에 불티가 모여든다.
        if (age >= IGNITE_START && age < throwTick) {
            gatherSelf(0.75F);
            if (age == IGNITE_START) {
                sound(mouth(), SoundEvents.FIRECHARGE_USE, 0.95F, 0.80F);
                sound(mouth(), SoundEvents.BLAZE_SHOOT, 0.80F, 0.95F);
            }
            if (age % 3 == 0) {
                sound(mouth(), SoundEvents.CAMPFIRE_CRACKLE, 0.8F, 0.9F + rnd.nextFloat() * 0.4F);
            }
            Vec3 at = starAt(age);
            float r = starRadius(age);
            for (int i = 0; i < 3; i++) {
                Vec3 out = around(rnd.nextDouble() * Math.PI * 2.0);
                mote(at.add(out.scale(r * (0.5 + rnd.nextDouble() * 0.6))),
                        out.scale(-0.05).add(jitter(0.02)),
                        8 + rnd.nextInt(6), 0.07F,
                        rnd.nextBoolean() ? WHITE_CORE : YELLOW, ORANGE, 0.0F, 0.94F);
            }
        }

        // 2) 발사 — throwTick 프레임 한 번
        if (age == throwTick && !thrown) {
            // The thrown flag together with the exact-tick test makes the launch run once.
            thrown = true;
            // The frame and march are rebuilt from the current aim, so the flight and stamp use
            // the direction at launch, not the one taken at construction.
            frameFromAim();
            march = flat(dir);
            // This is read before thrown affects starAt, so the launch point is the mouth position
            // of this tick.
            launchFrom = starAt(age);
            headbuttSelf(0F);
            sound(launchFrom, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0F, 0.55F);
            sound(launchFrom, SoundEvents.FIRECHARGE_USE, 1.0F, 0.45F);
            sound(launchFrom, SoundEvents.BREEZE_SHOOT, 0.85F, 0.7F);
            traumaNear(0.18F, 24);
            // 발사 지점에서 사방으로 쏟아지는 불티.
            for (int i = 0; i < 24; i++) {
                Vec3 out = around(rnd.nextDouble() * Math.PI * 2.0);
                mote(launchFrom.add(out.scale(starR0 * 0.8)),
                        out.scale(0.18 + rnd.nextDouble() * 0.16)
                                .add(dir.scale(0.12)),
                        16 + rnd.nextInt(10), 0.09F, YELLOW, ORANGE, 0.010F, 0.95F);
            }
        }

        // 3) 비행 — throwTick..impactTick 사이
        if (thrown && age > throwTick && age < impactTick) {
            Vec3 at = starAt(age);
            float r = starRadius(age);
            float phase = spin(age);
            if (age % 2 == 0) sound(at, SoundEvents.FIRE_AMBIENT, 0.95F, 0.45F + rnd.nextFloat() * 0.25F);
            if (age % 5 == 0) sound(at, SoundEvents.PHANTOM_SWOOP, 0.7F, 0.65F + rnd.nextFloat() * 0.25F);
            if (age == throwEnd) sound(at, SoundEvents.RAVAGER_ROAR, 0.6F, 0.5F);
            // 각 갈래 끝에서 전진 반대 방향으로 흩날리는 불티.
            for (int arm = 0; arm < ARMS; arm++) {
                Vec3 armDir = around(phase + Math.toRadians(ARM_ANGLE[arm]));
                Vec3 tip = at.add(armDir.scale(r * ARM_LENGTH[arm]));
                mote(tip, armDir.scale(0.1).add(dir.scale(-0.14)).add(jitter(0.04)),
                        10 + rnd.nextInt(8), 0.08F,
                        rnd.nextBoolean() ? WHITE_CORE : YELLOW, RED, 0.004F, 0.95F);
            }
            // 등 뒤 그을음 — 발사축 반대 방향으로 흐르는 연기.
            if (age % 2 == 0) {
                puff(at.subtract(dir.scale(r * 0.6)),
                        dir.scale(-0.05).add(new Vec3(0, 0.05, 0)), 24 + rnd.nextInt(12),
                        0.34F, 0.05F, SOOT, 0.24F);
            }
        }

        // 4) 충돌 — impactTick, 부딪히며 이 자리에 접힌다
        if (age >= impactTick && !slammed) {
            slammed = true;
            coreFlash = 1.0F;
            // The stamp is pinned to groundY so that later ground() changes don't move it.
            stampCenter = new Vec3(ground().x, groundY, ground().z);
            strikeTarget(1.5F, React.CRUMPLE);
            traumaNear(0.80F, 36);
            // 폭음 두 겹 + 화염구 폭발 + 으르렁.
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.95F);
            sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9F, 0.7F);
            sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.7F, 0.45F);
            // 튀는 불티 + 피어나는 연기.
            for (int i = 0; i < 44; i++) {
                // The jitter is added before normalize, so the sparks spread off the aim plane,
                // and the fixed +0.16 upward push lifts them.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.16, 0),
                        18 + rnd.nextInt(16), 0.10F, rnd.nextInt(3) == 0 ? WHITE_CORE : ORANGE,
                        DEEP, 0.028F, 0.955F);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(0.8)), new Vec3(0, 0.1, 0).add(jitter(0.05)),
                        32 + rnd.nextInt(16), 0.52F, 0.07F, SOOT, 0.36F);
            }
        }

        // 5) 불도장 — STAMP_TICKS 동안 줄기 머리가 바닥을 기며 뻗어 나간다
        float run = stampRun(age);
        if (run >= 0F && run < 1F) {
            if (age % 2 == 0) {
                sound(stampCenter, SoundEvents.FIRE_AMBIENT, 0.9F, 0.4F + rnd.nextFloat() * 0.2F);
                sound(stampCenter, SoundEvents.BLAZE_SHOOT, 0.6F, 0.4F);
                // The shake fades as the arms reach full length.
                traumaNear(0.10F * (1F - run), 30);
            }
            for (int arm = 0; arm < ARMS; arm++) {
                Vec3 sd = stampDir(arm);
                Vec3 head = stampCenter.add(sd.scale(stampLength(arm) * run));
                mote(head.add(0, 0.25, 0),
                        sd.scale(0.10).add(0, 0.18 + rnd.nextDouble() * 0.12, 0),
                        14 + rnd.nextInt(10), 0.09F, YELLOW, ORANGE, -0.0030F, 0.96F);
            }
        }

        // 6) 잔불 — 불도장이 다 펼쳐진 뒤 burnEnd 까지 줄기 위 임의 지점에서 타닥거림과 연기.
        if (age > impactTick + STAMP_TICKS && age < burnEnd) {
            if (age % 4 == 0) {
                int arm = rnd.nextInt(ARMS);
                Vec3 at = stampCenter.add(stampDir(arm).scale(stampLength(arm) * rnd.nextDouble()));
                sound(at, rnd.nextBoolean() ? SoundEvents.CAMPFIRE_CRACKLE : SoundEvents.LAVA_POP,
                        0.7F, 0.7F + rnd.nextFloat() * 0.4F);
                mote(at.add(0, 0.15, 0), new Vec3(0, 0.06 + rnd.nextDouble() * 0.04, 0)
                                .add(jitter(0.02)),
                        20 + rnd.nextInt(12), 0.06F, ORANGE, DEEP, -0.0020F, 0.96F);
            }
            if (age % 5 == 0) {
                int arm = rnd.nextInt(ARMS);
                Vec3 at = stampCenter.add(stampDir(arm).scale(stampLength(arm) * rnd.nextDouble()));
                puff(at.add(0, 0.5, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        36 + rnd.nextInt(16), 0.44F, 0.06F, SOOT, 0.26F);
            }
        }
        // This plays a fixed two ticks before burnEnd, so a run shorter than burnEnd will not play
        // it.
        if (age == burnEnd - 2) {
            sound(stampCenter, SoundEvents.FIRE_EXTINGUISH, 0.9F, 0.75F);
        }
    }

    //──────── 렌더 ────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glyph stays until the fold is complete (collapse hits 1 after COLLAPSE_TICKS) and
        // then hands over fully to the stamp.
        if (t < impactTick + COLLAPSE_TICKS) {
            renderGlyph(buffer, cam, camLeft, camUp, t);
        }
        renderStamp(buffer, cam, camLeft, camUp, t);
        if (coreFlash > 0.03F) renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /** 발사 전엔 입 앞에서 도는 다섯 갈래 별 + 몸통 → 발사 후 꼬리를 끌며 비행 →
     *  impactTick 이후 바닥에 평평하게 접힌다. */
    private void renderGlyph(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float squash = collapse(t);
        // 충돌 뒤엔 중심이 충돌 지점으로 내려앉는다.
        Vec3 at = squash > 0F ? starAt(impactTick).lerp(impactPoint, squash) : starAt(t);
        float r = starRadius(t);
        float phase = spin(t);
        // 점화 직후 몇 틱에 걸쳐 서서히 나타난다.
        float alpha = Math.min(1.0F, Math.max(0.0F, (t - IGNITE_START) / 4.0F)) * fade;
        if (alpha <= 0.02F) return;
        boolean flying = thrown && t > throwTick;

        // These buffers are reused for every arm and refilled each pass.
        Vec3[] pts = new Vec3[ARM_POINTS];
        Vec3[] tail = new Vec3[4];
        for (int arm = 0; arm < ARMS; arm++) {
            double a = phase + Math.toRadians(ARM_ANGLE[arm]);
            Vec3 armDir = around(a);
            if (squash > 0F) {
                // 접힐수록 각 갈래가 자기 불도장 줄기 방향으로 평면에 눕는다.
                armDir = armDir.scale(1F - squash).add(stampDir(arm).scale(squash));
                armDir = armDir.subtract(dir.scale(armDir.dot(dir) * squash));
                // Opposite vectors can cancel out, so the code falls back to the stamp direction
                // instead of normalizing a zero vector.
                armDir = armDir.lengthSqr() < 1.0e-6 ? stampDir(arm) : armDir.normalize();
            }
            Vec3 wave = around(a + Math.PI / 2.0);
            float len = r * ARM_LENGTH[arm];
            // 갈래 중심선 — 끝으로 갈수록 크게 일렁인다.
            for (int i = 0; i < ARM_POINTS; i++) {
                double u = i / (double) (ARM_POINTS - 1);
                // The factor u pins the root (u = 0) and lets the tip sway by up to 0.1 r.
                double bend = Math.sin(t * 0.6 + u * 5.0 + arm * 1.7) * r * 0.1 * u;
                pts[i] = at.add(armDir.scale(len * u)).add(wave.scale(bend));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * (0.86F + 0.64F * squash), r * 0.14F,
                    YELLOW, DEEP, (0.24F + 0.26F * squash) * alpha, 0.05F * alpha);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * (0.46F + 0.6F * squash), r * 0.06F,
                    WHITE_CORE, RED, (0.95F - 0.75F * squash) * alpha, 0.35F * alpha);
            // 갈래를 따라 붙은 불꽃 혀 세 개.
            for (int lick = 0; lick < ARM_LICKS; lick++) {
                // The licks sit at u = 0.45, 0.725 and 1.0 along the arm.
                double u = 0.45 + lick * 0.275;
                Vec3 on = at.add(armDir.scale(len * u));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, armDir,
                        len * 0.42F, r * 0.1F, ORANGE, WHITE_CORE, 0.8F * alpha,
                        (float) (t * 0.65 + arm * 2.1 + lick));
            }
            if (flying) {
                // 비행 꼬리 — 끝점에서 후방으로 이어지는 불줄기 하나.
                Vec3 tip = at.add(armDir.scale(len));
                Vec3 back = dir.scale(-1.0);
                for (int i = 0; i < 4; i++) {
                    // With four points, k takes the values 0, 1/3, 2/3 and 1, so the tail reaches
                    // 2 r back.
                    double k = i / 3.0;
                    tail[i] = tip.add(back.scale(k * r * 2.0)).add(armDir.scale(k * r * 0.35));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, tail, r * 0.24F, 0.03F, ORANGE, DEEP,
                        0.55F * alpha * (1F - squash), 0.0F);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                        back.add(armDir.scale(0.3)).normalize(), len * 0.7F, r * 0.09F,
                        RED, YELLOW, 0.7F * alpha * (1F - squash), (float) (t * 0.8 + arm * 3.1));
            }
        }

        // 몸통 — 주황 껍질 안에 흰 광휘 코어.
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                r * 0.52F, (float) (-Math.PI / 2), (float) (Math.PI / 2),
                CORE_RINGS, CORE_SIDES, ORANGE, YELLOW, 0.22F * alpha, 0.3F * alpha);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                r * 0.28F, (float) (-Math.PI / 2), (float) (Math.PI / 2),
                CORE_RINGS, CORE_SIDES, YELLOW, WHITE_CORE, 0.75F * alpha, 0.95F * alpha);
        if (flying) {
            // 비행 중 발밑 바닥을 비추는 불빛.
            FxGeometry.disc(buffer, cam, new Vec3(at.x, groundY + 0.05, at.z),
                    new Vec3(0, 1, 0), r * 1.35F, 26, ORANGE, DEEP, 0.3F * alpha, 0.0F);
        }
    }

    /** 불도장 본체 — 방사형으로 뻗는 다섯 줄기 위로 치솟았다 주저앉는 불벽과,
     *  그 뒤에 남는 잔불 혀 + 중심 테두리. */
    private void renderStamp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float run = stampRun(t);
        if (run < 0F) return;
        float standing = curtains(t) * fade;     // 서 있는 불벽
        float lying = embers(t) * fade;          // 바닥에 남은 잔불
        if (standing <= 0.02F && lying <= 0.02F) return;
        Vec3 base = new Vec3(stampCenter.x, groundY + 0.04, stampCenter.z);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3 sd = stampDir(arm);
            double len = stampLength(arm) * run;
            // len scales with run, so the segments stretch as the stamp spreads instead of popping
            // in.
            double step = len / STAMP_SEGMENTS;
            for (int seg = 0; seg < STAMP_SEGMENTS; seg++) {
                double u0 = seg / (double) STAMP_SEGMENTS;
                double u1 = (seg + 1) / (double) STAMP_SEGMENTS;
                Vec3 a = base.add(sd.scale(step * seg));
                Vec3 b = base.add(sd.scale(step * (seg + 1)));
                if (standing > 0.02F) {
                    // 중심에서 높고 끝으로 갈수록 낮아지는 불벽.
                    float h = (float) (starR1 * 0.9 * (1.0 - u0 * 0.65)) * standing;
                    float wobble = 1.0F + 0.20F * (float) Math.sin(u0 * 9.0 + t * 0.7 + arm);
                    FxGeometry.wall(buffer, cam, a, b, h * wobble * 1.5F,
                            DEEP, RED, 0.26F * standing, 0.05F * standing);
                    FxGeometry.wall(buffer, cam, a, b, h * wobble,
                            RED, YELLOW, 0.72F * standing, 0.16F * standing);
                }
                // A lick is drawn on every second segment only, which gives 5 per arm with 10
                // segments.
                if (lying > 0.02F && seg % STAMP_LICK_EVERY == 0) {
                    Vec3 on = a.lerp(b, 0.5);
                    float h = (float) (starR1 * (0.28 + 0.22 * Math.abs(Math.sin(u1 * 7.0 + arm * 2.3))));
                    FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z, h * (0.45F + 0.55F * lying),
                            0.26F, (float) (sd.x * starR1 * 0.25), (float) (sd.z * starR1 * 0.25),
                            DEEP, RED, YELLOW, 0.85F * lying, (float) (t * 0.5 + seg * 1.6 + arm * 2.9), 5);
                }
            }
        }
        // 불도장 중심을 감싸며 퍼지는 테두리.
        FxGeometry.ring(buffer, cam, base.x, base.y, base.z,
                (float) (starR1 * (0.50 + run * 0.90)), 0.7F, ORANGE,
                0.50F * Math.max(standing, lying * 0.5F), 34);
    }

    /** 충돌 섬광 — 구체 폭발, 카메라를 향한 고리, 바닥 충격파 고리, 코어 별, 빛살. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The flash is anchored where the star was at impact, whatever t is now.
        Vec3 at = starAt(impactTick);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                (float) (starR1 * 1.1 * coreFlash), (float) (-Math.PI / 2), (float) (Math.PI / 2),
                4, 14, YELLOW, WHITE_CORE, 0.55F * coreFlash * fade, 0.85F * coreFlash * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (starR1 * (0.8 + 2.2 * (1.0F - coreFlash))), 0.4F,
                WHITE_CORE, 0.6F * coreFlash * fade, 36);
        // 시차를 두고 퍼지는 바닥 충격파 고리 세 겹.
        for (int i = 0; i < 3; i++) {
            // Each ring starts 0.18 behind the one before it in flash decay, so the rings spread
            // in a stagger.
            float k = coreFlash - i * 0.18F;
            if (k > 0.03F) {
                FxGeometry.ring(buffer, cam, stampCenter.x, groundY + 0.06, stampCenter.z,
                        (float) (starR1 * (0.6 + 2.6 * (1.0F - k))), 0.55F, i == 0 ? WHITE_CORE : ORANGE,
                        0.45F * k * fade, 34);
            }
        }
        renderCoreGlyph(buffer, cam, at, coreFlash);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.28F * coreFlash, 0.09F * coreFlash, 5,
                YELLOW, WHITE_CORE, 0.28F * coreFlash * fade, t * 0.3F);
    }

    /** 섬광이 잦아들수록 바깥으로 뻗는 다섯 갈래 빛기둥 (바닥 아래로는 내려가지 않음). */
    private void renderCoreGlyph(VertexConsumer buffer, Vec3 cam, Vec3 at, float f) {
        float a = f * fade;
        if (a <= 0.02F) return;
        float phase = spin(impactTick);
        // reach grows from 0.35 to 1.2 times starR1 as the flash fades.
        double reach = starR1 * (0.35 + 0.85 * (1.0F - f));
        float root = (float) (starR1 * 0.14);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3 armDir = around(phase + Math.toRadians(ARM_ANGLE[arm]));
            Vec3 tip = at.add(armDir.scale(reach * ARM_LENGTH[arm]));
            if (tip.y < groundY + 0.05) tip = new Vec3(tip.x, groundY + 0.05, tip.z);
            FxGeometry.cylinder(buffer, cam, at, tip, root * 2.1F, 0.05F, 7,
                    YELLOW, ORANGE, 0.3F * a, 0.0F);
            FxGeometry.cylinder(buffer, cam, at, tip, root, 0.02F, 7,
                    WHITE_CORE, YELLOW, 0.85F * a, 0.0F);
        }
    }

    /** 불도장 자국 — 줄기마다 양쪽으로 그을린 띠를 바닥에 깐다. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float run = stampRun(t);
        if (run < 0F) return;
        // 시간이 지나며 옅어지지만 burnEnd 에서도 30% 는 남는다.
        float wear = Math.max(0.0F, 1.0F - (t - impactTick) / (float) (burnEnd - impactTick) * 0.7F);
        float alpha = 0.78F * wear * fade;
        Vec3 base = new Vec3(stampCenter.x, groundY + 0.02, stampCenter.z);
        // 각 줄기를 따라 안/바깥 경계 사이에 양쪽으로 한 줄씩 띠를 깐다.
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3 sd = stampDir(arm);
            // This is sd turned 90 degrees on the XZ plane; sd is a unit vector, so lat is too.
            Vec3 lat = new Vec3(-sd.z, 0, sd.x);    // 수평 면 위 법선(띠 폭 방향)
            double len = stampLength(arm) * run;
            double step = len / STAMP_SEGMENTS;
            double inner = starR1 * 0.16, outer = starR1 * 0.34;
            for (int seg = 0; seg < STAMP_SEGMENTS; seg++) {
                Vec3 a = base.add(sd.scale(step * seg));
                Vec3 b = base.add(sd.scale(step * (seg + 1)));
                // s is -1 and then +1, which gives one band on each side of the arm and leaves a
                // gap of 2 times inner along the arm's line.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 a0 = a.add(lat.scale(inner * s)), a1 = a.add(lat.scale(outer * s));
                    Vec3 b1 = b.add(lat.scale(outer * s)), b0 = b.add(lat.scale(inner * s));
                    FxGeometry.quadFace(fog, cam,
                            a0.x, a0.y, a0.z, a1.x, a1.y, a1.z,
                            b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, BRAND, alpha);
                }
            }
        }
    }
}
