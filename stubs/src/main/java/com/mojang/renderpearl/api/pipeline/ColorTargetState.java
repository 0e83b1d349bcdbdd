// Stand-in for the ColorTargetState of a pipeline (not served here): the blend only.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
