/*
 * Checks that MakeCrashClass.CallToCrash schedules a division by zero on the main looper that
 * fires only once three seconds pass, and that DivToZero throws at once.
 */
package com.calrevia.crashtracking;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MakeCrashClassTest {

    @Test
    public void crashesByDivisionByZeroThreeSecondsAfterCallOrAtOnce() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        MakeCrashClass.CallToCrash();
        // Advancing 2999 ms runs nothing yet; the final millisecond reaches the 3000 ms mark, so
        // the task's ArithmeticException surfaces from idleFor.
        looper.idleFor(Duration.ofMillis(2999));
        assertThrows(ArithmeticException.class, () -> looper.idleFor(Duration.ofMillis(1)));

        assertThrows(ArithmeticException.class, MakeCrashClass::DivToZero);
    }
}
