package com.talmemex.mysticalterrain.building;

/**
 * The choices sampled for one building: the seed of its details, its horizontal half-size and
 * its number of storeys.
 */
public record BuildingParams(long seed, int reach, int storeys) {
}
