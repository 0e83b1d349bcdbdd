// Stand-in for a pipeline BindGroupLayout (not served here): a name only.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {
}
