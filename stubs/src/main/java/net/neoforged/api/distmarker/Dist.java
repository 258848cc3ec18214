// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (NeoForge is not served here): the two sides.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
