package com.talmemex.mysticalterrain.tree;

/**
 * One sampled Grand Tree: the trunk's height and half-width, and the radius of the round crown
 * centered on the trunk's top.
 */
public record TreeParams(int height, int trunk, int crown) {
}
