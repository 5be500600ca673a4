package ru.cyvovex.bootstrap.service;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import ru.cyvovex.bootstrap.Bootstrap;

// Базовый класс сервисов бутстрапа.
@Getter
@RequiredArgsConstructor
public abstract class AbstractService {

    // Бутстрап, которому принадлежит сервис
    private final Bootstrap bootstrap;

}
