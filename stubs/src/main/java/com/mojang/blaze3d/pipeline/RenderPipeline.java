// Stand-in for the game's render pipeline: a name only, the stand-in draws with Java2D.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
