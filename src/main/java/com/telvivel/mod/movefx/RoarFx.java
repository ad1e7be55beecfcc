package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>ROAR</b> — rugido que empurra o alvo pelo chao.
 *
 * <dl>
 * <dt>ENCHIMENTO</dt>
 * <dd>o usuario puxa ar: faiscas e fitas convergem para a boca.</dd>
 *
 * <dt>DISPARO</dt>
 * <dd>uma fileira de planos de vento parte da boca em direcao ao alvo.</dd>
 *
 * <dt>IMPACTO / EMPURRAO</dt>
 * <dd>os planos atingem o alvo e o arrastam, cavando dois sulcos no chao.</dd>
 *
 * <dt>FIM</dt>
 * <dd>os planos seguem adiante e se dissipam; poeira assenta sobre os sulcos.</dd>
 * </dl>
 */
final class RoarFx extends AbstractMoveFx {

    // paletas como ARGB
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFFFEEDC;
    private static final int THROAT = 0xFFE8452A;
    private static final int EMBER  = 0xFFFFA24A;
    private static final int TORN   = 0xFF4E4034;
    private static final int TORN_DARK = 0xFF251E17;

    // compasso nominal em ticks; os marcos reais escalam com a duracao
    private static final int NOMINAL   = 46;
    private static final int FILL_N    = 12;   // fim do enchimento
    private static final int HIT_N     = 26;   // impacto no alvo
    private static final int DRIVE_N   = 36;   // fim do empurrao
    private static final int END_N     = 46;   // fim do efeito

    private static final int PLANES=7, STRIPS=6;
    private static final int INTAKE_STRANDS=7, INTAKE_POINTS=6, FURROW_STEPS=6;
    private static final float HALF_PI=(float)(Math.PI/2);
    private static final double LIFT=0.05;

    // marcos em ticks proporcionais a duracao
    private final int fillEnd, hitAt, driveEnd, endAt;

    private Vec3 axis = new Vec3(1,0,0);
    private Vec3 side = new Vec3(0,0,1);
    private Vec3 lip;                 // posicao da boca
    private double floorY;            // nivel do chao sob o alvo (o mais baixo ja visto)
    private double standY;            // nivel do chao sob o usuario
    private double run;
    private double userHeight;        // altura da boca acima dos pes

    private float  fill;              // progresso do enchimento [0,1]
    private float  throat;            // abertura da boca
    private float  press;             // compressao do impacto nos pes do alvo
    private double driven;            // distancia que o alvo ja foi empurrado
    private boolean released;
    private boolean landed;

    RoarFx(Vec3 source, Entity target, Vec3 targetFallback, float baseScale, int baseTicks) {
        super(source, target, targetFallback, baseScale, baseTicks);
        // Milestones keep at least 6 ticks between fill end, impact and drive end, and at least 4
        // before the end, so a short duration never collapses phases or divides by zero in
        // frontDist and planeGap. For example, with duration 23, beat gives 6, 13, 18, 23, and the
        // floors make them 6, 13, 19, 23.
        fillEnd = beat(FILL_N); hitAt = Math.max(fillEnd + 6, beat(HIT_N));
        driveEnd = Math.max(hitAt + 6, beat(DRIVE_N));
        endAt = Math.max(driveEnd + 4, beat(END_N));
        floorY = targetBox.minY;
        aimRank();
    }

    /**
     * Scales a nominal tick mark to the actual duration and rounds it, never below 1. With
     * duration 92, beat(12) is 24, and with duration 46 every mark is unchanged.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }

    // recalcula boca, chao e eixo a partir das posicoes atuais de usuario e alvo
    private void aimRank() {
        // The floor level only ever goes down, so a target that jumps or is lifted during the
        // effect does not raise the furrows and the impact wave off the ground.
        floorY = Math.min(floorY, targetBox.minY);
        lip = source;
        double lip_r = Math.max(1.0, bodyWidth() * 1.2);
        // The user's ground sits between one mouth radius below the source and the target's feet,
        // but never higher than 0.4 below the mouth. With source.y 65, target minY 64 and width 1,
        // this gives max(63.8, min(64, 64.6)), which is 64.
        standY = Math.max(source.y - lip_r, Math.min(targetBox.minY, source.y - 0.4));
        // The mouth height is clamped to [1.2, 6.0], so the plane and throat sizes derived from it
        // stay bounded even when source and target are far apart vertically.
        userHeight = Math.min(6.0, Math.max(1.2, source.y - standY + 0.4));
        // eixo horizontal do usuario ao alvo
        Vec3 d = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // If user and target are almost on the same vertical line, the axis falls back to +X so
        // that normalize never divides by zero.
        axis = d.lengthSqr() < 1.0e-6 ? new Vec3(1,0,0) : d.normalize();
        side = new Vec3(-axis.z, 0, axis.x);
        // The run has a minimum of 4 blocks, so at very close range the planes still have a
        // visible approach.
        run = Math.max(4.0, d.length());
    }

    @Override protected void onMissed() {
        // After the release the axis and the mouth stay frozen; re-aiming them then would shift
        // the planes and the furrows already drawn.
        if (!released) aimRank();
    }

    /** Largura do alvo, medida pela AABB. */
    private double bodyWidth() { return Math.max(0.8, targetBox.getSize()); }

    /** Pe de referencia: ao nivel do chao, sob o centro do alvo. */
    private Vec3 footAt() { return new Vec3(targetCenter.x, floorY + LIFT, targetCenter.z); }

    /** Medidas dos planos, derivadas do tamanho do alvo e do usuario. */
    private double planeHalfWidth() { return Math.max(1.8, bodyWidth() * 2.3); }
    private double planeHeight()    { return Math.max(2.4, userHeight * 2.1); }

    // distancia da frente dos planos a partir da boca, em funcao do tempo
    private double frontDist(float t) {
        if (t <= fillEnd)  return 0;
        // The front travels linearly from the mouth to the target between fill end and impact.
        // With run 10, fillEnd 12 and hitAt 26, at tick 19 it is at 5.
        if (t <= hitAt)    return run * (t - fillEnd) / (hitAt - fillEnd);
        // While pushing, the front advances only 0.10 per tick, together with the target that is
        // being dragged.
        if (t <= driveEnd) return run + (t - hitAt) * 0.10;
        // After the push, the front speeds up to 10% of the run per tick. This stays continuous
        // with the previous phase at driveEnd.
        return run + (driveEnd - hitAt) * 0.10 + (t - driveEnd) * (run * 0.10);
    }

    // espaco entre os planos: encolhe durante o empurrao e volta a abrir depois
    private double planeGap(float t) {
        double nominal = Math.max(0.45, run * 0.055);
        if (t <= hitAt) return nominal;
        if (t <= driveEnd)
            return nominal * (1.0 - 0.50 * Math.min(1.0f, (t - hitAt) / (float)(driveEnd - hitAt)));
        // After the push, the gap reopens from 0.5 to 1.4 times the nominal value. Math.max(1,
        // ...) guards the division even though endAt already exceeds driveEnd by at least 4.
        return nominal * (0.50 + 0.90 * Math.min(1.0f, (t - driveEnd) / Math.max(1, endAt - driveEnd)));
    }

    /** Centro do plano i: plano 0 e o da frente, os seguintes vem atras. */
    private Vec3 planeCentre(int i, float t) {
        // The plane distance can be negative before it leaves the mouth, and drawRank skips those
        // planes.
        double d = frontDist(t) - i * planeGap(t);
        return lipFoot().add(axis.scale(d));
    }
    /** Boca projetada no chao - ponto de partida dos planos. */
    private Vec3 lipFoot() { return new Vec3(lip.x, standY + LIFT, lip.z); }

    // - sistema --------------------------------------------------------------

    @Override protected void onTick() {
        // The impact pressure decays 12% per tick on every phase. After about 27 ticks it falls
        // below the 0.03 drawing threshold.
        press *= 0.88f;

        // 1. ENCHIMENTO
        if (age <= fillEnd) {
            aimRank();   // segue o alvo durante o enchimento
            // Ticks start at 1 on this path (see the check for age == 1), so fill reaches exactly
            // 1 at fillEnd.
            fill = (float) age / fillEnd;  throat = fill;
            gatherSelf(0.45f + fill * 0.55f);
            if (age == 1) {
                sound(source, SoundEvents.BREEZE_INHALE, 0.55f, 0.8f);
                sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.45f, 0.7f);
            }
            if (age % 3 == 0)
                sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.28f, 0.55f + fill * 0.5f);
            // faiscas puxadas para a boca
            for (int i = 0; i < 2; i++) {
                double u = 0.30 + rnd.nextDouble() * 0.7;
                Vec3 p = lip.add(axis.scale(run * 0.35 * u))
                        .add(side.scale((rnd.nextDouble() - 0.5) * run * 0.22))
                        .add(0, (rnd.nextDouble() - 0.4) * userHeight * 0.4, 0);
                // If the spark is born on top of the mouth, the direction falls back to -axis to
                // avoid normalizing a zero vector.
                Vec3 in = lip.subtract(p);
                in = in.lengthSqr() < 1.0e-6 ? axis.scale(-1) : in.normalize();
                mote(p, in.scale(0.14 + rnd.nextDouble() * 0.10 + fill * 0.10), 11, 0.045f, PALE, EMBER, -0.001f, 0.97f);
            }
            return;
        }

        // 2. DISPARO
        if (!released) {
            // This runs only on the first tick after the fill. Every later tick skips this block
            // because released is already set.
            released = true;  throat = 1.0f;
            thrustSelf(0f);
            sound(lip, SoundEvents.RAVAGER_ROAR, 0.7f, 0.75f);
            sound(lip, SoundEvents.ENDER_DRAGON_FLAP, 0.45f, 0.6f);
            sound(lip, SoundEvents.WIND_CHARGE_BURST.value(), 0.6f, 0.6f);
            traumaNear(0.10f, 30);
            // nuvem de faiscas empurrada a frente
            for (int i = 0; i < 18; i++) {
                Vec3 p = lipFoot()
                        .add(axis.scale(0.4 + rnd.nextDouble() * 1.2))
                        .add(side.scale((rnd.nextDouble() - 0.5) * planeHalfWidth() * 1.6))
                        .add(0, 0.15 + rnd.nextDouble() * planeHeight() * 0.7, 0);
                mote(p, axis.scale(0.30 + rnd.nextDouble() * 0.25), 14 + rnd.nextInt(8), 0.060f, WHITE, PALE, 0.004f, 0.96f);
            }
            for (int i = 0; i < 6; i++)   // poeira levantada na partida
                puff(lipFoot().add(axis.scale(0.6 + rnd.nextDouble() * 1.6))
                        .add(side.scale((rnd.nextDouble() - 0.5) * planeHalfWidth())),
                    axis.scale(0.16).add(0,0.03,0), 22 + rnd.nextInt(10), 0.34f, 0.05f, TORN, 0.24f);
            return;
        }
        // The throat closes 14% per tick after the release, and drawThroat stops drawing it below
        // 0.03.
        throat *= 0.86f;

        // 3. PLANOS A CAMINHO DO ALVO
        if (age < hitAt) {
            if (age % 3 == 0)
                sound(planeCentre(0, age).add(0, planeHeight() * 0.4, 0), SoundEvents.WIND_CHARGE_THROW, 0.30f, 0.55f + rnd.nextFloat() * 0.2f);
            // poeira sob o plano da frente
            Vec3 c = planeCentre(0, age);
            puff(c.add(side.scale((rnd.nextDouble() - 0.5) * planeHalfWidth() * 1.4)).add(0, 0.12, 0),
                 axis.scale(0.18).add(0, 0.04, 0), 20 + rnd.nextInt(10), 0.32f, 0.05f, TORN, 0.22f);
            return;
        }

        // The impact only fires on the exact hitAt tick, and landed keeps it from repeating.
        if (age == hitAt && !landed) {
            landed = true;  press = 1f;
            // o impacto
            strikeTarget(0.5f, React.RATTLE);
            sound(targetCenter, SoundEvents.MACE_SMASH_GROUND, 0.55f, 0.75f);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.7f);
            sound(footAt(), SoundEvents.GRAVEL_BREAK, 0.6f, 0.7f);
            traumaNear(0.10f, 26);
        }

        // 4. EMPURRAO - o alvo e arrastado, cavando os sulcos
        if (age <= driveEnd) {
            pressTarget(0.7f);
            // The push distance grows by 11% of the target width per tick, with a minimum of 0.1.
            // A width of 1 over 10 push ticks drags the target 1.1.
            driven += Math.max(0.1, bodyWidth() * 0.11);
            if (age % 2 == 0)
                sound(footAt(), rnd.nextBoolean() ? SoundEvents.GRAVEL_BREAK : SoundEvents.STONE_BREAK,
                      0.30f, 0.6f + rnd.nextFloat() * 0.35f);
            for (int i = 0; i < 2; i++) {     // poeira e faiscas ao longo de um dos sulcos
                // Particles are scattered uniformly along the stretch already dug, on one of the
                // two furrows at plus or minus 0.3 width.
                Vec3 s = furrowStart().add(axis.scale(driven * rnd.nextDouble()))
                        .add(side.scale((rnd.nextBoolean() ? 1 : -1) * bodyWidth() * 0.30));
                puff(s.add(0,0.10,0), axis.scale(-0.05).add(0,0.05,0).add(jitter(0.02)),
                     24 + rnd.nextInt(10), 0.30f, 0.04f, TORN, 0.30f);
                mote(s.add(0,0.15,0), axis.scale(-0.06).add(0,0.08,0), 10, 0.040f, PALE, WHITE, 0.010f, 0.95f);
            }
            if (age % 4 == 0) traumaNear(0.02f, 22);
            return;
        }

        // 5. ASSENTAMENTO - pedras caem e poeira escura sobe dos sulcos
        if (age == driveEnd + 1) {
            sound(footAt(), SoundEvents.STONE_FALL, 0.35f, 0.7f);
            sound(footAt(), SoundEvents.SAND_FALL, 0.30f, 0.8f);
        }
        if (age % 5 == 0)
            sound(footAt().add(jitter(1.5)), SoundEvents.TUFF_BREAK, 0.22f, 1.1f + rnd.nextFloat() * 0.4f);
        if (age % 2 == 0) {
            Vec3 s = furrowStart().add(axis.scale(driven * rnd.nextDouble()))
                    .add(side.scale((rnd.nextDouble() - 0.5) * bodyWidth() * 0.9));
            puff(s.add(0,0.08,0), new Vec3(0, 0.015, 0), 26 + rnd.nextInt(10), 0.26f, 0.02f, TORN_DARK, 0.18f);
        }
    }

    /** Inicio dos sulcos: onde o alvo estava antes do empurrao. */
    private Vec3 furrowStart() { return footAt().subtract(axis.scale(driven)); }

    // - desenho --------------------------------------------------------------

    @Override protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float sp) {
        // The throat and the impact wave use cut-off thresholds instead of zero, so nearly
        // invisible geometry is not emitted.
        if (throat > 0.03f) drawThroat(buf, cam, left, up, sp);

        // fitas de enchimento so antes do disparo
        if (!released) drawIntake(buf, cam, left, up, sp);

        // fileira de planos so apos o disparo
        if (released) drawRank(buf, cam, left, up, sp);

        // onda de impacto nos pes do alvo
        if (press > 0.03f) {
            Vec3 f = footAt();
            MoveFxDraw.camArc(buf,cam,left,up,f,(float)(bodyWidth()*(0.7+(1-press)*2.2)),0.16f,WHITE,0.45f*press*fade,22,0.06,Math.PI - 0.06);
            FxGeometry.ring(buf,cam,f.x,f.y+0.01,f.z,(float)(bodyWidth()*(0.9+(1-press)*2.6)),0.30f,PALE,0.30f*press*fade,28);
        }
    }

    /** Boca aberta: calota, disco e cone brilhando em magma, escalando com {@code throat}. */
    private void drawThroat(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float sp) {
        float r = (float)(userHeight * 0.17 * (0.5 + 0.7 * throat));
        Vec3 neck = lip.add(axis.scale(r * 0.8));
        FxGeometry.sphereBand(buf, cam, neck, axis, r, -0.5f, HALF_PI, 2, 12, THROAT, EMBER, 0.45f * throat * fade, 0.75f * throat * fade);
        FxGeometry.disc(buf, cam, lip.add(axis.scale(r * 0.6)), axis, r * 1.5f, 14, EMBER, THROAT, 0.55f * throat * fade, 0f);
        FxGeometry.cylinder(buf, cam, lip.subtract(axis.scale(r * 0.8)), lip.add(axis.scale(r * 1.4)),
                           r * 0.55f, r * 1.1f, 9, THROAT, EMBER, 0.50f * throat * fade, 0.20f * throat * fade);
    }

    /** Enchimento: fitas em leque convergindo para a boca, um cone de ar e um arco no chao. */
    private void drawIntake(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float sp) {
        if (fill <= 0.02f) return;
        // The intake reach shrinks to 45% of its initial value as fill goes from 0 to 1.
        double back = run * 0.38 * (1.0 - 0.55 * fill);   // alcance encolhe conforme enche
        double hw = planeHalfWidth() * 0.8;
        Vec3[] trail = new Vec3[INTAKE_POINTS];
        for (int s = 0; s < INTAKE_STRANDS; s++) {
            // Spreads the strands over u in [-1,1] evenly. It requires INTAKE_STRANDS > 1.
            double u = -1 + 2.0 * s / (INTAKE_STRANDS-1);
            Vec3 far = lip.add(axis.scale(back))
                    .add(side.scale(u * hw))
                    .add(0, u * u * userHeight * 0.18, 0);   // pontas abertas em leque
            for (int k = 0; k < INTAKE_POINTS; k++) {
                // Requires INTAKE_POINTS > 1; the last point is exactly the mouth.
                double kk = k / (double)(INTAKE_POINTS-1);
                trail[k] = far.lerp(lip, kk);          // termina na boca
            }
            FxGeometry.ribbon(buf, cam, left, up, trail, (float)(bodyWidth()*0.10),
                (float)(bodyWidth()*0.30), PALE, WHITE, 0.18f * fill * fade, 0.55f * fill * fade);
        }
        FxGeometry.cylinder(buf, cam, lip.add(axis.scale(back)), lip, (float)(planeHalfWidth()*0.9), (float)(userHeight*0.22),
            14, PALE, WHITE, 0.10f * fill * fade, 0.45f * fill * fade);
        // arco de anel no chao
        double aim = Math.atan2(axis.z, axis.x);
        Vec3 f = lipFoot();
        FxGeometry.ringArc(buf, cam, f.x, f.y, f.z, (float) back, (float)(bodyWidth() * 0.18),
                           aim - 0.6, aim + 0.6, PALE, 0.30f * fill * fade, 12);
    }

    /** Fileira de planos verticais avancando pelo eixo; cada um esmaece conforme passa do alvo. */
    private void drawRank(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float sp) {
        double hw = planeHalfWidth(), h = planeHeight();
        // sp is the interpolated tick used for drawing, so the planes move smoothly between ticks.
        double front = frontDist(sp);
        for (int i = 0; i < PLANES; i++) {
            Vec3 c = planeCentre(i, sp);
            double d = front - i * planeGap(sp);
            if (d < 0.05) continue;   // plano ainda nao saiu da boca

            // The plane only starts to fade after passing the target's distance (run), and
            // disappears 1.6 runs beyond it.
            float spent = (float) Math.max(0, (d - run) / (run * 1.6));
            // Later planes are dimmer: the last one reaches 1 - 6/7·0.7, which is 0.4.
            float lead = 1f - i / (float)PLANES * 0.7f;
            float A = 0.70f * lead * Math.max(0f, 1f - spent) * fade;
            if (A <= 0.02f) continue;
            double wd = hw * (1.0 + spent * 0.8);   // alarga ao se dissipar
            double hd = h * (1.0 - spent * 0.25);   // baixa ao se dissipar
            // tiras com alfa em seno: mais forte no centro, some nas bordas
            for (int k = 0; k < STRIPS; k++) {
                // Splits the width into STRIPS equal bands. The sine is zero at the edges and 1 at
                // the centre, so the alpha fades out laterally.
                double u0 = -1 + 2.0 * k / STRIPS, u1 = -1 + 2.0 * (k + 1) / STRIPS;
                float e0 = (float) Math.sin((u0 * 0.5 + 0.5) * Math.PI);
                float e1 = (float) Math.sin((u1 * 0.5 + 0.5) * Math.PI);
                Vec3 b0 = c.add(side.scale(u0 * wd));
                Vec3 b1 = c.add(side.scale(u1 * wd));
                FxGeometry.quadShaded(buf, cam,
                    b0.x, b0.y, b0.z, WHITE, A * e0,
                    b0.x, b0.y + hd, b0.z, PALE, 0f,
                    b1.x, b1.y + hd, b1.z, PALE, 0f,
                    b1.x, b1.y, b1.z, WHITE, A * e1);
            }
            // linha clara na base do plano
            FxGeometry.segment(buf, cam, left, up, c.subtract(side.scale(wd)), c.add(side.scale(wd)), (float)(0.10 + 0.05 * lead), WHITE, 0.85f * A);
            if (i == 0)   // so o plano da frente ganha linha no topo
                FxGeometry.segment(buf, cam, left, up, c.subtract(side.scale(wd)).add(0, hd, 0), c.add(side.scale(wd)).add(0, hd, 0), 0.07f, PALE, 0.35f * A);
        }
    }

    /** Dois sulcos escuros no chao, com um torrao de terra na ponta de cada um. */
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float sp) {
        // Until the target has been dragged at least 0.05, there are no furrows to draw.
        if (driven <= 0.05) return;
        float a = 0.80f * fade;
        double hw = bodyWidth() * 0.11;
        Vec3 start = furrowStart();

        // s takes only -1 and +1, producing the two furrows, one on each side of the center line.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 line = side.scale(s * bodyWidth() * 0.3);

            for (int i = 0; i < FURROW_STEPS; i++) {
                double d0 = driven * i / (double)FURROW_STEPS;
                double d1 = driven * (i + 1) / (double)FURROW_STEPS;
                Vec3 p0 = start.add(axis.scale(d0)).add(line);
                Vec3 p1 = start.add(axis.scale(d1)).add(line);

                // The depth goes from 0.45 near the start up to 1 - 0.55/6 on the last segment,
                // which is darker closer to the target.
                float depth = 0.45f + 0.55f * (i / (float)FURROW_STEPS); // mais escuro perto do alvo

                Vec3 c0 = p0.add(side.scale(hw)), c1 = p0.subtract(side.scale(hw));
                Vec3 c2 = p1.subtract(side.scale(hw)), c3 = p1.add(side.scale(hw));

                FxGeometry.quadFace(fog, cam,
                    c0.x, c0.y, c0.z, c1.x, c1.y, c1.z,
                    c2.x, c2.y, c2.z, c3.x, c3.y, c3.z,
                    TORN_DARK, a * depth);
            }

            Vec3 head = start.add(axis.scale(driven)).add(line);
            // The seed is fixed per side (976 or 978), so each clod keeps the same shape from
            // frame to frame.
            FxGeometry.boulder(fog, cam, head.add(0, hw * 0.8, 0), (float)(hw * 1.5), (float)(hw * 1.1), (float)(hw * 1.5),
                               0.4f, 977L + s, Math.atan2(axis.z, axis.x), TORN, TORN_DARK, a);
        }
    }
}
