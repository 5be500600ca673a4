package ru.cyvovex.slauncher.model.game.mod;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

// Опциональный мод: его конфликты и зависимости перечислены по id других модов.
@Data
public class OptionalMod {

    private String id;

    private List<String> conflicts = new ArrayList<>();

    private List<String> dependencies = new ArrayList<>();

}
