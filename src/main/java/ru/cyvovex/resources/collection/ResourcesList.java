/*
 * An ArrayList typed to Resource subtypes that adds no behaviour of its own.
 */
package ru.cyvovex.resources.collection;

import java.util.ArrayList;

import ru.cyvovex.resources.type.Resource;

public class ResourcesList<T extends Resource> extends ArrayList<T> {

}
