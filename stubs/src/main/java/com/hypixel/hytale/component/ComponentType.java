// Stand-in of the Hytale server API (not the real server): the typed token of one component class.
package com.hypixel.hytale.component;

/** Each component class holds one instance and hands it out from its static getComponentType(). */
public final class ComponentType<S, T> {
}
