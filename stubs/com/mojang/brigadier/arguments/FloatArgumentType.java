// Stand-in for Brigadier's FloatArgumentType.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
