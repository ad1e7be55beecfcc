// Stand-in for Pixelmon's healer block entity.
package com.pixelmonmod.pixelmon.blocks.tileentity;

public class HealerTileEntity {
}
