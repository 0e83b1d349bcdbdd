/*
 * Drives each boss ritual inside the running server. A player right-clicks the altar and its
 * fixtures through click(), the overworld is ticked by hand, and the altar block's STAGE value is
 * read as progress. Stage 6 means the summoning has begun. assertSpawns then ticks 70 more and
 * expects exactly one boss of the ritual's type on the altar, with the stage back at 0. Other
 * tests cover hints, refusals while busy, a wrong bell resetting the order, and the altar
 * resetting once its boss dies or goes missing.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.block.MysticalBlocks;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Each ritual driven by a player's right-clicks on the altar and its fixtures, ticked by the overworld. */
class RitualTest {
    private final ServerLevel level = TestHost.overworld();
    private final BlockPos altar = TestHost.area();
    /**
     * The player stands two blocks east of the altar, at the same height.
     */
    private final ServerPlayer player = TestHost.player("Ritualist", altar.getX() + 2, altar.getY(), altar.getZ());

    private void place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Each ritual has its own altar block, looked up in the ALTARS map.
     */
    private void altar(Ritual ritual) {
        place(altar, MysticalBosses.ALTARS.get(ritual));
    }

    /** The host's right-click: the held item first, then the empty hand when the block passes it on. */
    private InteractionResult click(BlockPos pos, ItemStack held) {
        player.setItemSlot(EquipmentSlot.MAINHAND, held);
        BlockState state = level.getBlockState(pos);
        // Hits the top face at the block centre; both the item call and the empty-hand call get
        // this same hit.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InteractionResult result = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        return result == InteractionResult.TRY_WITH_EMPTY_HAND ? state.useWithoutItem(level, player, hit) : result;
    }

    private InteractionResult click(BlockPos pos, Item item) {
        return click(pos, new ItemStack(item));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    private int stage() {
        return level.getBlockState(altar).getValue(RitualAltarBlock.STAGE);
    }

    private List<MysticalBoss> bosses() {
        // Finds bosses within three blocks of the altar block in every direction.
        return level.getEntitiesOfClass(MysticalBoss.class, new AABB(altar).inflate(3));
    }

    private String lastMessage() {
        // The plain text of the latest chat message. Some tests compare it with a translation key
        // and others with a formatted line, depending on the ritual.
        return player.receivedMessages.getLast().getString();
    }

    /** The spectacle runs 70 ticks, then the ritual's boss stands on the altar. */
    private MysticalBoss assertSpawns(Ritual ritual) {
        assertEquals(6, stage());
        // After 69 ticks no boss may exist yet; the 70th tick must produce it.
        tick(69);
        assertTrue(bosses().isEmpty());
        tick(1);
        List<MysticalBoss> found = bosses();
        assertEquals(1, found.size());
        MysticalBoss boss = found.getFirst();
        assertSame(ritual.boss(), boss.getType());
        // The boss stands at the bottom centre of the block above the altar.
        assertEquals(Vec3.atBottomCenterOf(altar.above()), boss.position());
        assertEquals(0, stage());
        return boss;
    }

    @Test
    void liraelFromThreeMoonpetals() {
        altar(Ritual.LIRAEL);
        // One stack of three is clicked three times and loses one petal per click. The stage goes
        // 1, then 2, then jumps straight to 6 on the third petal.
        ItemStack petals = new ItemStack(MysticalBlocks.MOONPETAL.asItem(), 3);
        for (int i = 1; i <= 3; i++) {
            assertEquals(InteractionResult.SUCCESS, click(altar, petals));
            assertEquals(i == 3 ? 6 : i, stage());
        }
        assertTrue(petals.isEmpty());
        assertSpawns(Ritual.LIRAEL);
    }

    @Test
    void grothmawHatchesFromThePrimalEggAfter200Ticks() {
        altar(Ritual.GROTHMAW);
        click(altar, MysticalBosses.PRIMAL_EGG);
        ItemStack second = new ItemStack(MysticalBosses.PRIMAL_EGG);
        // While the altar already holds an egg, a second egg is refused with FAIL and keeps its
        // count.
        assertEquals(InteractionResult.FAIL, click(altar, second));
        assertEquals(1, second.getCount());
        // The egg takes 200 ticks: at 199 the stage is still 4, and the 200th tick starts the
        // summoning.
        tick(199);
        assertEquals(4, stage());
        tick(1);
        assertSpawns(Ritual.GROTHMAW);
    }

    @Test
    void mycelordGrowsFromTheSporeHeartAfter600Ticks() {
        altar(Ritual.MYCELORD);
        click(altar, MysticalBosses.SPORE_HEART);
        tick(599);
        assertEquals(4, stage());
        tick(1);
        assertSpawns(Ritual.MYCELORD);
    }

    @Test
    void astraelFromTheStarlightVial() {
        altar(Ritual.ASTRAEL);
        // The vial alone starts the summoning at once; no further ticks or clicks are needed
        // before assertSpawns.
        click(altar, MysticalBosses.STARLIGHT_VIAL);
        assertSpawns(Ritual.ASTRAEL);
    }

    @Test
    void sekhmarTakesFourDifferentJarsAndRefusesARepeat() {
        altar(Ritual.SEKHMAR);
        ItemStack jackal = new ItemStack(MysticalBosses.CANOPIC_JARS[0]);
        assertEquals(InteractionResult.SUCCESS, click(altar, jackal));
        ItemStack again = new ItemStack(MysticalBosses.CANOPIC_JARS[0]);
        // Offering the same jar again fails, keeps the item and reports the placed key. The stage
        // stays at 1.
        assertEquals(InteractionResult.FAIL, click(altar, again));
        assertEquals(1, again.getCount());
        assertEquals("ritual.mysticalterrain.sekhmar.placed", lastMessage());
        assertEquals(1, stage());
        for (int i = 1; i < 4; i++) {
            click(altar, MysticalBosses.CANOPIC_JARS[i]);
        }
        assertSpawns(Ritual.SEKHMAR);
    }

    @Test
    void hrimthaneFromFrostBellsRungInOrderAndAWrongBellResets() {
        altar(Ritual.HRIMTHANE);
        // Four bells, each three blocks from the altar: north, east, south and west.
        BlockPos north = altar.offset(0, 0, -3), east = altar.offset(3, 0, 0), south = altar.offset(0, 0, 3),
                west = altar.offset(-3, 0, 0);
        for (BlockPos bell : List.of(north, east, south, west)) {
            place(bell, MysticalBosses.FROST_BELL);
        }
        click(north, ItemStack.EMPTY);
        click(east, ItemStack.EMPTY);
        assertEquals(2, stage());
        // North then east gives stage 2. Ringing west next is out of order and drops the stage
        // back to 0.
        click(west, ItemStack.EMPTY);
        assertEquals(0, stage());
        for (BlockPos bell : List.of(north, east, south, west)) {
            assertEquals(InteractionResult.SUCCESS, click(bell, ItemStack.EMPTY));
        }
        // The last bell rung, fourth in order, carries NUMBER 3.
        assertEquals(3, level.getBlockState(west).getValue(FrostBellBlock.NUMBER));
        assertSpawns(Ritual.HRIMTHANE);
    }

    @Test
    void archonFromFiveRunePillarsChargedWithLapis() {
        altar(Ritual.ARCHON);
        ItemStack lapis = new ItemStack(Items.LAPIS_LAZULI, 5);
        for (int i = 0; i < 5; i++) {
            // Pillars stand four blocks east of the altar, at z offsets -4, -2, 0, 2 and 4.
            BlockPos pillar = altar.offset(4, 0, 2 * i - 4);
            place(pillar, MysticalBosses.RUNE_PILLAR);
            if (i == 4) {
                // Before the fifth pillar is charged, an empty-hand altar click reports the 4/5
                // progress.
                click(altar, ItemStack.EMPTY);
                assertTrue(lastMessage().contains("4/5 Rune Pillars charged"), lastMessage());
            }
            // Each charge uses one lapis, so the stack of five is empty after the last pillar.
            click(pillar, lapis);
            assertTrue(level.getBlockState(pillar).getValue(RunePillarBlock.CHARGED));
        }
        assertTrue(lapis.isEmpty());
        assertSpawns(Ritual.ARCHON);
    }

    /** Lights six gloom braziers around the Hollow Warden altar; the altar's tick then begins the summoning. */
    private List<BlockPos> lightBraziers() {
        altar(Ritual.HOLLOW_WARDEN);
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        List<BlockPos> braziers = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Braziers stand four blocks west of the altar, at z offsets -5, -3, -1, 1, 3 and 5.
            BlockPos brazier = altar.offset(-4, 0, 2 * i - 5);
            place(brazier, MysticalBosses.GLOOM_BRAZIER);
            click(brazier, flint);
            braziers.add(brazier);
        }
        return braziers;
    }

    /** Ticks to the next game tick that is a multiple of the given period. */
    private void tickToMultipleOf(int period) {
        // At game time 47 with period 20 this ticks 13 times, reaching 60. At an exact multiple it
        // ticks a full period rather than zero times.
        tick(period - (int) (level.getGameTime() % period));
    }

    @Test
    void hollowWardenFromSixGloomBraziersLitWithFlintAndSteel() {
        lightBraziers();
        assertEquals("§5[Ritual] §dGloom Brazier lit! (6/6 lit)", lastMessage());
        // The altar only starts the summoning on a 20-tick boundary, so reaching the next one puts
        // it at stage 6 before assertSpawns runs.
        tickToMultipleOf(20);
        assertSpawns(Ritual.HOLLOW_WARDEN);
    }

    @Test
    void clicksWithNothingToDoShowAHint() {
        altar(Ritual.LIRAEL);
        assertEquals(InteractionResult.SUCCESS, click(altar, ItemStack.EMPTY));
        // An empty hand with nothing to do still answers SUCCESS and shows the ritual's hint.
        assertEquals("ritual.mysticalterrain.lirael.hint", lastMessage());
        player.receivedMessages.clear();
        ItemStack lapis = new ItemStack(Items.LAPIS_LAZULI);
        assertEquals(InteractionResult.SUCCESS, click(altar, lapis));
        // A wrong item gets the same hint, is not consumed and leaves the stage at 0.
        assertEquals("ritual.mysticalterrain.lirael.hint", lastMessage());
        assertEquals(1, lapis.getCount());
        assertEquals(0, stage());
        // A further area() position with no altar around it; a bell rung there answers with the
        // no_altar key.
        BlockPos lonelyBell = TestHost.area();
        place(lonelyBell, MysticalBosses.FROST_BELL);
        click(lonelyBell, ItemStack.EMPTY);
        assertEquals("ritual.mysticalterrain.no_altar", lastMessage());
    }

    @Test
    void aDeadBossResetsTheAltarAndPutsOutItsBraziers() {
        List<BlockPos> braziers = lightBraziers();
        click(altar, ItemStack.EMPTY);
        // Matched anywhere in the received messages, not only the last one, since other messages
        // can follow the altar's reply.
        assertTrue(player.receivedMessages.stream().anyMatch(m -> m.getString().contains("All 6 Gloom Braziers burn!")));
        MysticalBoss boss = assertSpawns(Ritual.HOLLOW_WARDEN);
        // Braziers are checked on 40-tick boundaries and stay lit while the boss lives.
        tickToMultipleOf(40);
        assertTrue(level.getBlockState(braziers.getFirst()).getValue(GloomBrazierBlock.LIT));
        boss.kill(level);
        // After the kill, the next 40-tick check puts out every brazier, and the altar then counts
        // 0/6 lit.
        tickToMultipleOf(40);
        for (BlockPos brazier : braziers) {
            assertFalse(level.getBlockState(brazier).getValue(GloomBrazierBlock.LIT));
        }
        click(altar, ItemStack.EMPTY);
        assertTrue(lastMessage().contains("0/6 Gloom Braziers lit"), lastMessage());
    }

    @Test
    void theAltarStaysBusyUntilAMissingBossIsGivenUpOnTheFourthCheck() {
        altar(Ritual.ASTRAEL);
        click(altar, MysticalBosses.STARLIGHT_VIAL);
        ItemStack vial = new ItemStack(MysticalBosses.STARLIGHT_VIAL);
        assertEquals(InteractionResult.FAIL, click(altar, vial));
        assertEquals("ritual.mysticalterrain.busy", lastMessage());
        // discard removes the boss without a death, so the altar only learns of it through its
        // periodic checks.
        assertSpawns(Ritual.ASTRAEL).discard();
        // The first three 40-tick checks still find the altar busy and refuse the vial.
        for (int check = 0; check < 3; check++) {
            tickToMultipleOf(40);
            assertEquals(InteractionResult.FAIL, click(altar, vial));
        }
        tickToMultipleOf(40);
        // On the fourth check the altar gives the missing boss up: the vial is taken and the
        // summoning restarts at stage 6.
        assertEquals(InteractionResult.SUCCESS, click(altar, vial));
        assertEquals(6, stage());
        assertTrue(vial.isEmpty());
    }
}
