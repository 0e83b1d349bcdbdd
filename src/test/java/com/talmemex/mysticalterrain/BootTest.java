/*
 * Checks that booting the test host registers one particle type per VfxParticles kind, under
 * "vfx_" plus the kind name in lower case. It also checks for the three clientbound play payload
 * types for effects, casts and boss state.
 */
package com.talmemex.mysticalterrain;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.FxPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootRegistersParticleAndPayloadTypes() {
        TestHost.server();
        for (VfxParticles.Kind kind : VfxParticles.Kind.values()) {
            var id = MysticalTerrain.id("vfx_" + kind.name().toLowerCase());
            // assertSame requires the registry to hold the very object that VfxParticles.type
            // returns, not just some entry under that id.
            assertSame(VfxParticles.type(kind), BuiltInRegistries.PARTICLE_TYPE.getOptional(id).orElseThrow());
        }
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(FxPayload.TYPE));
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(VfxCastPayload.TYPE));
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(BossStatePayload.TYPE));
    }
}
