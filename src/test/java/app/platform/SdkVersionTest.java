/*
 * Checks SdkVersion's Vanilla Ice Cream test against the runner's real Build values and against
 * SDK level and codename pairs forced through reflection. The second test puts back the original
 * values afterwards, because the forced fields are static and would leak into later tests.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkVersionTest {
    /**
     * Overwrites the static Build.VERSION fields and then evaluates the check; the fields stay
     * changed until the caller restores them.
     */
    private static boolean on(int sdk, String codename) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "CODENAME", codename);
        return SdkVersion.INSTANCE.isAtLeastVanillaIceCream();
    }

    @Test
    public void vanillaIceCreamOnApi35() {
        assertTrue(SdkVersion.INSTANCE.isAtLeastVanillaIceCream());
    }

    @Test
    public void previewCodenamesOnApi34AndOlderReleases() {
        int sdk = Build.VERSION.SDK_INT;
        String codename = Build.VERSION.CODENAME;
        try {
            // Trace: on level 34 only the preview codename VanillaIceCream passes, and level 33
            // fails even with that codename.
            assertEquals(false, on(34, "REL"));
            assertEquals(true, on(34, "VanillaIceCream"));
            assertEquals(false, on(34, "UpsideDownCake"));
            assertEquals(false, on(33, "VanillaIceCream"));
        } finally {
            // Runs in finally so the real level and codename come back even when an assertion
            // fails.
            on(sdk, codename);
        }
    }
}
