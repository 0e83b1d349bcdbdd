/*
 * Registers the boss content shared across the mod while the class initialises: sound events,
 * ritual input items, the void pedestal, one altar block per Ritual plus three ritual fixtures,
 * the altar block entity type and one essence item per boss id. Every item and block item made
 * through item() or block() is appended to TAB, which the creative tab created in register() reads
 * each time it is displayed. Static fields initialise in source order, so TAB must stay first and
 * the altar loop must come before the block entity type. register() then runs the other
 * subsystems' registrations and hooks the dragon ritual onto End level ticks.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.dragon.DragonRitual;
import com.talmemex.mysticalterrain.boss.dragon.VoidPedestalBlock;
import com.talmemex.mysticalterrain.boss.ritual.FrostBellBlock;
import com.talmemex.mysticalterrain.boss.ritual.GloomBrazierBlock;
import com.talmemex.mysticalterrain.boss.ritual.Ritual;
import com.talmemex.mysticalterrain.boss.ritual.RitualAltarBlock;
import com.talmemex.mysticalterrain.boss.ritual.RitualAltarBlockEntity;
import com.talmemex.mysticalterrain.boss.ritual.RunePillarBlock;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
import com.talmemex.mysticalterrain.gear.MysticGear;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registration for the boss sounds, shared items, ritual blocks and the creative tab.
 */
@SuppressWarnings("SameParameterValue")
public final class MysticalBosses {

    /**
     * Declared before every item() and block() call in the initialisers below; if it were moved
     * lower, it would still be null when they add to it.
     */
    private static final List<Item> TAB = new ArrayList<>();

    /**
     * Registered while the class initialises, before register() calls BossSounds.register, so a
     * matching path in the sounds list file reuses these events.
     */
    public static final SoundEvent DRAGON_ROAR = sound("boss.dragon.roar");
    public static final SoundEvent DRAGON_SLAM = sound("boss.dragon.slam");
    public static final SoundEvent DRAGON_CHANNEL = sound("boss.dragon.channel");
    public static final SoundEvent DRAGON_SUMMON = sound("boss.dragon.summon");
    public static final SoundEvent RITUAL_ACTIVATE = sound("boss.ritual.activate");

    public static final Item EYE_OF_THE_VOID = item("eye_of_the_void", Item::new,
            new Item.Properties().rarity(Rarity.EPIC).stacksTo(16));

    /**
     * Hardness -1 makes the pedestal unbreakable; its light level is 10 when the EYE property is
     * set and 3 otherwise.
     */
    public static final Block VOID_PEDESTAL = block("void_pedestal", VoidPedestalBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(-1.0F, 3600000.0F).noLootTable()
                    .sound(SoundType.STONE).pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(state -> state.getValue(VoidPedestalBlock.EYE) ? 10 : 3));

    // ===== Ritual inputs
    public static final Item CINDER_HEART = item("cinder_heart", Item::new,
            new Item.Properties().rarity(Rarity.RARE).fireResistant());
    public static final Item PRIMAL_EGG = item("primal_egg", Item::new,
            new Item.Properties().rarity(Rarity.RARE).stacksTo(1));
    public static final Item DROWNED_IDOL = item("drowned_idol", Item::new, new Item.Properties().rarity(Rarity.RARE));
    /** The four canopic jars, indexed by {@link #jarIndex}. */
    public static final Item[] CANOPIC_JARS = {
            item("jackal_canopic_jar", Item::new, new Item.Properties().rarity(Rarity.RARE).stacksTo(1)),
            item("falcon_canopic_jar", Item::new, new Item.Properties().rarity(Rarity.RARE).stacksTo(1)),
            item("baboon_canopic_jar", Item::new, new Item.Properties().rarity(Rarity.RARE).stacksTo(1)),
            item("human_canopic_jar", Item::new, new Item.Properties().rarity(Rarity.RARE).stacksTo(1)),
    };
    public static final Item SPORE_HEART = item("spore_heart", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item STARLIGHT_VIAL = item("starlight_vial", Item::new,
            new Item.Properties().rarity(Rarity.EPIC).stacksTo(16));

    /** One ritual altar block per ritual. */
    public static final Map<Ritual, Block> ALTARS = new EnumMap<>(Ritual.class);

    public static final Block FROST_BELL;
    public static final Block GLOOM_BRAZIER;
    public static final Block RUNE_PILLAR;
    public static final BlockEntityType<RitualAltarBlockEntity> ALTAR_ENTITY;

    static {
        for (Ritual ritual : Ritual.values()) {
            // Each altar block captures its Ritual and is registered as <ritual id>_altar. Its
            // light starts at 4 and rises by 2 per STAGE, so stage 3 gives 10.
            ALTARS.put(ritual, block(ritual.id() + "_altar", p -> new RitualAltarBlock(ritual, p),
                    fixture(MapColor.COLOR_BLACK)
                            .lightLevel(state -> 4 + state.getValue(RitualAltarBlock.STAGE) * 2)));
        }
        FROST_BELL = block("frost_bell", FrostBellBlock::new, fixture(MapColor.ICE).sound(SoundType.GLASS)
                .lightLevel(state -> 6));
        GLOOM_BRAZIER = block("gloom_brazier", GloomBrazierBlock::new, fixture(MapColor.COLOR_PURPLE)
                .sound(SoundType.LANTERN).lightLevel(state -> state.getValue(GloomBrazierBlock.LIT) ? 12 : 0));
        RUNE_PILLAR = block("rune_pillar", RunePillarBlock::new, fixture(MapColor.COLOR_CYAN)
                .sound(SoundType.DEEPSLATE_BRICKS).lightLevel(state -> state.getValue(RunePillarBlock.CHARGED) ? 13 : 3));
        // Built from ALTARS.values(), so it covers exactly the altars registered in the loop
        // above; placed before that loop, it would apply to no block.
        ALTAR_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                MysticalTerrain.id("ritual_altar"),
                FabricBlockEntityTypeBuilder.create(RitualAltarBlockEntity::new, ALTARS.values().toArray(Block[]::new)).build());
    }

    /** Shared properties of the unbreakable, immovable ritual blocks; only the map colour varies. */
    private static BlockBehaviour.Properties fixture(MapColor color) {
        // Hardness -1 with resistance 3600000 matches bedrock's values, so the block can be
        // neither mined nor blown up; noOcclusion stops these blocks from hiding the faces of
        // neighbouring blocks.
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1.0F, 3600000.0F)
                .noLootTable().pushReaction(PushReaction.IMMOVEABLE).noOcclusion();
    }

    /** @return the canopic jar's index (0–3), or -1 when {@code stack} is not one of them. */
    public static int jarIndex(ItemStack stack) {
        // Returns the index of the first jar the stack matches; an empty or unrelated stack falls
        // through to -1.
        for (int i = 0; i < CANOPIC_JARS.length; i++) {
            if (stack.is(CANOPIC_JARS[i])) {
                return i;
            }
        }
        return -1;
    }

    /** One essence item per boss. */
    public static final Map<String, Item> ESSENCES = new LinkedHashMap<>();

    static {
        // Runs after ESSENCES is created because static initialisers run in source order. The
        // LinkedHashMap keeps the BOSSES order, so pyraxis_essence comes first.
        for (String id : BossSounds.BOSSES) {
            ESSENCES.put(id, item(id + "_essence", Item::new,
                    new Item.Properties().rarity(Rarity.EPIC).fireResistant()));
        }
    }

    private MysticalBosses() {
    }

    /** Adds an item to the shared creative tab. */
    public static void addToTab(Item item) {
        // Items added here after the tab is built still show, because displayItems reads TAB only
        // when the tab is displayed.
        TAB.add(item);
    }

    public static void register() {
        // BossSounds.register runs before the entity, mob, gear and command registrations, since
        // BossSounds.of throws until it has filled its table.
        VfxParticles.register();
        BossSounds.register();
        BossEntities.register();
        RealmMobs.register();
        MysticGear.register();
        BossCommand.register();

        // The tab keeps no list of its own; it streams TAB in insertion order, so entries appear
        // in the order they were registered.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
                MysticalTerrain.id("bosses"), FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.mysticalterrain.bosses"))
                        .icon(() -> new ItemStack(EYE_OF_THE_VOID))
                        .displayItems((params, entries) -> TAB.forEach(entries::accept))
                        .build());
        // Fires after each level's tick on the server. Only the End passes the check, so
        // DragonRitual.tick runs once per End tick and never in any other dimension.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (level.dimension() == Level.END) {
                DragonRitual.tick(level);
            }
        });
    }

    /**
     * Registers directly, without first looking for an existing event as BossSounds.sound does; it
     * runs during class initialisation, ahead of BossSounds.register.
     */
    private static SoundEvent sound(String name) {
        Identifier id = MysticalTerrain.id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    static <T extends Item> T item(String name, Function<Item.Properties, T> factory,
                                   Item.Properties properties) {
        // The key is stored on the properties before the factory runs, so the item is constructed
        // already carrying its registry id; the item is then added to TAB.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(name));
        T item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
        TAB.add(item);
        return item;
    }

    public static <T extends Block> T block(String name, Function<BlockBehaviour.Properties, T> factory,
                                     BlockBehaviour.Properties properties) {
        // Registers the block and a BlockItem under the same name. The item uses the block's
        // description prefix, so both share one translation key, and only the item goes into TAB.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, MysticalTerrain.id(name));
        T block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(name));
        TAB.add(Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix())));
        return block;
    }
}
