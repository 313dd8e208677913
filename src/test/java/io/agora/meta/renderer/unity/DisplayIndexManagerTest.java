/*
 * Checks DisplayIndexManager's pool: allocate hands out slots 1 to 7 in order and -1 once none is
 * left, recycle ignores out-of-range values such as -1 and 8, and a recycled slot is the next one
 * handed out.
 */
package io.agora.meta.renderer.unity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class DisplayIndexManagerTest {

    @Test
    public void handsOutSlotsOneToSevenAndTakesBackOnlyValidOnes() {
        DisplayIndexManager manager = ReflectionHelpers.callConstructor(DisplayIndexManager.class);
        for (int slot = 1; slot <= 7; slot++) {
            assertEquals(slot, manager.allocate());
        }
        assertEquals(-1, manager.allocate());
        manager.recycle(-1);
        manager.recycle(8);
        assertEquals(-1, manager.allocate());
        manager.recycle(4);
        assertEquals(4, manager.allocate());
    }
}
