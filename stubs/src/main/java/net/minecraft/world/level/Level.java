// Stand-in for Minecraft's Level (not served here): block states (air by default), block entities, entities, random, time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelReader {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random;
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    // The flat ground that stands for world generation: stone below this y unless set otherwise.
    private final int ground = Integer.getInteger("standin.ground", 64);
    private int topY = ground - 1;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.random = RandomSource.create(seed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) {
            return state;
        }
        return pos.getY() < ground ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * The flags are ignored and no neighbour, shape or client updates are sent, unlike Minecraft,
     * where flags such as 3 choose which of those happen.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return false;
        }
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir() && pos.getY() >= ground) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            topY = Math.max(topY, pos.getY());
        }
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            be.setRemoved();
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof BaseEntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public boolean isLoaded(BlockPos pos) {
        // Every position counts as loaded here, unlike Minecraft, which answers false for
        // positions whose chunk is not loaded.
        return true;
    }

    // The y just above the highest block of the column that the heightmap type counts (getMinY() when none).
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = topY; y >= getMinY(); y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (countsFor(type, state, new BlockPos(x, y, z))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    private boolean countsFor(Heightmap.Types type, BlockState state, BlockPos pos) {
        if (state.isAir()) {
            return false;
        }
        boolean solid = !state.getCollisionShape(this, pos).isEmpty();
        if (type == Heightmap.Types.MOTION_BLOCKING) {
            return solid || !state.getFluidState().isEmpty();
        }
        if (type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) {
            return (solid || !state.getFluidState().isEmpty()) && !(state.getBlock() instanceof LeavesBlock);
        }
        if (type == Heightmap.Types.OCEAN_FLOOR_WG) {
            return solid;
        }
        return true;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        // Any non-air block above blocks the sky here, even glass, unlike Minecraft, which decides
        // by the sky light reaching the position.
        for (int y = pos.getY(); y <= topY; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                return false;
            }
        }
        return true;
    }

    public boolean isRainingAt(BlockPos pos) {
        // It never rains here, unlike Minecraft, which checks the weather, whether the position
        // sees the sky and the biome's precipitation.
        return false;
    }

    // Night, with the day time taken as the game time.
    public boolean isDarkOutside() {
        long time = gameTime % 24000L;
        return time >= 13000L && time < 23000L;
    }

    // Steps through the blocks along the ray and returns the first hit on a block's shape, or a miss at the end.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(d.x);
        int stepY = (int) Math.signum(d.y);
        int stepZ = (int) Math.signum(d.z);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.x);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.y);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.z);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos);
                if (hit != null) {
                    return hit;
                }
            }
            if (maxX <= maxY && maxX <= maxZ) {
                if (maxX > 1.0) {
                    break;
                }
                x += stepX;
                maxX += deltaX;
            } else if (maxY <= maxZ) {
                if (maxY > 1.0) {
                    break;
                }
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0) {
                    break;
                }
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, nearest(from.subtract(to)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x);
        double ay = Math.abs(v.y);
        double az = Math.abs(v.z);
        if (ax >= ay && ax >= az) {
            return v.x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return v.y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // True when no block collision shape overlaps the box (entities are not checked).
    public boolean noCollision(Entity entity, AABB box) {
        return noCollision(box);
    }

    public boolean noCollision(AABB box) {
        int x0 = (int) Math.floor(box.minX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7);
        int x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // True when the state's collision shape at pos overlaps no entity.
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos.getX(), pos.getY(), pos.getZ());
            for (Entity e : entities) {
                if (!e.isRemoved() && e.getBoundingBox().intersects(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            if (e.getType() == type && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test((T) e)) {
                found.add((T) e);
            }
        }
        return found;
    }

    public List<? extends Player> players() {
        List<Player> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.isRemoved()) {
                found.add(p);
            }
        }
        return found;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    // The nearest player within maxDistance (any distance when negative) that passes the filter, or null.
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1.0;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) {
                continue;
            }
            double sq = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || sq < maxDistance * maxDistance) && (bestSq < 0.0 || sq < bestSq)) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance,
                e -> !((Player) e).isSpectator());
    }

    // ---- sound and particles: not played or shown here

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
