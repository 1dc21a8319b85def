// Stand-in for the renderer's pipeline handle: only a name, since nothing is drawn.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
