package com.telvivel.mod.emote.fx.showpiece;

import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

/**
 * A capsule approximation of a humanoid body, built from the performer's
 * named anchors with fixed limb, head and torso proportions.
 */
final class Body {
    /** Limb indices used by {@link #surface} and {@link #limbFor}. */
    static final int TORSO = 0;
    static final int RIGHT_ARM = 1;
    static final int LEFT_ARM = 2;
    static final int RIGHT_LEG = 3;
    static final int LEFT_LEG = 4;
    static final int HEAD = 5;

    private static final double LIMB_R = 0.135;
    private static final double HEAD_R = 0.270;
    private static final double TORSO_HALF_W = 0.260;
    private static final double TORSO_HALF_D = 0.140;
    /** Sideways offset of each hip from the waist. */
    private static final double HIP = 0.111;

    final Vec3 head, top, eyes, chest, back, waist;
    final Vec3 rShoulder, lShoulder, rHand, lHand, rFoot, lFoot, ground;
    final Vec3 fwd, right, torsoRight, torsoFwd;

    /**
     * Reads every anchor at the same partial tick, so the capsules match one pose.
     */
    Body(EmoteCueContext ctx, float pt) {
        head = ctx.anchor("head", pt);
        top = ctx.anchor("head_top", pt);
        eyes = ctx.anchor("eyes", pt);
        chest = ctx.anchor("chest", pt);
        back = ctx.anchor("back", pt);
        waist = ctx.anchor("waist", pt);
        rShoulder = ctx.anchor("right_shoulder", pt);
        lShoulder = ctx.anchor("left_shoulder", pt);
        rHand = ctx.anchor("right_hand", pt);
        lHand = ctx.anchor("left_hand", pt);
        rFoot = ctx.anchor("right_foot", pt);
        lFoot = ctx.anchor("left_foot", pt);
        ground = Kit.ground(ctx, pt);
        fwd = ctx.forward(pt);
        right = ctx.right(pt);
        /* Torso axes from the anchors, falling back to the view axes. */
        torsoRight = Kit.unit(rShoulder.subtract(lShoulder), right);
        // Falls back to the view axes when the anchors coincide and give no direction.
        torsoFwd = Kit.unit(chest.subtract(back), fwd);
    }

    Vec3 neck() {
        // The neck is taken as the point halfway between the shoulders.
        return Kit.lerp(rShoulder, lShoulder, 0.5);
    }

    Vec3 hip(boolean rightSide) {
        // Hips are offset along the torso axis rather than the view axis, so they follow body
        // turn.
        return waist.add(torsoRight.scale(rightSide ? HIP : -HIP));
    }

    Vec3 hand(boolean rightSide) {
        return rightSide ? rHand : lHand;
    }

    Vec3 shoulder(boolean rightSide) {
        return rightSide ? rShoulder : lShoulder;
    }

    /** Direction from shoulder to hand, falling back to straight down. */
    Vec3 armDir(boolean rightSide) {
        return Kit.unit(hand(rightSide).subtract(shoulder(rightSide)), Kit.UP.scale(-1.0));
    }

    /** Halfway between the ground and the top of the head, above the waist. */
    Vec3 center() {
        // Uses the waist for horizontal position and the mid height between ground and crown.
        return new Vec3(waist.x, (ground.y + top.y) * 0.5, waist.z);
    }

    double height() {
        // Floored at 0.5 so that a degenerate anchor layout still gives a positive height.
        return Math.max(0.5, top.y - ground.y);
    }

    /** Maps a roll in [0, 1) to a limb index. */
    static int limbFor(double roll) {
        if (roll < 0.30) {
            return TORSO;
        }
        // Rolls of 1 or more fall through to HEAD.
        if (roll < 0.43) {
            return RIGHT_ARM;
        }
        if (roll < 0.56) {
            return LEFT_ARM;
        }
        if (roll < 0.72) {
            return RIGHT_LEG;
        }
        if (roll < 0.88) {
            return LEFT_LEG;
        }
        return HEAD;
    }

    /**
     * A point on a limb's surface at fraction {@code s} along it and
     * {@code angle} around it, pushed {@code lift} outward. The outward
     * normal is written to {@code normalOut[0]} when given.
     */
    Vec3 surface(int limb, double s, double angle, double lift, Vec3[] normalOut) {
        Vec3 a;
        Vec3 b;
        Vec3 ref;
        double ru;
        double rv;
        switch (limb) {
            case TORSO:
                a = waist;
                b = neck();
                ref = torsoFwd;
                ru = TORSO_HALF_W;
                rv = TORSO_HALF_D;
                break;
            case RIGHT_ARM:
            case LEFT_ARM: {
                boolean r = limb == RIGHT_ARM;
                a = shoulder(r);
                b = hand(r);
                ref = torsoFwd;
                ru = LIMB_R;
                rv = LIMB_R;
                break;
            }
            case RIGHT_LEG:
            case LEFT_LEG: {
                boolean r = limb == RIGHT_LEG;
                a = hip(r);
                b = r ? rFoot : lFoot;
                ref = torsoFwd;
                ru = LIMB_R;
                rv = LIMB_R;
                break;
            }
            default: {
                /* The head is a sphere whose poles lie along the neck-to-crown axis. */
                Vec3 axis = Kit.unit(top.subtract(head), Kit.UP);
                // Latitude runs from -60 degrees at s = 0 to +90 degrees at s = 1, so the lower
                // neck side is left out.
                double lat = -Math.PI / 3.0 + s * (5.0 * Math.PI / 6.0);
                // The head frame is built from the crown axis and the torso forward axis, so the
                // angle is measured from the front.
                Vec3[] f = Kit.basis(axis, torsoFwd);
                Vec3 n = f[0].scale(Math.cos(angle) * Math.cos(lat))
                        .add(f[1].scale(Math.sin(angle) * Math.cos(lat)))
                        .add(axis.scale(Math.sin(lat)));
                if (normalOut != null) {
                    normalOut[0] = n;
                }
                // The head is centred on the head anchor, and lift pushes the point out past the
                // radius.
                return head.add(n.scale(HEAD_R + lift));
            }
        }
        /* An elliptical section around the straight segment from a to b. */
        Vec3 axis = b.subtract(a);
        Vec3[] f = Kit.basis(axis, ref);
        Vec3 n = f[0].scale(Math.cos(angle) * ru).add(f[1].scale(Math.sin(angle) * rv));
        // The normal is the direction of the section offset, with the first basis axis as fallback
        // for a zero offset.
        Vec3 dir = Kit.unit(n, f[0]);
        if (normalOut != null) {
            normalOut[0] = dir;
        }
        // The point is placed along the segment at fraction s, pushed to the ellipse and then out
        // by lift.
        return a.add(axis.scale(s)).add(n).add(dir.scale(lift));
    }

}
