// Stand-in for Minecraft's AttributeMap (not served here): an entity's attribute instances.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.core.Holder;

import org.jspecify.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    public AttributeMap(AttributeSupplier supplier) {
        // Every instance is made up front here; Minecraft creates each one on first lookup.
        this.instances = supplier.createInstances();
    }

    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return inst.getValue();
    }
}
