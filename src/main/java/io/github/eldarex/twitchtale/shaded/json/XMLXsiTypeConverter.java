/*
 * Single-method generic conversion from a string value to a T.
 */
package io.github.eldarex.twitchtale.shaded.json;

public interface XMLXsiTypeConverter<T> {

    T convert(String value);

}
