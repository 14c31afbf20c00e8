/*
 * Writes the private static field state of TamperGuard by reflection, so a test picks the cached
 * gate outcome without running the checks.
 */
package com.ralnevik.hamdastm;

import java.lang.reflect.Field;

/** Sets TamperGuard's cached state, as only a test may: 0 unknown, 1 pass, 2 fail. */
final class Gate {
    private Gate() {}

    static void set(int state) throws Exception {
        Field f = TamperGuard.class.getDeclaredField("state");
        f.setAccessible(true);
        f.setInt(null, state);
    }
}
