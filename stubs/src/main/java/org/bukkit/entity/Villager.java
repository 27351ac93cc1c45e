// Stand-in of the Bukkit API (not the real server API): a villager with a profession.
package org.bukkit.entity;

public interface Villager extends AbstractVillager {

    Profession getProfession();

    enum Profession {
        FARMER,
        LIBRARIAN
    }
}
