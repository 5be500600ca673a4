/*
 * Parses a four-mod JSON list with the shared Jackson mapper and checks, by id through the ids
 * helper, which mods OptionalModList reports as conflicts or dependencies of a given mod.
 */
package ru.cyvovex.slauncher.model.game.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.cyvovex.jacksonpack.Jackson;

class OptionalModListTest {

    @Test
    void conflictsCountBothWaysAndOnlyDirectDependenciesInTheListAreFound() throws Exception {
        final OptionalModList mods = Jackson.getMapper().readValue("["
                + "{\"id\":\"a\",\"conflicts\":[\"b\"],\"dependencies\":[\"c\",\"missing\"]},"
                + "{\"id\":\"b\",\"conflicts\":[],\"dependencies\":[]},"
                + "{\"id\":\"c\",\"conflicts\":[],\"dependencies\":[\"d\"]},"
                + "{\"id\":\"d\",\"conflicts\":[],\"dependencies\":[]}]", OptionalModList.class);

        assertEquals(List.of("b"), ids(mods.findConflictsFor(mods.get(0))));
        // Only a declares the conflict with b, yet b's lookup also returns a, so conflicts are
        // matched from either side.
        assertEquals(List.of("a"), ids(mods.findConflictsFor(mods.get(1))));
        // Only c comes back: the id missing has no mod in the list, and d, which c depends on, is
        // not followed.
        assertEquals(List.of("c"), ids(mods.findDependenciesFor(mods.get(0))));
    }

    private static List<String> ids(final List<OptionalMod> mods) {
        return mods.stream().map(OptionalMod::getId).collect(Collectors.toList());
    }
}
