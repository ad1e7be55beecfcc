// Stand-in for PrimeAPI's exalted gear item (its server side is not rebuilt).
package com.primeapi.mod.gear;

import net.minecraft.world.item.Item;

public class ExaltedGear extends Item {
    public ExaltedGear(Item.Properties properties) {
        super(properties);
    }
}
