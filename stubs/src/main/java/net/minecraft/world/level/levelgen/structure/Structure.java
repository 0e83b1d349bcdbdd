// Stand-in for Minecraft's Structure (not served here): finds where a structure starts from a generation context.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    // The host's entry: asks the structure where it starts, if anywhere.
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        // The start comes back without a biome check; Minecraft keeps it only when the biome at
        // that position passes the context's validBiome test.
        return findGenerationPoint(context);
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    // Placement settings; data pack fields are not served, so it has none.
    public record StructureSettings() {
        public static final MapCodec<StructureSettings> CODEC = new MapCodec<>() {
            @Override
            public StructureSettings decode(Map<String, Object> input) {
                return new StructureSettings();
            }

            @Override
            public void encode(StructureSettings value, Map<String, Object> output) {
            }
        };
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
                                    LevelHeightAccessor heightAccessor, RandomSource random, ChunkPos chunkPos,
                                    Predicate<Holder<Biome>> validBiome) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
