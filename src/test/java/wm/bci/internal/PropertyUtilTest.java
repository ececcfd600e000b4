/*
 * Checks where PropertyUtil.valueOf takes a value from, in order, and how it normalises the value
 * and refuses it.
 */
package wm.bci.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyUtilTest {

    @Test
    void systemPropertyThenPropertiesThenDefault() {
        Properties properties = new Properties();
        properties.setProperty("utf.test.key", "fromProperties");
        // Order of lookup: system property, then the given Properties, then the default.
        assertEquals("fromDefault", PropertyUtil.valueOf("utf.test.none", properties, "fromDefault"));
        assertEquals("fromProperties", PropertyUtil.valueOf("utf.test.key", properties, "fromDefault"));
        System.setProperty("utf.test.key", "fromSystem");
        try {
            assertEquals("fromSystem", PropertyUtil.valueOf("utf.test.key", properties, "fromDefault"));
        } finally {
            // Cleared in finally, so the property does not leak into other tests in the same JVM.
            System.clearProperty("utf.test.key");
        }
    }

    @Test
    void valuesAreNormalisedThenAngleBracketsRefused() {
        // Compatibility normalisation turns the 'fi' ligature into 'fi' and superscript two into
        // '2'.
        assertEquals("fi2", PropertyUtil.valueOf("utf.test.none", "\uFB01\u00B2"));
        assertThrows(IllegalStateException.class, () -> PropertyUtil.valueOf("utf.test.none", "a>b"));
        // a full-width '<' becomes '<' once normalised
        assertThrows(IllegalStateException.class, () -> PropertyUtil.valueOf("utf.test.none", "\uFF1Cb"));
    }
}
