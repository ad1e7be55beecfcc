package com.telvivel.mod.rig;

final class GeomResolver {
}
