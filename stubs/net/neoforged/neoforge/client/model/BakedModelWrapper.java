// Stand-in for NeoForge's BakedModelWrapper.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper {
}
