/*
 * Base for one boss's gear. A subclass's weapons() and armor() run lazily, on the first call to
 * weaponKits or armorKit, and the built flag makes them run once. Kits made through weapon() are
 * appended in order and handed out as a read-only view. The single armor kit is created with the
 * arsenal and filled in by armor().
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One boss's gear: its weapon kits and its armor set. A subclass declares them in {@link #weapons()}
 * and {@link #armor(ArmorKit)}, which run once, before anything reads the kits.
 */
public abstract class Arsenal {
    private final String boss;
    private final String armorModel;
    private final Vfx.Palette palette;
    private final List<WeaponKit> weapons = new ArrayList<>();
    private final ArmorKit armor = new ArmorKit(this);
    private boolean built;

    protected Arsenal(String boss, String armorModel, Vfx.Palette palette) {
        this.boss = boss;
        this.armorModel = armorModel;
        this.palette = palette;
    }

    protected abstract void weapons();

    protected abstract void armor(ArmorKit set);

    /** A new weapon kit of this arsenal, in declaration order. */
    protected WeaponKit weapon(String id, float damage, float speed) {
        WeaponKit kit = new WeaponKit(this, id, damage, speed);
        weapons.add(kit);
        return kit;
    }

    private void build() {
        if (!built) {
            // The flag is set before the calls, so a declaration that reads weaponKits() or
            // armorKit() does not start the declarations again.
            built = true;
            weapons();
            armor(armor);
        }
    }

    public String boss() {
        return boss;
    }

    public String armorModel() {
        return armorModel;
    }

    public Vfx.Palette palette() {
        return palette;
    }

    public List<WeaponKit> weaponKits() {
        build();
        // Callers cannot add to the view, but it still reflects the backing list.
        return Collections.unmodifiableList(weapons);
    }

    public ArmorKit armorKit() {
        build();
        return armor;
    }
}
