// Stand-in for the pipeline ShaderType (not served here).
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
