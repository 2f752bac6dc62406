/*
 * Parser settings subclass whose overrides narrow return types to JSONParserConfiguration, and
 * clone builds a fresh instance with default settings.
 */
package io.github.eldarex.twitchtale.shaded.json;

public class JSONParserConfiguration extends ParserConfiguration {

    @Override
    protected JSONParserConfiguration clone() {
        return new JSONParserConfiguration();
    }

    @Override
    public JSONParserConfiguration withMaxNestingDepth(final int maxNestingDepth) {
        return super.withMaxNestingDepth(maxNestingDepth);
    }
}
