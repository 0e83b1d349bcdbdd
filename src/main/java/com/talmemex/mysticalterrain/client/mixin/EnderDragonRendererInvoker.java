/*
 * Mixin invoker that lets other client code call EnderDragonRenderer's static submitRays with a
 * pose stack, animation value, node collector and render type; Mixin replaces the AssertionError
 * body when it applies the interface.
 */
package com.talmemex.mysticalterrain.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(EnderDragonRenderer.class)
public interface EnderDragonRendererInvoker {

    @Invoker("submitRays")
    static void mysticalterrain$submitRays(PoseStack poseStack, float animation, SubmitNodeCollector collector,
                                           RenderType paintedType) {
        throw new AssertionError();
    }
}
