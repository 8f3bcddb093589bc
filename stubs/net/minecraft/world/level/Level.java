// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * A level: blocks in a map (absent = air), block entities, entities, game rules, time.
 * Sounds, particles, block-breaking progress and block updates to clients do nothing.
 */
public abstract class Level implements LevelAccessor {
    /**
     * Build limits are fixed here for every dimension, while in the game they come from the
     * dimension type, so the Nether spans 0 to 256.
     */
    private static final int MIN_Y = -64, MAX_Y = 320;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    /** Stand-in: one tick of time. */
    public void tick() { gameTime++; dayTime++; entities().forEach(Entity::m_8119_); }

    /** Stand-in: the blocks that are not air (the host saves them with the world). */
    public Map<BlockPos, BlockState> blocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** Stand-in: take an entity out (a player logging out). */
    public void removeEntity(Entity e) { entities.remove(e); }

    public boolean m_5776_() { return f_46443_; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public GameRules m_46469_() { return gameRules; }

    public Scoreboard m_6188_() { return scoreboard; }

    public long m_46467_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    @Override
    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** setBlock: a new block gets its block entity (chest, sign), the old one's goes. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            BlockEntity be = state.m_60734_().newBlockEntity(key, state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(key, be);
            }
        }
        return old != state;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** destroyBlock: air in its place; with drop, the block's item is dropped there. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState old = m_8055_(pos);
        if (old.m_60795_()) return false;
        m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // The drop is always one item of the block itself, and a waterlogged block leaves air; the
        // game rolls the block's loot table and leaves the block's fluid behind.
        if (drop) m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, new ItemStack(old.m_60734_())));
        return true;
    }

    public boolean m_46749_(BlockPos pos) { return true; }

    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) { return new ChunkAccess(); }

    public int m_141937_() { return MIN_Y; }

    /** canSeeSky: nothing but air above. */
    public boolean m_45527_(BlockPos pos) {
        // Any non-air block above, glass included, hides the sky here; the game instead asks
        // whether the sky light at the position is at full level.
        for (int y = pos.m_123342_() + 1; y < MAX_Y; y++) if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        return true;
    }

    /** getHeight: one above the highest non-air block of the column (MIN_Y if none). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type counts every non-air block; in the game
        // each type counts only its own kinds of block.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        return MIN_Y;
    }

    /** clip: walks the blocks along the ray; the first non-air block is hit. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to;
        double[] o = { a.f_82479_, a.f_82480_, a.f_82481_ }, d = { b.f_82479_ - o[0], b.f_82480_ - o[1], b.f_82481_ - o[2] };
        int[] cell = new int[3], step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * tDelta[i];
        }
        double t = 0;
        int axis = -1;
        while (t <= 1) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (!m_8055_(pos).m_60795_()) {
                Direction face = axis < 0 ? Direction.UP : FACES[axis][step[axis] > 0 ? 0 : 1];
                return new BlockHitResult(new Vec3(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t), face, pos, axis < 0);
            }
            axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[axis];
            tMax[axis] += tDelta[axis];
            cell[axis] += step[axis];
        }
        // A miss always faces UP here, while the game uses the direction nearest to the reverse of
        // the ray.
        return BlockHitResult.m_82426_(b, Direction.UP, BlockPos.m_274561_(b.f_82479_, b.f_82480_, b.f_82481_));
    }

    private static final Direction[][] FACES = { { Direction.WEST, Direction.EAST }, { Direction.DOWN, Direction.UP }, { Direction.NORTH, Direction.SOUTH } };

    /**
     * An entity already in the list still gives true here, while the game's server level refuses a
     * repeated UUID and gives false.
     */
    public boolean m_7967_(Entity e) {
        if (!entities.contains(e)) entities.add(e);
        return true;
    }

    /** Stand-in: the live entities (removed ones dropped). */
    public List<Entity> entities() {
        entities.removeIf(Entity::m_213877_);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }

    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) if (cls.isInstance(e) && box.m_82390_(e.m_20182_()) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6443_(Entity.class, box, e -> e != except); }

    public Entity m_6815_(int id) {
        for (Entity e : entities()) if (e.m_19879_() == id) return e;
        return null;
    }

    public Player m_46003_(UUID id) {
        for (Entity e : entities()) if (e instanceof Player p && p.m_20148_().equals(id)) return p;
        return null;
    }

    /** holderLookup: the block registry (the only one the mod asks for); others know nothing. */
    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return key.equals(Registries.f_256747_) ? (HolderLookup<T>) BuiltInRegistries.f_256975_.m_255303_() : id -> null;
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent e, SoundSource src, float volume, float pitch) { }

    public void m_7785_(double x, double y, double z, SoundEvent e, SoundSource src, float volume, float pitch, boolean distanceDelay) { }

    public void m_5898_(Player p, int type, BlockPos pos, int data) { }

    public void m_6801_(int breakerId, BlockPos pos, int progress) { }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }
}
