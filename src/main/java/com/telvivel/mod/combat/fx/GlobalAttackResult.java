package com.telvivel.mod.combat.fx;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import org.slf4j.Logger;

/** Decodes a world boss attack result key of at least 20 '|'-separated fields; coordinates arrive in
 *  hundredths, and "-" or an empty field marks a missing value. */
public final class GlobalAttackResult {
    private GlobalAttackResult() {}

    public static final String PREFIX = "wbgd|";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Any malformed number, or a null key, throws a RuntimeException; the catch below logs it and
     * drops the key.
     */
    public static void accept(String rawKey, double originX, double originY, double originZ) {
        try {
            // A negative limit keeps trailing empty fields, so a key whose last fields are empty
            // still has all 20 fields and those fields read as missing.
            String[] t = rawKey.split("\\|", -1);
            if (t.length < 20) return;
            // Rejects version numbers below 1.
            if (Integer.parseInt(t[1]) < 1) return; // version gate
            int ga = Integer.parseInt(t[2]);
            int arena = Integer.parseInt(t[3]);
            // Results from a different arena are ignored only while an arena is live; otherwise
            // every arena is accepted.
            if (WorldBossArenaState.live() && WorldBossArenaState.serial() != arena) return;
            int eid = Integer.parseInt(t[4]);
            int owner = Integer.parseInt(t[5]);
            // Hundredths to blocks; 12345 becomes 123.45.
            double x = Integer.parseInt(t[6]) / 100.0;
            double y = Integer.parseInt(t[7]) / 100.0;
            double z = Integer.parseInt(t[8]) / 100.0;
            int dmgId = Integer.parseInt(t[9]);
            boolean fainted = "1".equals(t[10]);
            boolean cap = "1".equals(t[11]);
            // An empty chest field becomes 'n'.
            char chest = t[12].isEmpty() ? 'n' : t[12].charAt(0);
            String type = word(t[13]);
            // Missing numbers come back as -1. Stab, secStab and flags are clamped to 0 below, but
            // eff and secEff keep -1.
            int stab = number(t[14]);
            int eff = number(t[15]);
            String secType = word(t[16]);
            int secStab = number(t[17]);
            int secEff = number(t[18]);
            int flags = number(t[19]);
            // The fx callback runs before the damage number is spawned.
            GlobalAttackFx.onResult(ga, eid, fainted, cap);
            DamageNumbers.spawnGlobalAttack(eid, owner, x, y, z, dmgId, chest, type, Math.max(0, stab), eff,
                    secType, Math.max(0, secStab), secEff, Math.max(0, flags));
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] world boss attack result unreadable: {}", rawKey);
        }
    }

    private static String word(String s) { return s == null || s.isEmpty() || s.equals("-") ? null : s.toLowerCase(Locale.ROOT); }
    private static int number(String s) { return s == null || s.isEmpty() || s.equals("-") ? -1 : Integer.parseInt(s); }
}
