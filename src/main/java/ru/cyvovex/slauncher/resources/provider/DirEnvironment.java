/*
 * Holds a persistence folder name; Lombok generates accessors, equals, hashCode, toString and a
 * builder, and the all-args constructor is package-private.
 */
package ru.cyvovex.slauncher.resources.provider;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class DirEnvironment {

    private String persistenceDir;

}
