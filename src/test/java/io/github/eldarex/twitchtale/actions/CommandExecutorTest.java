/*
 * Checks which steps CommandExecutor sends to the command manager and which to
 * InternalActionHandler, using the StreamerSteps host with Alice online.
 */
package io.github.eldarex.twitchtale.actions;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandExecutorTest extends StreamerSteps {

    @Test
    void aStepThatIsNotTtGoesToTheCommandManager() {
        // The math results show unary minus after an operator: 2*-3 = -6, 2^-1 = 0.5, 2--3 = 5.
        step("say hello {math:2+3} {math:2*-3} {math:2^-1} {math:2--3}");
        assertTrue(host.output().contains("[Alice] hello 5 -6 0.5 5"), host.output());
    }

    @Test
    void ttStepsNeverReachTheCommandManagerEvenWhenTheyFail() {
        // An unknown action, a number that does not parse and too many arguments all raise
        // IllegalArgumentException and are logged as invalid. An amount of 0 parses, but the give
        // call returns false.
        step("TT nonsense");
        step("tt give Torch many");
        step("tt clear now");
        step("tt give Torch 0");
        String out = host.output();
        assertFalse(out.contains("Unknown command"));
        for (String line : new String[] {"TT nonsense", "tt give Torch many", "tt clear now"}) {
            assertTrue(out.contains("Invalid internal action for Alice: " + line), line);
        }
        assertTrue(out.contains("Internal action failed for Alice: tt give Torch 0"));
        // Nothing was given, so the hotbar stays empty.
        assertEquals("[]", inv(HOTBAR).toString());
    }
}
