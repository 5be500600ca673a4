// Example of a caller of OptionalModList: reads a JSON list of mods and prints the conflicts and the
// dependencies of one of them.
// java -cp target/bootstrap.jar examples/OptionalModsExample.java examples/mods.json shaders
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.slauncher.model.game.mod.OptionalMod;
import ru.cyvovex.slauncher.model.game.mod.OptionalModList;

public class OptionalModsExample {

    public static void main(String[] args) throws Exception {
        final OptionalModList mods = Jackson.getMapper().readValue(new File(args[0]), OptionalModList.class);
        final OptionalMod mod = mods.stream()
                .filter(optionalMod -> optionalMod.getId().equals(args[1]))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No mod " + args[1] + " in " + args[0]));
        System.out.println("Conflicts of " + mod.getId() + ": " + ids(mods.findConflictsFor(mod)));
        System.out.println("Dependencies of " + mod.getId() + ": " + ids(mods.findDependenciesFor(mod)));
    }

    private static List<String> ids(List<OptionalMod> mods) {
        return mods.stream().map(OptionalMod::getId).collect(Collectors.toList());
    }
}
