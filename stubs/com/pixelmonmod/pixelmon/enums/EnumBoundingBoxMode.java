// Stand-in for Pixelmon's EnumBoundingBoxMode: how a statue's box is taken.
package com.pixelmonmod.pixelmon.enums;

public enum EnumBoundingBoxMode {
    None, Solid, Unsolid
}
