/*
 * Holds optional mods and answers two lookups by id. A conflict counts if either mod lists the
 * other, so conflicts are symmetric. Dependencies are one-way: the result is the list members
 * whose ids the given mod lists.
 */
package ru.cyvovex.slauncher.model.game.mod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OptionalModList extends ArrayList<OptionalMod> {

    public List<OptionalMod> findConflictsFor(final OptionalMod mod) {
        return this.stream()
                .filter(optionalMod -> optionalMod.getConflicts().contains(mod.getId()) || mod.getConflicts().contains(optionalMod.getId()))
                .collect(Collectors.toList());
    }

    public List<OptionalMod> findDependenciesFor(final OptionalMod mod) {
        return this.stream()
                .filter(optionalMod -> mod.getDependencies().contains(optionalMod.getId()))
                .collect(Collectors.toList());
    }
}
