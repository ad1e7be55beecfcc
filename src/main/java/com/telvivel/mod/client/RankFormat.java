/*
 * Turns a rank id and tier into a bracketed label using Minecraft § formatting codes. For example,
 * "novice_1" with tier 3 gives "§f[§aNovice §7III§f]". The color comes from the id's first
 * underscore part, the display name from the id minus its last underscore part, and the tier text
 * from toRoman.
 */
package com.telvivel.mod.client;

public final class RankFormat {

    public static String format(String rankId, int tier) {
        // Null or empty ids and tiers of zero or below all fall back to the New Player label.
        if (rankId == null || rankId.isEmpty() || tier <= 0) {
            return "§f[§bNew Player§f]";
        }
        String color = getRankColor(rankId);
        String cleanName = cleanRankName(rankId);
        String roman = toRoman(tier);
        
        return "§f[" + color + cleanName + " §7" + roman + "§f]";
    }

    private static String getRankColor(String id) {
        // Unknown first parts fall to white.
        return switch (id.split("_")[0]) {
            case "novice" -> "§a";
            case "adept" -> "§2";
            case "expert" -> "§9";
            case "master" -> "§5";
            case "grandmaster" -> "§d";
            case "prime" -> "§c";
            default -> "§f";
        };
    }

    public static String toRoman(int number) {
        return switch (number) {
            case 1, 11, 21, 31, 41 -> "I";
            case 2, 12, 22, 32, 42 -> "II";
            case 3, 13, 23, 33, 43 -> "III";
            case 4, 14, 24, 34, 44 -> "IV";
            case 5, 15, 25, 35, 45 -> "V";
            case 6, 16, 26, 36, 46 -> "VI";
            case 7, 17, 27, 37, 47 -> "VII";
            case 8, 18, 28, 38, 48 -> "VIII";
            case 9, 19, 29, 39, 49 -> "IX";
            case 10, 20, 30, 40, 50 -> "X";
            default -> String.valueOf(number);
        };
    }

    private static String cleanRankName(String id) {
        int underscore = id.lastIndexOf('_');
        // Drops everything after the last underscore, so "prime_core_4" becomes "Prime Core". An
        // id with no underscore, or whose only underscore is its first character, is used whole.
        String base = underscore > 0 ? id.substring(0, underscore) : id;
        String[] parts = base.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }
}
