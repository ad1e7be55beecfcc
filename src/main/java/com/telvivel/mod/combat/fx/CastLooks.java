/*
 * Picks a renderer from the part of a look key before its first dot and hands it every argument
 * unchanged, returning whatever that renderer reports; the caller gets false when no renderer
 * matches.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Routes a look key to the per-type move look (CastFire, CastWater, CastNormal, …) by the prefix
 * before its first dot. Returns {@code false} for a key without a prefix or with an unknown one.
 */
final class CastLooks {

    private CastLooks() {}

    /**
     * The full key, not just its prefix, goes to the chosen renderer, so the part after the dot is
     * left for that renderer to read. A null key throws at the first indexOf call.
     */
    static boolean draw(String looks, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 p, float y, float s, float a, float t, float dt) {
        int dot = looks.indexOf('.');
        // Covers both a key with no dot (indexOf gives -1) and one starting with a dot: ".ember"
        // gives 0, an empty prefix, and returns false.
        if (dot <= 0) return false;
        // Only the first dot splits the key, so "fire.a.b" selects "fire". String cases match
        // exactly and are case-sensitive, so "Fire.a" falls to default.
        return switch (looks.substring(0, dot)) {
            case "bug" -> CastBug.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "dark" -> CastDark.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "dragon" -> CastDragon.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "electric" -> CastElectric.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "fairy" -> CastFairy.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "fighting" -> CastFighting.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "fire" -> CastFire.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "flying" -> CastFlying.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "ghost" -> CastGhost.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "grass" -> CastGrass.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "ground" -> CastGround.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "ice" -> CastIce.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "normal" -> CastNormal.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "poison" -> CastPoison.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "psychic" -> CastPsychic.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "rock" -> CastRock.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "steel" -> CastSteel.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            case "water" -> CastWater.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            // "mon" goes to its own skills renderer rather than a type renderer like the cases
            // above.
            case "mon" -> CastPokemonSkills.draw(looks, style, b, cam, L, U, p, y, s, a, t, dt);
            default -> false;
        };
    }
}
