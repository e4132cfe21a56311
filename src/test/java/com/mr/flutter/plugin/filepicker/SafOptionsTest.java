/*
 * Checks how SafOptions.Companion.from turns a map of channel arguments, or null, into SafOptions,
 * comparing against the five-argument constructor and reading getAccessName and getPersistsGrant
 * on the results.
 */
package com.mr.flutter.plugin.filepicker;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class SafOptionsTest {
    @Test
    public void fromAppliesTheDefaultsAndTypeRules() {
        assertEquals(new SafOptions(false, false, false, true, true), SafOptions.Companion.from(null));
        assertEquals("readOnly", SafOptions.Companion.from(null).getAccessName());

        SafOptions granted = SafOptions.Companion.from(Map.of("grant", "lifetime", "access", "readWrite",
                "autoPersist", "yes", "copyToCache", false));
        assertEquals(new SafOptions(true, true, true, true, false), granted);
        assertEquals(true, granted.getPersistsGrant());
        assertEquals("readWrite", granted.getAccessName());

        // Wrong-typed values give other flags than a null map does.
        SafOptions wrongTypes = SafOptions.Companion.from(Map.of("grant", 1, "access", true,
                "autoPersist", false, "copyToCache", "no"));
        assertEquals(new SafOptions(true, false, false, false, true), wrongTypes);
        // autoPersist false keeps persistsGrant false even with a lifetime grant.
        assertEquals(false, SafOptions.Companion.from(Map.of("grant", "lifetime", "autoPersist", false)).getPersistsGrant());
    }
}
