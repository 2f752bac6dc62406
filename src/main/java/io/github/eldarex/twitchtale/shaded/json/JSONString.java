/*
 * Contract for objects that render their own JSON text through toJSONString.
 */
package io.github.eldarex.twitchtale.shaded.json;

public interface JSONString {

    public String toJSONString();
}
