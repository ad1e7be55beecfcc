package com.telvivel.mod.combat.fx;

public final class PhantomMobs {
}
