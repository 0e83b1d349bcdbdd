// Stand-in for the RenderPipeline description (not served here): location, shaders, state and defines; nothing is compiled.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RenderPipeline {
    public enum PolygonMode { FILL }

    public enum PrimitiveTopology { QUADS }

    public record DepthStencilState(boolean depthTest, boolean depthWrite) {
        public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
    }

    public record VertexBinding(String format) {
    }

    public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    }

    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final PrimitiveTopology primitiveTopology;
    private final List<VertexBinding> vertexBindings;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final ShaderDefines shaderDefines;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.shaders = Map.copyOf(b.shaders);
        this.depthStencilState = b.depthStencilState;
        this.polygonMode = b.polygonMode;
        this.primitiveTopology = b.primitiveTopology;
        this.vertexBindings = List.copyOf(b.vertexBindings);
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.shaderDefines = new ShaderDefines(Map.copyOf(b.defines), Set.copyOf(b.flags));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, Identifier> getShaders() {
        return shaders;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public List<VertexBinding> getVertexFormatBindings() {
        return vertexBindings;
    }

    public VertexBinding getVertexFormatBinding(int index) {
        return vertexBindings.get(index);
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public static class Builder {
        private Identifier location;
        private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;
        private final List<VertexBinding> vertexBindings = new ArrayList<>(List.of(new VertexBinding("particle")));
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<String, String> defines = new LinkedHashMap<>();
        private final Set<String> flags = new LinkedHashSet<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            shaders.put(ShaderType.VERTEX, shader);
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            shaders.put(ShaderType.FRAGMENT, shader);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        /**
         * The cull flag is ignored in this stub and the built pipeline does not keep it, unlike
         * the real builder, which records it.
         */
        public Builder withCull(boolean cull) {
            return this;
        }

        /**
         * The color target and its blend are ignored in this stub and the built pipeline does not
         * keep them, unlike the real builder, which records them.
         */
        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexBinding(int index, VertexBinding binding) {
            while (vertexBindings.size() <= index) {
                vertexBindings.add(binding);
            }
            vertexBindings.set(index, binding);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            defines.put(name, Integer.toString(value));
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, Float.toString(value));
            return this;
        }

        public Builder withShaderDefine(String flag) {
            flags.add(flag);
            return this;
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("RenderPipeline without a location");
            }
            return new RenderPipeline(this);
        }
    }
}
