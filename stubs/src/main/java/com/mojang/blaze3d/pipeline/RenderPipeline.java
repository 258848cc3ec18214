// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderPipeline (Minecraft is not served here): a named
// pipeline handle; nothing is drawn.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
