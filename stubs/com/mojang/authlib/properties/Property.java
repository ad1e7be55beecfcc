// Stand-in for authlib's profile property (e.g. textures), with its optional signature.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {}
