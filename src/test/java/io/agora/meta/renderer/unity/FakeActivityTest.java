/*
 * Checks that FakeActivity can be rebound: reset returns false for null or for the Activity it
 * already wraps, returns true for a different one, and afterwards get, getWindow, getWindowManager
 * and getSystemService all answer from the new Activity.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FakeActivityTest extends BridgeTestBase {

    @Test
    public void resetTakesOnlyANewActivityAndRoutesCallsToIt() {
        FakeActivity fake = new FakeActivity(activity);
        assertFalse(fake.reset(null));
        // Passing the same Activity again is refused, so true means the target really changed.
        assertFalse(fake.reset(activity));
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(fake.reset(other));
        assertSame(other, fake.get());
        assertSame(other.getWindow(), fake.getWindow());
        assertSame(other.getWindowManager(), fake.getWindowManager());
        assertSame(other.getSystemService(Context.WINDOW_SERVICE), fake.getSystemService(Context.WINDOW_SERVICE));
    }
}
