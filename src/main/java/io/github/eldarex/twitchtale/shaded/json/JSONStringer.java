/*
 * JSONWriter that writes into an in-memory StringWriter. toString returns the text only when mode
 * is 'd', and otherwise returns null.
 */
package io.github.eldarex.twitchtale.shaded.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {

    public JSONStringer() {
        super(new StringWriter());
    }

    @Override
    public String toString() {
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
