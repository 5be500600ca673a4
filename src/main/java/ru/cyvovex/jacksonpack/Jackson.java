package ru.cyvovex.jacksonpack;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

// Общий ObjectMapper для всего JSON бутстрапа.
public class Jackson {

    @Getter
    private static final ObjectMapper mapper = new ObjectMapper();

}
