/*
 * Defines six boss forms as nested SovereignForm subclasses, each with a part tree and its own
 * per-frame animation. For each form, build declares named boxes and empty pivots under the root
 * definition. wire then looks the baked parts up again by those same names under the same parents,
 * keeps them in fields and sorts them into the inherited body, armor and relic lists. animate
 * first writes an idle pose from age, limb swing, head angles and attack, then switches on
 * pose.move() to add to or override that pose, scaled by pose.cast(). wire must have run before
 * animate, since animate dereferences the fields it fills.
 */
package com.telvivel.mod.combat.boss;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** The wildlands forms. */
final class SovereignFormsWilds {

    /**
     * Holder for the nested forms; the private constructor keeps the holder itself from being
     * instantiated.
     */
    private SovereignFormsWilds() {
    }

    /** The Drowned Monarch: a sea serpent whose body is a chain of swimming coils. */
    static final class DrownedMonarch extends SovereignForm {
        /**
         * Handles to baked parts, null until wire fills them; animate writes to them every frame.
         */
        private ModelPart head, jaw, eyes, crest, finL, finR;
        /**
         * One slot per coil; build, wire and animate each loop over exactly 6, so the array length
         * and those loop bounds must change together.
         */
        private final ModelPart[] coil = new ModelPart[6];
        private ModelPart tailFin;

        /**
         * Head, coils and tail fin each hang directly off the root rather than off one another, so
         * each coil's sway is set on its own instead of inheriting the previous coil's rotation.
         */
        @Override
        protected void build(PartDefinition all) {
            PartDefinition head = cube(all, "head", 0, 0, -5, -5, -9, 10, 9, 10, 0, 6, -18);
            cube(head, "jaw", 0, 20, -4, 2, -8.5f, 8, 2, 9, 0, 0, 0);
            cube(head, "eyes", 40, 0, -4.4f, -3, -6, 9, 2, 1, 0, 0, -1.5f);
            // An empty pivot holding the three prongs, so a single rotation on crest (move 2)
            // tilts all of them together.
            PartDefinition crest = pivot(head, "crest", 0, -5, -3);
            cube(crest, "prong1", 40, 4, -0.5f, -7, -0.5f, 1, 7, 1, 0, 0, 0);
            rot(crest, "prong2", 40, 4, -0.5f, -5, -0.5f, 1, 5, 1, 2.5f, 0, 0, 0, 0, -0.2f);
            rot(crest, "prong3", 40, 4, -0.5f, -5, -0.5f, 1, 5, 1, -2.5f, 0, 0, 0, 0, 0.2f);
            rot(head, "finL", 46, 0, 0.0f, -1, 0.0f, 1, 6, 8, 5, -1, -4, 0.3f, 0.5f, 0.6f);
            rot(head, "finR", 46, 0, -1.0f, -1, 0.0f, 1, 6, 8, -5, -1, -4, 0.3f, -0.5f, -0.6f);
            // Width and height per coil, tapering from 9x8 at the front to 5x4 at the end.
            int[][] dim = {{9, 8}, {9, 8}, {8, 7}, {7, 6}, {6, 5}, {5, 4}};
            // zz steps 7.5 per coil: coil0 gets -12 and coil5 gets 25.5. After the loop it is 33,
            // so the tail fin below receives 37.
            float zz = -12;
            for (int i = 0; i < 6; i++) {
                int w = dim[i][0], h = dim[i][1];
                // Dividing by 2.0f keeps the half unit: w of 9 gives -4.5, where integer division
                // would give -4.
                cube(all, "coil" + i, 0, 34 + i * 2, -w / 2.0f, -h / 2.0f, 0, w, h, 8, 0, 7, zz);
                zz += 7.5f;
            }
            rot(all, "tailFin", 60, 30, -0.5f, -6, 0, 1, 12, 10, 0, 7, zz + 4, 0, 0, 0);
        }

        /**
         * Every name passed to getChild must match one declared in build under the same parent:
         * jaw, eyes, crest and fins under head, and the coils and tail fin under the root.
         */
        @Override
        protected void wire(ModelPart all) {
            head = all.getChild("head");
            jaw = head.getChild("jaw");
            eyes = head.getChild("eyes");
            crest = head.getChild("crest");
            finL = head.getChild("finL");
            finR = head.getChild("finR");
            for (int i = 0; i < 6; i++) coil[i] = all.getChild("coil" + i);
            tailFin = all.getChild("tailFin");
            // Each stored part goes into one of the three inherited lists; the prongs reach them
            // only through crest, their parent.
            body.addAll(List.of(head, jaw, coil[0], coil[1], coil[2], coil[3], coil[4], coil[5]));
            armor.addAll(List.of(finL, finR, tailFin));
            relic.addAll(List.of(eyes, crest));
        }

        /**
         * Every value is recomputed from the pose on each call, so the only state carried between
         * frames is what the parts themselves keep.
         */
        @Override
        public void animate(Pose pose) {
            // Root bobs between -8.5 and -5.5 around -7, one cycle every 26π age units.
            all.y = -7.0f + Mth.sin(pose.age() / 13f) * 1.5f;
            // Wave speed rises with movement: 0.16 at rest, 0.26 at limbAmount 1.
            float slither = 0.16f + pose.limbAmount() * 0.1f;
            for (int i = 0; i < 6; i++) {
                // Each coil lags the previous one by 0.75 radians, so the wave travels from head
                // to tail. The sway amplitude also grows down the chain, from 2.0 on coil0 to 6.5
                // on coil5.
                float phase = pose.age() * slither - i * 0.75f;
                coil[i].x = Mth.sin(phase) * (2.0f + i * 0.9f);
                // Using phase * 0.7 makes the vertical bob run slower than the sideways sway.
                coil[i].y = 7.0f + Mth.cos(phase * 0.7f) * (0.5f + i * 0.3f);
                coil[i].yRot = Mth.cos(phase) * 0.22f;
            }
            // A lag of 4.8 places the fin behind coil5 (lag 3.75) in the wave, and its sway of 8
            // is wider than any coil's.
            tailFin.x = Mth.sin(pose.age() * slither - 4.8f) * 8;
            tailFin.yRot = Mth.cos(pose.age() * slither - 4.8f) * 0.5f;
            // The head leads coil0 by 0.75, so it sits at the front of the same wave.
            head.x = Mth.sin(pose.age() * slither + 0.75f) * 1.6f;
            // Half the look yaw in radians plus a small sway; a headYaw of 40 degrees gives about
            // 0.17 before the sway is added.
            head.yRot = pose.headYaw() * Mth.DEG_TO_RAD * 0.5f + Mth.cos(pose.age() * slither) * 0.12f;
            head.xRot = pose.headPitch() * Mth.DEG_TO_RAD * 0.4f;
            // At attack 0 or 1 the jaw is shut; at attack 0.5 it opens fully to 0.6.
            jaw.xRot = Mth.sin(pose.attack() * Mth.PI) * 0.6f;
            finL.zRot = 0.6f + Mth.sin(pose.age() / 8f) * 0.2f;
            finR.zRot = -0.6f - Mth.sin(pose.age() / 8f) * 0.2f;

            float cast = pose.cast();
            // f is about 0 when cast is 1 or 0 and peaks at 1 when cast is 0.5. Cast outside 0..1
            // is clamped, giving f of 0 above 1 and roughly 0 below 0. A term like -a*cast + f*b
            // is therefore -a at cast 1, -a/2 + b at cast 0.5 and 0 at cast 0.
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);
            // Cases using += build on the idle pose above; cases that assign replace it. Any move
            // other than 1, 2, 3, 4, 6 or 7, for example 0 or 5, takes the default branch.
            switch (pose.move()) {
                case 1 -> { // gulp and back off
                    // Cast 1 lowers the root by 3.5. Cast 0.5 gives -1.75 + 4.5 = 2.75, raising
                    // it. Cast 0 leaves the idle height.
                    all.y += -3.5f * cast + f * 4.5f;
                    head.xRot += -cast * 0.8f + f * 1.3f;
                    jaw.xRot += f * 0.7f;
                }
                case 2 -> { // jaws open wide, crest lowered
                    head.xRot -= cast * 0.6f;
                    jaw.xRot += cast * 0.9f;
                    crest.xRot = -cast * 0.4f;
                }
                case 3 -> { // head and coils whip round to the side
                    head.yRot += -0.8f * cast + f * 1.6f;
                    for (int i = 0; i < 6; i++) {
                        // The swing tapers down the chain, with factor 1.0 on coil0 and 0.4 on
                        // coil5.
                        coil[i].yRot += (-0.4f * cast + f * 0.8f) * (1.0f - i * 0.12f);
                    }
                }
                case 6 -> { // the whole body corkscrews on itself
                    for (int i = 0; i < 6; i++) {
                        // At cast 1 the sideways offset is halved and the yaw alternates by
                        // parity: even coils add +0.35 and odd coils add -0.35.
                        coil[i].x *= (1.0f - cast * 0.5f);
                        coil[i].yRot += cast * 0.35f * (i % 2 == 0 ? 1 : -1);
                    }
                    head.xRot += cast * 0.4f;
                    jaw.xRot += cast * 0.5f;
                }
                case 7 -> { // coils drawn straight, fins spread
                    // At cast 1 each coil keeps 40% of its idle sway.
                    for (int i = 0; i < 6; i++) coil[i].x *= (1.0f - cast * 0.6f);
                    finL.zRot = 0.6f + cast * 0.8f;
                    finR.zRot = -0.6f - cast * 0.8f;
                    head.xRot += cast * 0.25f;
                }
                case 4 -> { // rams forward, jaws clamping
                    head.xRot += cast * 0.3f;
                    // Fins blend linearly from 0.2 at cast 0 to 1.3 at cast 1, replacing the idle
                    // flutter.
                    finL.zRot = 0.2f * (1 - cast) + 1.3f * cast;
                    finR.zRot = -0.2f * (1 - cast) - 1.3f * cast;
                    jaw.xRot += cast * 0.6f;
                }
                default -> {
                    head.xRot -= cast * 0.7f;
                    jaw.xRot += cast * 0.5f;
                }
            }
        }

        /**
         * Each form in this file returns HIDE.
         */
        @Override
        public Material material() {
            return Material.HIDE;
        }
    }

    /** The Briar Colossus: a walking tree with a club arm and a branch arm. */
    static final class BriarColossus extends SovereignForm {
        /**
         * Handles to baked parts, null until wire runs; caLimb and baLimb get no field and are
         * moved only through their arm pivots.
         */
        private ModelPart trunk, canopy1, canopy2, heartwood, face, clubArm, club, branchArm,
                legL, legR, vineL, vineR;

        /**
         * Arms, canopies, vines, face and heartwood are children of the trunk, so trunk sway and
         * lean carry them. The legs hang off the root, so trunk rotation never tilts them.
         */
        @Override
        protected void build(PartDefinition all) {
            PartDefinition trunk = cube(all, "trunk", 0, 0, -7, -18, -6, 14, 18, 12, 0, 12, 0);
            cube(trunk, "heartwood", 56, 0, -2.5f, -13, -6.6f, 5, 8, 1, 0, 0, 0);
            cube(trunk, "face", 56, 9, -3, -17, -6.5f, 6, 3, 1, 0, 0, 0);
            rot(trunk, "canopy1", 0, 42, -11, -4, -9, 22, 4, 18, 0, -18, 0, 0, 0.15f, 0);
            rot(trunk, "canopy2", 0, 64, -8, -3.5f, -6.5f, 16, 4, 13, 0, -21.5f, 0, 0, -0.2f, 0);
            // Each arm is an empty pivot holding its limb and end piece, so one rotation on
            // clubArm or branchArm moves the whole arm.
            PartDefinition clubArm = pivot(trunk, "clubArm", 9, -15, 0);
            cube(clubArm, "caLimb", 64, 30, -2.5f, -1, -2.5f, 5, 12, 5, 0, 0, 0);
            cube(clubArm, "club", 64, 47, -4, 10, -4, 8, 10, 8, 0, 0, 0); // a gnarled branch club
            PartDefinition branchArm = pivot(trunk, "branchArm", -9, -15, 0);
            rot(branchArm, "baLimb", 88, 30, -1.5f, -1, -1.5f, 3, 13, 3, 0, 0, 0, 0, 0, 0.3f);
            cube(branchArm, "leaves", 88, 46, -4.5f, 11, -4.5f, 9, 4, 9, -2, 0, 0);
            cube(all, "legL", 100, 0, -3, 0, -3, 6, 12, 6, 4, 12, 0);
            cube(all, "legR", 100, 0, -3, 0, -3, 6, 12, 6, -4, 12, 0);
            rot(trunk, "vineL", 120, 0, -0.5f, 0, -0.5f, 1, 10, 1, 6, -3, -5, 0.1f, 0, 0.1f);
            rot(trunk, "vineR", 120, 0, -0.5f, 0, -0.5f, 1, 8, 1, -6, -5, 5, -0.1f, 0, -0.1f);
        }

        /**
         * The leaves are fetched straight into armor without a field. The limbs reach the lists
         * only through their arm pivots, which are in body.
         */
        @Override
        protected void wire(ModelPart all) {
            trunk = all.getChild("trunk");
            heartwood = trunk.getChild("heartwood");
            face = trunk.getChild("face");
            canopy1 = trunk.getChild("canopy1");
            canopy2 = trunk.getChild("canopy2");
            clubArm = trunk.getChild("clubArm");
            club = clubArm.getChild("club");
            branchArm = trunk.getChild("branchArm");
            legL = all.getChild("legL");
            legR = all.getChild("legR");
            vineL = trunk.getChild("vineL");
            vineR = trunk.getChild("vineR");
            body.addAll(List.of(trunk, clubArm, branchArm, legL, legR, vineL, vineR));
            armor.addAll(List.of(canopy1, canopy2, club, branchArm.getChild("leaves")));
            relic.addAll(List.of(heartwood, face));
        }

        @Override
        public void animate(Pose pose) {
            // Leg swing is zero when standing and reaches amplitude 0.5 at limbAmount 1. The legs
            // take opposite signs so they alternate, and the arms and vines reuse g at smaller
            // scale.
            float g = Mth.cos(pose.limbSwing() * 0.35f) * 0.5f * pose.limbAmount();
            legL.xRot = g;
            legR.xRot = -g;
            trunk.zRot = Mth.sin(pose.age() / 26f) * 0.035f; // lumbering weight shift
            canopy1.yRot = 0.15f + Mth.sin(pose.age() / 17f) * 0.05f;
            canopy2.yRot = -0.2f - Mth.sin(pose.age() / 21f) * 0.05f;
            // 0 at attack 0 and 1, and 1 at attack 0.5.
            float slam = Mth.sin(pose.attack() * Mth.PI);
            float cast = pose.cast();
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);

            // The club arm is lifted by up to 2.1 at the middle of an attack, on top of a small
            // walking swing.
            clubArm.xRot = -g * 0.4f - slam * 2.1f;
            // These resets run before the switch because moves 1, 3, 4, 6 and 7 assign
            // clubArm.yRot, trunk.xRot or trunk.yRot outright. Without them, a value from an
            // earlier move would remain on the parts.
            clubArm.yRot = 0;
            branchArm.xRot = g * 0.4f;
            trunk.xRot = 0;
            trunk.yRot = 0;
            vineL.xRot = 0.1f + Mth.sin(pose.age() / 11f) * 0.15f + g * 0.3f;
            vineR.xRot = -0.1f + Mth.sin(pose.age() / 13f + 1) * 0.15f - g * 0.3f;
            switch (pose.move()) {
                case 1 -> { // the haymaker - winds up, then crashes down
                    // wind is 0 at cast 1 and reaches 1 once cast falls to 0.65. Cast 1 gives
                    // -2.6. Cast 0.65 gives about 0.89 * 3.1 = 2.76. Cast 0.5 gives 3.1, and cast
                    // 0 gives 0.
                    float wind = Mth.clamp((1 - cast) / 0.35f, 0, 1);
                    clubArm.xRot = -2.6f * (1 - wind) + f * 3.1f;
                    trunk.xRot = f * 0.35f;
                }
                case 2 -> { // vines whipped toward the target, body braced to haul
                    // Replaces the walking swing: -2.7 at cast 1, and -1.35 + 1.2 = -0.15 at cast
                    // 0.5.
                    branchArm.xRot = -2.7f * cast + f * 1.2f;
                    // Added to the idle weight shift rather than replacing it.
                    trunk.zRot += -cast * 0.1f;
                    vineL.xRot += cast * 0.5f;
                    vineR.xRot += cast * 0.5f;
                }
                case 3 -> { // a sideways swing of the club
                    trunk.yRot = -0.4f * cast + f * 0.9f;
                    clubArm.xRot = -1.3f * cast;
                    clubArm.yRot = -0.7f * cast + f * 1.5f;
                }
                case 4 -> { // planted hard, both arms hauling in turn
                    trunk.xRot = cast * 0.2f;
                    // The oscillation is added to one arm and subtracted from the other, so they
                    // pump in opposite phase. At cast 0 both arms sit at 0.
                    float stomp = Mth.sin(pose.age() * 1.2f) * 0.5f * cast;
                    clubArm.xRot = -1.2f * cast + stomp;
                    branchArm.xRot = -1.2f * cast - stomp;
                }
                case 6 -> { // arms raised to the canopy, leaves shaking
                    clubArm.xRot = -1.4f * cast;
                    branchArm.xRot = -1.4f * cast;
                    // The shake is added to each canopy's idle turn, with slightly different
                    // speeds so the two layers drift apart.
                    canopy1.yRot += Mth.sin(pose.age() * 0.5f) * 0.12f * cast;
                    canopy2.yRot -= Mth.sin(pose.age() * 0.6f) * 0.12f * cast;
                    trunk.xRot = -cast * 0.12f;
                }
                case 7 -> { // leaning in, arms held forward
                    trunk.xRot = cast * 0.3f;
                    clubArm.xRot = -1.1f * cast;
                    branchArm.xRot = -1.1f * cast;
                    clubArm.yRot = 0.5f * cast;
                }
                default -> { // both arms raised
                    // Subtracts from the walking and attack swing computed above rather than
                    // replacing it.
                    clubArm.xRot -= cast * 1.9f;
                    branchArm.xRot -= cast * 2.2f;
                }
            }
        }

        @Override
        public Material material() {
            return Material.HIDE;
        }
    }

    /** The Gale Tyrant: a great bird with two-joint wings and a fanned tail. */
    static final class GaleTyrant extends SovereignForm {
        /**
         * Handles to baked parts, null until wire runs.
         */
        private ModelPart torso, head, beak, eyes, crest, wingLIn, wingLOut, wingRIn, wingROut,
                tail1, tail2, tail3, talonL, talonR;

        /**
         * Head, wings, tail feathers and talons are all children of the torso, so torso pitch and
         * the move 3 turn carry everything. An outer wing's rotation adds to its inner wing's.
         */
        @Override
        protected void build(PartDefinition all) {
            PartDefinition torso = cube(all, "torso", 0, 0, -5, -6, -8, 10, 10, 16, 0, 8, 0);
            PartDefinition head = cube(torso, "head", 0, 26, -3.5f, -5, -6, 7, 6, 7, 0, -5, -7);
            cube(head, "beak", 28, 26, -1.5f, -3, -10, 3, 2, 5, 0, 0, 0);
            cube(head, "eyes", 28, 33, -3.9f, -4, -4, 8, 1, 1, 0, 0, 0);
            rot(head, "crest", 28, 35, -0.5f, -8, -2, 1, 4, 6, 0, 0, 0, -0.3f, 0, 0);
            // two-joint wings: the outer part hangs off the end of the inner one
            PartDefinition wingLIn = pivot(torso, "wingLIn", 5, -4, -3);
            cube(wingLIn, "wLIplume", 0, 42, 0.0f, -1, -3, 14, 2, 12, 0, 0, 0);
            PartDefinition wingLOut = pivot(wingLIn, "wingLOut", 13.5f, 0, 0);
            cube(wingLOut, "wLOplume", 0, 56, 0.0f, -0.5f, -2.5f, 15, 1, 10, 0, 0, 0);
            PartDefinition wingRIn = pivot(torso, "wingRIn", -5, -4, -3);
            cube(wingRIn, "wRIplume", 0, 42, -14, -1, -3, 14, 2, 12, 0, 0, 0);
            PartDefinition wingROut = pivot(wingRIn, "wingROut", -13.5f, 0, 0);
            cube(wingROut, "wROplume", 0, 56, -15, -0.5f, -2.5f, 15, 1, 10, 0, 0, 0);
            rot(torso, "tail1", 52, 26, -1.0f, -1, 0.0f, 2, 2, 11, 0, 0, 8, -0.1f, 0, 0);
            rot(torso, "tail2", 52, 26, -1.0f, -1, 0.0f, 2, 2, 10, 2, 0, 8, -0.1f, 0.25f, 0);
            rot(torso, "tail3", 52, 26, -1.0f, -1, 0.0f, 2, 2, 10, -2, 0, 8, -0.1f, -0.25f, 0);
            rot(torso, "talonL", 52, 40, -1.5f, 0, -1.5f, 3, 7, 3, 2.5f, 4, -2, 0.6f, 0, 0);
            rot(torso, "talonR", 52, 40, -1.5f, 0, -1.5f, 3, 7, 3, -2.5f, 4, -2, 0.6f, 0, 0);
        }

        @Override
        protected void wire(ModelPart all) {
            torso = all.getChild("torso");
            head = torso.getChild("head");
            beak = head.getChild("beak");
            eyes = head.getChild("eyes");
            crest = head.getChild("crest");
            wingLIn = torso.getChild("wingLIn");
            wingLOut = wingLIn.getChild("wingLOut");
            wingRIn = torso.getChild("wingRIn");
            wingROut = wingRIn.getChild("wingROut");
            tail1 = torso.getChild("tail1");
            tail2 = torso.getChild("tail2");
            tail3 = torso.getChild("tail3");
            talonL = torso.getChild("talonL");
            talonR = torso.getChild("talonR");
            body.addAll(List.of(torso, head, wingLIn, wingLOut, wingRIn, wingROut, tail1, tail2, tail3));
            armor.addAll(List.of(talonL, talonR, beak));
            relic.addAll(List.of(eyes, crest));
        }

        @Override
        public void animate(Pose pose) {
            // Root bobs between -11.2 and -6.8, faster than the serpent's.
            all.y = -9.0f + Mth.sin(pose.age() / 9f) * 2.2f;
            float cast = pose.cast();
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);
            // Flap amplitude is 0.45 at rest and 0.7 at limbAmount 1. The right wing uses the
            // left's values with the opposite sign.
            float beat = Mth.sin(pose.age() / 7f) * (0.45f + pose.limbAmount() * 0.25f);
            wingLIn.zRot = -0.25f - beat;
            // The outer angle stacks on the inner one: with beat 0 the left tip sits at -0.25 +
            // -0.35 = -0.6 from the torso.
            wingLOut.zRot = -0.35f - beat * 0.8f;
            wingRIn.zRot = 0.25f + beat;
            wingROut.zRot = 0.35f + beat * 0.8f;
            // The torso pitches forward by up to 0.25 extra as limb movement rises.
            torso.xRot = -0.12f + Mth.sin(pose.age() / 15f) * 0.05f + pose.limbAmount() * 0.25f;
            head.yRot = pose.headYaw() * Mth.DEG_TO_RAD * 0.7f;
            head.xRot = pose.headPitch() * Mth.DEG_TO_RAD * 0.6f;
            float gust = 0.25f + Mth.sin(pose.age() / 12f) * 0.1f; // the outer tail feathers fan in and out
            tail2.yRot = gust;
            tail3.yRot = -gust;
            float strike = Mth.sin(pose.attack() * Mth.PI);
            // Both talons swing together, reaching 1.8 at attack 0.5.
            talonL.xRot = 0.6f + strike * 1.2f;
            talonR.xRot = 0.6f + strike * 1.2f;
            switch (pose.move()) {
                case 2 -> { // a hard upstroke lifts it higher
                    // Assignments drop the beat entirely, so the wings hold one raised shape
                    // scaled by cast.
                    wingLIn.zRot = -0.25f - cast * 1.5f;
                    wingRIn.zRot = 0.25f + cast * 1.5f;
                    wingLOut.zRot = -0.35f - cast * 1.2f;
                    wingROut.zRot = 0.35f + cast * 1.2f;
                    head.xRot -= cast * 0.5f;
                    all.y -= cast * 2.0f;
                }
                case 3 -> { // a banking sweep to the side
                    // Cast 1 gives -0.5; cast 0.5 gives -0.25 + 1.1 = 0.85.
                    torso.yRot = -0.5f * cast + f * 1.1f;
                    // Only the left wing's angles change in this move; the right wing keeps its
                    // idle beat.
                    wingLIn.zRot = -0.25f - cast * 0.9f + f * 0.6f;
                    wingLOut.zRot = -0.35f - cast * 1.1f;
                    tail2.yRot += cast * 0.4f;
                }
                case 4 -> { // wings folded, talons thrown forward for a low pass
                    torso.xRot += cast * 0.8f;
                    // Signs run opposite to move 2: at cast 1 the left inner wing reaches -0.25 +
                    // 1.2 = 0.95.
                    wingLIn.zRot = -0.25f + cast * 1.2f;
                    wingRIn.zRot = 0.25f - cast * 1.2f;
                    wingLOut.zRot = -0.35f + cast * 1.0f;
                    wingROut.zRot = 0.35f - cast * 1.0f;
                    // These override the attack strike set above for as long as this move is
                    // active.
                    talonL.xRot = 0.6f + cast * 1.0f;
                    talonR.xRot = 0.6f + cast * 1.0f;
                    all.y -= cast * 3.0f;
                }
                case 5 -> { // rears back, crest raised
                    torso.xRot -= cast * 0.7f;
                    head.xRot -= cast * 0.8f;
                    crest.xRot = -0.3f - cast * 0.6f;
                    tail2.yRot += cast * 0.5f;
                    tail3.yRot -= cast * 0.5f;
                }
                case 6 -> { // wings churning the air
                    torso.xRot -= cast * 0.5f;
                    // The oscillation is scaled by cast, so at cast 0 the wings sit at their base
                    // angles with no churn.
                    float tilt = Mth.sin(pose.age() * 1.6f) * 0.7f * cast;
                    wingLIn.zRot = -0.25f - tilt - cast * 0.4f;
                    wingRIn.zRot = 0.25f + tilt + cast * 0.4f;
                    all.y -= cast * 1.5f;
                }
                case 7 -> { // wings swept back
                    wingLIn.zRot = -0.25f - cast * 0.5f;
                    wingRIn.zRot = 0.25f + cast * 0.5f;
                    // Yaw sweeps the wings back, at most 0.9 each way at cast 1.
                    wingLIn.yRot = -cast * 0.9f;
                    wingRIn.yRot = cast * 0.9f;
                    torso.xRot -= cast * 0.25f;
                }
                default -> {
                    // Adds to the idle beat, widening it by 0.6 at cast 1.
                    wingLIn.zRot -= cast * 0.6f;
                    wingRIn.zRot += cast * 0.6f;
                }
            }
        }

        @Override
        public Material material() {
            return Material.HIDE;
        }
    }

    /** The Last Wyrm: a four-legged winged dragon. */
    static final class LastWyrm extends SovereignForm {
        /**
         * Handles to baked parts, null until wire runs.
         */
        private ModelPart chest, hips, neck1, neck2, head, jaw, eyes, hornL, hornR,
                wingL, wingLTip, wingR, wingRTip, legFL, legFR, legBL, legBR, tail1, tail2, spade;

        /**
         * Hips, neck and wings are children of the chest, while the legs and tail hang off the
         * root. So chest yaw in move 1 turns the upper body, the legs stay put, and the tail gets
         * its own separate swing. Rotations accumulate down the neck1, neck2, head chain.
         */
        @Override
        protected void build(PartDefinition all) {
            PartDefinition chest = cube(all, "chest", 0, 0, -7, -7, -8, 14, 12, 14, 0, 9, -4);
            cube(chest, "hips", 0, 26, -6, -6, 0, 12, 10, 12, 0, 0.5f, 5);
            // The built pitches 0.55 and -0.25 equal the bases animate writes each frame, so the
            // idle pose keeps the built shape.
            PartDefinition neck1 = rot(chest, "neck1", 56, 0, -3, -8, -3.5f, 6, 9, 7, 0, -4, -6, 0.55f, 0, 0);
            PartDefinition neck2 = rot(neck1, "neck2", 56, 16, -2.5f, -7, -3, 5, 8, 6, 0, -7, 0, -0.25f, 0, 0);
            PartDefinition head = cube(neck2, "head", 56, 30, -3.5f, -4, -9, 7, 5, 10, 0, -5.5f, 0);
            cube(head, "jaw", 56, 45, -3, 1, -8.5f, 6, 1, 9, 0, 0, 0);
            cube(head, "eyes", 90, 30, -3.9f, -3, -6, 8, 1, 1, 0, 0, 0);
            rot(head, "hornL", 90, 32, -0.5f, -6, -0.5f, 1, 6, 1, 2.5f, -3.5f, 0.5f, 0.5f, 0, 0.4f);
            rot(head, "hornR", 90, 32, -0.5f, -6, -0.5f, 1, 6, 1, -2.5f, -3.5f, 0.5f, 0.5f, 0, -0.4f);
            // two-joint wing with membrane planes
            PartDefinition wingL = pivot(chest, "wingL", 6.5f, -5.5f, -2);
            cube(wingL, "wLmem", 0, 48, 0.0f, -1, -1, 16, 1, 14, 0, 0, 0);
            PartDefinition wingLTip = pivot(wingL, "wingLTip", 15.5f, 0, 0);
            cube(wingLTip, "wLTmem", 0, 63, 0.0f, -0.5f, -1, 14, 1, 11, 0, 0, 0);
            PartDefinition wingR = pivot(chest, "wingR", -6.5f, -5.5f, -2);
            cube(wingR, "wRmem", 0, 48, -16, -1, -1, 16, 1, 14, 0, 0, 0);
            PartDefinition wingRTip = pivot(wingR, "wingRTip", -15.5f, 0, 0);
            cube(wingRTip, "wRTmem", 0, 63, -14, -0.5f, -1, 14, 1, 11, 0, 0, 0);
            // four straight legs
            cube(all, "legFL", 100, 0, -2, 0, -2, 4, 11, 4, 5.5f, 13, -8);
            cube(all, "legFR", 100, 0, -2, 0, -2, 4, 11, 4, -5.5f, 13, -8);
            cube(all, "legBL", 100, 15, -2.5f, 0, -2.5f, 5, 11, 5, 5, 13, 6);
            cube(all, "legBR", 100, 15, -2.5f, 0, -2.5f, 5, 11, 5, -5, 13, 6);
            // a long serpent tail with a spiked spade
            PartDefinition tail1 = rot(all, "tail1", 88, 42, -2.5f, -2.5f, 0, 5, 5, 12, 0, 10, 12, -0.15f, 0, 0);
            PartDefinition tail2 = cube(tail1, "tail2", 88, 59, -2, -2, 0, 4, 4, 11, 0, 0, 11);
            rot(tail2, "spade", 112, 42, -3, -0.5f, 0, 6, 1, 6, 0, 0, 10, 0, 0, 0);
        }

        @Override
        protected void wire(ModelPart all) {
            chest = all.getChild("chest");
            hips = chest.getChild("hips");
            neck1 = chest.getChild("neck1");
            neck2 = neck1.getChild("neck2");
            head = neck2.getChild("head");
            jaw = head.getChild("jaw");
            eyes = head.getChild("eyes");
            hornL = head.getChild("hornL");
            hornR = head.getChild("hornR");
            wingL = chest.getChild("wingL");
            wingLTip = wingL.getChild("wingLTip");
            wingR = chest.getChild("wingR");
            wingRTip = wingR.getChild("wingRTip");
            legFL = all.getChild("legFL");
            legFR = all.getChild("legFR");
            legBL = all.getChild("legBL");
            legBR = all.getChild("legBR");
            tail1 = all.getChild("tail1");
            tail2 = tail1.getChild("tail2");
            spade = tail2.getChild("spade");
            body.addAll(List.of(chest, hips, neck1, neck2, head, jaw, wingL, wingLTip, wingR, wingRTip,
                    legFL, legFR, legBL, legBR, tail1, tail2));
            armor.add(spade);
            relic.addAll(List.of(eyes, hornL, hornR));
        }

        @Override
        public void animate(Pose pose) {
            // Amplitude 0.7 at limbAmount 1, zero when standing.
            float g = Mth.cos(pose.limbSwing() * 0.5f) * 0.7f * pose.limbAmount();
            // diagonal leg pairs move together
            legFL.xRot = g;
            legBR.xRot = g;
            legFR.xRot = -g;
            legBL.xRot = -g;
            // A shared slow wave gently flexes both neck joints in opposite directions.
            float serpent = Mth.sin(pose.age() / 14f);
            float cast = pose.cast();
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);
            neck1.xRot = 0.55f + serpent * 0.06f;
            neck2.xRot = -0.25f - serpent * 0.08f;
            head.yRot = pose.headYaw() * Mth.DEG_TO_RAD * 0.5f;
            head.xRot = pose.headPitch() * Mth.DEG_TO_RAD * 0.4f;
            jaw.xRot = Mth.sin(pose.attack() * Mth.PI) * 0.5f;
            // Reset each frame because moves 1, 4 and 5 assign chest rotation; otherwise their
            // lean or turn would persist.
            chest.xRot = 0;
            chest.yRot = 0;
            // fold is 0.9 at rest and 0.4 at limbAmount 1, so the wings open as the wyrm moves.
            float fold = 0.9f - pose.limbAmount() * 0.5f;
            float wb = Mth.sin(pose.age() / 8f) * (0.1f + pose.limbAmount() * 0.3f);
            wingL.zRot = -fold - wb;
            // Tips flap 1.3 times as far as the inner wing, stacking on its angle.
            wingLTip.zRot = -0.5f - wb * 1.3f;
            wingR.zRot = fold + wb;
            wingRTip.zRot = 0.5f + wb * 1.3f;
            tail1.yRot = Mth.sin(pose.age() / 12f) * 0.2f;
            // tail2 lags tail1 by 0.7 and sways wider, 0.3 against 0.2.
            tail2.yRot = Mth.sin(pose.age() / 12f - 0.7f) * 0.3f;
            spade.zRot = Mth.sin(pose.age() / 10f) * 0.3f;
            switch (pose.move()) {
                case 1 -> { // the body swings round, sweeping the spiked tail
                    // Cast 1 gives 0.5; cast 0.5 gives 0.25 - 1.0 = -0.75.
                    chest.yRot = 0.5f * cast - f * 1.0f;
                    // The tail segments swing about 1.8 and 1.2 times the chest's amount, so the
                    // spade whips further than the body turns.
                    tail1.yRot += 0.9f * cast - f * 1.8f;
                    tail2.yRot += 0.6f * cast - f * 1.2f;
                    spade.zRot += f * 0.8f;
                }
                case 2 -> { // rearing up and beating its wings
                    neck1.xRot -= cast * 0.7f;
                    neck2.xRot -= cast * 0.4f;
                    // Assignments replace the idle flap, holding the wings raised by up to 1.1
                    // beyond fold.
                    wingL.zRot = -fold - cast * 1.1f;
                    wingR.zRot = fold + cast * 1.1f;
                    wingLTip.zRot = -0.5f - cast * 0.9f;
                    wingRTip.zRot = 0.5f + cast * 0.9f;
                    jaw.xRot += cast * 0.5f;
                }
                case 3 -> { // a great snapping lunge
                    neck1.xRot -= cast * 0.3f;
                    neck2.xRot -= cast * 0.2f;
                    head.yRot += -0.7f * cast + f * 1.4f;
                    jaw.xRot += cast * 0.8f;
                }
                case 4 -> { // leaning in, roaring with wings half open
                    chest.xRot = 0.3f * cast;
                    neck1.xRot += cast * 0.3f;
                    neck2.xRot += cast * 0.25f;
                    jaw.xRot += cast * 0.9f;
                    // The sign flips against the idle fold: with limbAmount 0 and cast 1 the left
                    // wing moves from -0.9 to -0.1.
                    wingL.zRot = -fold + cast * 0.8f;
                    wingR.zRot = fold - cast * 0.8f;
                }
                case 5 -> { // rears up, maw open, wings flared
                    chest.xRot = -cast * 0.35f; // reared back, nose up
                    neck1.xRot -= cast * 0.8f; // throat craned up
                    neck2.xRot -= cast * 0.3f;
                    jaw.xRot += cast * 1.0f; // maw opened
                    wingL.zRot = -fold - cast * 0.9f; // wings flared wide
                    wingR.zRot = fold + cast * 0.9f;
                }
                case 7 -> { // wings lowered, neck bent forward
                    wingL.zRot = -fold + cast * 0.7f;
                    wingR.zRot = fold - cast * 0.7f;
                    // Tips swing back past their base by up to 1.0, turning the idle -0.5 into 0.5
                    // at cast 1.
                    wingLTip.zRot = -0.5f + cast * 1.0f;
                    wingRTip.zRot = 0.5f - cast * 1.0f;
                    neck1.xRot += cast * 0.3f; // the long neck bending down
                    head.xRot += cast * 0.2f;
                }
                // Covers move 6 and any other move not listed.
                default -> {
                    neck1.xRot -= cast * 0.5f;
                    jaw.xRot += cast * 0.6f;
                }
            }
        }

        @Override
        public Material material() {
            return Material.HIDE;
        }
    }

    /** The Swarm Mother: a six-legged insect queen. */
    static final class SwarmMother extends SovereignForm {
        /**
         * Handles to baked parts, null until wire runs; eyes2 and eggs get no field and are
         * fetched in wire.
         */
        private ModelPart thorax, abdomen, head, mandibleL, mandibleR, eyes, antL, antR,
                caseL, caseR;
        /**
         * Three legs per side, front to back; build, wire and animate each loop exactly 3 times.
         */
        private final ModelPart[] legsL = new ModelPart[3];
        private final ModelPart[] legsR = new ModelPart[3];

        /**
         * Legs hang off the root, so thorax pitch in moves 1, 2 and 4 never lifts them. Each leg
         * is an empty pivot holding a segment and a foot, so one rotation on the pivot moves both.
         * The right legs use mirrored offsets and opposite roll.
         */
        @Override
        protected void build(PartDefinition all) {
            PartDefinition thorax = cube(all, "thorax", 0, 0, -6, -6, -7, 12, 10, 12, 0, 11, -2);
            PartDefinition abdomen = rot(thorax, "abdomen", 0, 24, -7, -6, 0, 14, 12, 16, 0, -1, 5, 0.25f, 0, 0);
            cube(abdomen, "eggs", 48, 24, -5, 4, 3, 10, 3, 10, 0, 0, 0);
            PartDefinition head = cube(thorax, "head", 48, 0, -4, -4, -6, 8, 7, 6, 0, -2, -7);
            cube(head, "eyes", 48, 13, -3.5f, -3, -6.4f, 3, 3, 1, 0, 0, 0); // a cluster of eyes
            cube(head, "eyes2", 48, 13, 0.5f, -3, -6.4f, 3, 3, 1, 0, 0, 0);
            rot(head, "mandibleL", 76, 0, -1.0f, -1, -5, 2, 2, 5, 2.5f, 2, -5, 0, -0.35f, 0);
            rot(head, "mandibleR", 76, 0, -1.0f, -1, -5, 2, 2, 5, -2.5f, 2, -5, 0, 0.35f, 0);
            rot(head, "antL", 76, 8, -0.5f, -8, -0.5f, 1, 8, 1, 2, -3.5f, -3, 0.4f, 0, 0.35f);
            rot(head, "antR", 76, 8, -0.5f, -8, -0.5f, 1, 8, 1, -2, -3.5f, -3, 0.4f, 0, -0.35f);
            rot(thorax, "caseL", 84, 0, 0.0f, -1, 0.0f, 1, 3, 14, 5.5f, -5.5f, -4, 0.1f, -0.15f, 0.15f);
            rot(thorax, "caseR", 84, 0, -1.0f, -1, 0.0f, 1, 3, 14, -5.5f, -5.5f, -4, 0.1f, 0.15f, -0.15f);
            // Front, middle and rear positions, 5 units apart.
            float[] lz = {-6, -1, 4};
            for (int i = 0; i < 3; i++) {
                // Names seg and foot repeat under every leg pivot, which works because child names
                // need only be unique under one parent.
                PartDefinition ll = pivot(all, "legL" + i, 6, 12, lz[i]);
                rot(ll, "seg", 96, 0, 0.0f, -1.0f, -1, 9, 2, 2, 0, 0, 0, 0, 0, -0.7f);
                rot(ll, "foot", 96, 6, -1.0f, 0, -1.0f, 2, 9, 2, 7.5f, 4, 0, 0, 0, 0.25f);
                PartDefinition lr = pivot(all, "legR" + i, -6, 12, lz[i]);
                rot(lr, "seg", 96, 0, -9, -1.0f, -1, 9, 2, 2, 0, 0, 0, 0, 0, 0.7f);
                rot(lr, "foot", 96, 6, -1.0f, 0, -1.0f, 2, 9, 2, -7.5f, 4, 0, 0, 0, -0.25f);
            }
        }

        @Override
        protected void wire(ModelPart all) {
            thorax = all.getChild("thorax");
            abdomen = thorax.getChild("abdomen");
            head = thorax.getChild("head");
            eyes = head.getChild("eyes");
            mandibleL = head.getChild("mandibleL");
            mandibleR = head.getChild("mandibleR");
            antL = head.getChild("antL");
            antR = head.getChild("antR");
            caseL = thorax.getChild("caseL");
            caseR = thorax.getChild("caseR");
            for (int i = 0; i < 3; i++) {
                legsL[i] = all.getChild("legL" + i);
                legsR[i] = all.getChild("legR" + i);
            }
            body.addAll(List.of(thorax, abdomen, head, legsL[0], legsL[1], legsL[2], legsR[0], legsR[1], legsR[2]));
            armor.addAll(List.of(caseL, caseR, abdomen.getChild("eggs")));
            relic.addAll(List.of(eyes, head.getChild("eyes2"), mandibleL, mandibleR, antL, antR));
        }

        @Override
        public void animate(Pose pose) {
            // Reset each frame because moves 4 and 7 add to the root height; without this the
            // offset would grow on every call.
            all.y = 0;
            // alternating six-leg tripod gait
            for (int i = 0; i < 3; i++) {
                // Legs 0 and 2 share a phase and leg 1 is offset by π. Each right leg adds another
                // π, forming the two alternating tripods.
                float ph = (i % 2 == 0) ? 0 : Mth.PI;
                float w = Mth.cos(pose.limbSwing() * 0.7f + ph) * 0.35f * pose.limbAmount();
                // z lifts the leg outward, x swings it forward and back
                legsL[i].zRot = w;
                legsL[i].xRot = Mth.sin(pose.limbSwing() * 0.7f + ph) * 0.25f * pose.limbAmount();
                // -cos(x + π) equals cos(x), so each right leg's roll matches its left partner
                // while its swing is reversed. With limbSwing 0 and limbAmount 1, legsL[0] and
                // legsR[0] both roll 0.35 and neither swings.
                legsR[i].zRot = -Mth.cos(pose.limbSwing() * 0.7f + ph + Mth.PI) * 0.35f * pose.limbAmount();
                legsR[i].xRot = Mth.sin(pose.limbSwing() * 0.7f + ph + Mth.PI) * 0.25f * pose.limbAmount();
            }
            abdomen.xRot = 0.25f + Mth.sin(pose.age() / 10f) * 0.05f;
            head.yRot = pose.headYaw() * Mth.DEG_TO_RAD * 0.5f;
            // Reset because moves 1, 3, 6 and 7 assign head.xRot and moves 1, 2 and 4 assign
            // thorax.xRot.
            head.xRot = 0;
            thorax.xRot = 0;
            float cast = pose.cast();
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);
            // the shared "attack" becomes the mandible snap
            float snap = Mth.sin(pose.attack() * Mth.PI) * 0.5f;
            // At attack 0.5 the left mandible goes from -0.35 to 0.15 and the right from 0.35 to
            // -0.15.
            mandibleL.yRot = -0.35f + snap;
            mandibleR.yRot = 0.35f - snap;
            antL.xRot = 0.4f + Mth.sin(pose.age() / 7f) * 0.2f;
            // The 0.9 offset keeps the two antennae out of step.
            antR.xRot = 0.4f + Mth.sin(pose.age() / 7f + 0.9f) * 0.2f;
            // Written every frame because moves 2 and 7 assign the cases and the default adds to
            // them.
            caseL.zRot = 0.15f;
            caseR.zRot = -0.15f;
            switch (pose.move()) {
                case 1 -> { // rears up and strikes with the front legs
                    thorax.xRot = -0.4f * cast + f * 0.6f;
                    // Only the front pair (index 0) strikes; the other legs keep their gait.
                    legsL[0].zRot += -0.8f * cast + f * 1.2f;
                    legsR[0].zRot += 0.8f * cast - f * 1.2f;
                    head.xRot = f * 0.4f;
                }
                case 2 -> { // abdomen arches up, wing cases flaring
                    abdomen.xRot += cast * 0.5f;
                    caseL.zRot = 0.15f + cast * 1.0f;
                    caseR.zRot = -0.15f - cast * 1.0f;
                    thorax.xRot = -cast * 0.2f;
                    antL.xRot += cast * 0.5f;
                    antR.xRot += cast * 0.5f;
                }
                case 3 -> { // head swings round, mandibles spread
                    head.yRot += -0.7f * cast + f * 1.4f;
                    head.xRot = -cast * 0.3f;
                    mandibleL.yRot = -0.35f - cast * 0.4f;
                    mandibleR.yRot = 0.35f + cast * 0.4f;
                }
                case 4 -> { // hunkers down, all six legs driving
                    thorax.xRot = cast * 0.25f;
                    all.y += cast * 1.0f;
                    for (int i = 0; i < 3; i++) {
                        // All six legs splay by 0.3 at cast 1, on top of the gait.
                        legsL[i].zRot += cast * 0.3f;
                        legsR[i].zRot -= cast * 0.3f;
                    }
                    mandibleL.yRot = -0.35f + cast * 0.5f;
                    mandibleR.yRot = 0.35f - cast * 0.5f;
                }
                case 6 -> { // mandibles champing, abdomen pulsing
                    // The chewing is scaled by cast, and the mandibles also open by up to 0.2.
                    float chew = Mth.sin(pose.age() * 1.8f) * 0.3f * cast;
                    mandibleL.yRot = -0.35f + chew + cast * 0.2f;
                    mandibleR.yRot = 0.35f - chew - cast * 0.2f;
                    abdomen.xRot += Mth.sin(pose.age() * 0.9f) * 0.08f * cast;
                    head.xRot = cast * 0.25f;
                }
                case 7 -> { // sinks low, wing cases drawn in
                    all.y += cast * 2.0f;
                    caseL.zRot = 0.15f - cast * 0.25f;
                    caseR.zRot = -0.15f + cast * 0.25f;
                    head.xRot = cast * 0.35f;
                }
                default -> {
                    // Adds to the snap and fixed case angles set above.
                    mandibleL.yRot += cast * 0.4f;
                    mandibleR.yRot -= cast * 0.4f;
                    caseL.zRot += cast * 0.8f;
                    caseR.zRot -= cast * 0.8f;
                }
            }
        }

        @Override
        public Material material() {
            return Material.HIDE;
        }
    }

    /** The Plague Regent: a hunched, beaked figure carrying a cauldron of sludge. */
    static final class PlagueRegent extends SovereignForm {
        /**
         * Handles to baked parts, null until wire runs.
         */
        private ModelPart spine, cauldron, sludge, head, beak, eyes, armL, armR, handL, handR, legL, legR;
        /**
         * Three back spikes; build, wire and the armor list each assume exactly 3.
         */
        private final ModelPart[] spikes = new ModelPart[3];

        /**
         * Cauldron, head, spikes and arms are children of the slouched spine, so spine pitch
         * carries them. The legs hang off the root and stay upright.
         */
        @Override
        protected void build(PartDefinition all) {
            // slouched forward, the cauldron at its middle
            PartDefinition spine = rot(all, "spine", 0, 0, -6, -14, -4, 12, 14, 8, 0, 12, 2, 0.55f, 0, 0);
            PartDefinition cauldron = cube(spine, "cauldron", 40, 0, -5.5f, -3, -9, 11, 8, 9, 0, -3, -1);
            cube(cauldron, "sludge", 40, 17, -4.5f, -3.6f, -8, 9, 1, 7, 0, 0, 0);
            PartDefinition head = rot(spine, "head", 80, 0, -3, -5, -6, 6, 5, 6, 0, -14, -2, -0.5f, 0, 0);
            cube(head, "beak", 80, 11, -1, -3, -12, 2, 2, 7, 0, 0, 0);
            cube(head, "eyes", 80, 20, -2.4f, -4, -5, 5, 1, 1, 0, 0, 0);
            for (int i = 0; i < 3; i++) { // a row of spikes down the back
                // The spikes receive -12, -8 and -4 and tilt back by -0.5, -0.65 and -0.8, each
                // leaning further than the one before.
                rot(spine, "spike" + i, 104, 0, -0.5f, -4, -0.5f, 1, 4, 1, 0, -12 + i * 4, 4.5f, -0.5f - i * 0.15f, 0, 0);
            }
            PartDefinition armL = pivot(spine, "armL", 7, -11, -1);
            cube(armL, "alLimb", 108, 8, -1.5f, -1, -1.5f, 3, 16, 3, 0, 0, 0);
            cube(armL, "handL", 108, 28, -2.5f, 14, -2.5f, 5, 4, 5, 0, 0, 0);
            PartDefinition armR = pivot(spine, "armR", -7, -11, -1);
            cube(armR, "arLimb", 108, 8, -1.5f, -1, -1.5f, 3, 16, 3, 0, 0, 0);
            cube(armR, "handR", 108, 28, -2.5f, 14, -2.5f, 5, 4, 5, 0, 0, 0);
            cube(all, "legL", 0, 32, -2.5f, 0, -2.5f, 5, 10, 5, 3.5f, 14, 2);
            cube(all, "legR", 0, 32, -2.5f, 0, -2.5f, 5, 10, 5, -3.5f, 14, 2);
        }

        @Override
        protected void wire(ModelPart all) {
            spine = all.getChild("spine");
            cauldron = spine.getChild("cauldron");
            sludge = cauldron.getChild("sludge");
            head = spine.getChild("head");
            beak = head.getChild("beak");
            eyes = head.getChild("eyes");
            armL = spine.getChild("armL");
            armR = spine.getChild("armR");
            handL = armL.getChild("handL");
            handR = armR.getChild("handR");
            legL = all.getChild("legL");
            legR = all.getChild("legR");
            // Names spike0 to spike2 must match the loop in build.
            for (int i = 0; i < 3; i++) spikes[i] = spine.getChild("spike" + i);
            body.addAll(List.of(spine, head, armL, armR, legL, legR));
            armor.addAll(List.of(cauldron, handL, handR, beak, spikes[0], spikes[1], spikes[2]));
            relic.addAll(List.of(sludge, eyes));
        }

        @Override
        public void animate(Pose pose) {
            // Leg swing reaches 0.4 at limbAmount 1, with the legs alternating.
            float g = Mth.cos(pose.limbSwing() * 0.7f) * 0.4f * pose.limbAmount();
            legL.xRot = g;
            legR.xRot = -g;
            spine.xRot = 0.55f + Mth.sin(pose.age() / 19f) * 0.04f;
            head.zRot = Mth.sin(pose.age() / 23f) * 0.12f; // head lolling
            head.yRot = pose.headYaw() * Mth.DEG_TO_RAD * 0.4f;
            // Held at the built pitch each frame; moves 3, 4 and 5 assign it from this same base.
            head.xRot = -0.5f;
            sludge.y = Mth.sin(pose.age() / 5f) * 0.3f; // sludge seething in the cauldron
            float cast = pose.cast();
            float f = Mth.sin(Mth.clamp(1 - cast, 0, 1) * Mth.PI);
            float stir = Mth.sin(pose.attack() * Mth.PI);

            armL.xRot = -0.9f + Mth.sin(pose.age() / 8f) * 0.1f - stir * 0.8f; // cradling the cauldron
            // The right arm's sway is offset by π so the arms bob in opposite phase, while both
            // lift equally with stir.
            armR.xRot = -0.9f + Mth.sin(pose.age() / 8f + Mth.PI) * 0.1f - stir * 0.8f;
            // Reset each frame because moves 4, 5 and 7 assign zRot or yRot; otherwise the last
            // move's spread would remain.
            armL.zRot = -0.2f;
            armR.zRot = 0.2f;
            armL.yRot = 0;
            armR.yRot = 0;
            switch (pose.move()) {
                case 1 -> { // both arms wind up, then scoop forward
                    // wind is 0 at cast 1 and reaches 1 once cast falls to 0.6. Cast 1 gives rear
                    // -1.9, so the arms reach -2.8. Cast 0.6 gives about 0.95 * 2.4 = 2.28.
                    float wind = Mth.clamp((1 - cast) / 0.4f, 0, 1);
                    float rear = -1.9f * (1 - wind) + f * 2.4f;
                    armL.xRot = -0.9f + rear;
                    // Copied after the left arm is computed, so both arms move identically.
                    armR.xRot = armL.xRot;
                    spine.xRot += f * 0.25f;
                }
                case 4 -> { // one arm raised, then thrown forward
                    // Only the left arm moves; the right keeps its cradling sway.
                    armL.xRot = -0.9f - cast * 1.6f + f * 2.2f;
                    armL.zRot = -0.2f - cast * 0.3f;
                    spine.xRot -= cast * 0.3f;
                    head.xRot = -0.5f - cast * 0.15f;
                }
                case 3 -> { // straightening up, head swinging round
                    spine.xRot -= cast * 0.4f;
                    head.xRot = -0.5f - cast * 0.2f;
                    head.yRot += -0.6f * cast + f * 1.2f;
                }
                case 5 -> { // arms thrown wide, head raised
                    spine.xRot -= cast * 0.55f;
                    head.xRot = -0.5f - cast * 0.6f;
                    armL.xRot = -0.9f - cast * 0.8f;
                    // Copied after the left arm, so the two arms share the lift while their rolls
                    // spread in opposite directions.
                    armR.xRot = armL.xRot;
                    armL.zRot = -0.2f - cast * 0.5f;
                    armR.zRot = 0.2f + cast * 0.5f;
                }
                case 6 -> { // stirring the cauldron
                    float seeth = Mth.sin(pose.age() * 1.4f) * 0.5f * cast;
                    armL.xRot = -1.5f * cast - 0.3f + seeth;
                    armR.xRot = -1.5f * cast - 0.3f - seeth;
                    spine.xRot += cast * 0.15f; // hunched over the cauldron
                    // At cast 0 this matches the idle speed of 0.2 but with double the height. At
                    // cast 1 the speed rises to 0.8.
                    sludge.y = Mth.sin(pose.age() * (0.2f + cast * 0.6f)) * 0.6f; // the sludge boils faster
                }
                case 7 -> { // leaning in, arms reaching forward and apart
                    spine.xRot += cast * 0.25f;
                    armL.xRot = -1.3f * cast - 0.4f;
                    armR.xRot = -1.3f * cast - 0.4f;
                    armL.yRot = 0.6f * cast;
                    armR.yRot = -0.6f * cast;
                }
                default -> {
                    // Subtracts from the idle slouch and cradling angles rather than replacing
                    // them.
                    spine.xRot -= cast * 0.5f;
                    armL.xRot -= cast * 1.4f;
                    armR.xRot -= cast * 1.4f;
                }
            }
        }

        @Override
        public Material material() {
            return Material.HIDE;
        }
    }
}
