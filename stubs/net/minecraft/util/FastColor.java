// Stand-in for Minecraft's FastColor: packed ARGB math.
package net.minecraft.util;

public class FastColor {
}
