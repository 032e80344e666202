/*
 * Checks CIDRMatcher's prefix matching in IPv4 and IPv6, its refusal of the other family, and its
 * errors for a bad prefix.
 */
package pro.soldario.realip.util.validation.cidr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class CIDRMatcherTest {
    @Test
    void matchesPrefixWithinOneFamily() throws Exception {
        CIDRMatcher v4 = CIDRMatcher.create("32.1.13.0/24");
        // .255 is the last address of the /24, and .14.0 is the first one after it.
        assertTrue(v4.match(InetAddress.getByName("32.1.13.255")));
        assertFalse(v4.match(InetAddress.getByName("32.1.14.0")));
        assertEquals("32.1.13.0/24", v4.toString());

        // /33 cuts inside the third group: 0x7fff has its top bit clear like the network, while
        // 0x8000 has it set.
        CIDRMatcher v6 = CIDRMatcher.create("2001:db8::/33");
        assertTrue(v6.match(InetAddress.getByName("2001:db8:7fff::1")));
        assertFalse(v6.match(InetAddress.getByName("2001:db8:8000::1")));

        // the same leading bytes in the other family
        assertFalse(v4.match(InetAddress.getByName("2001:d01::")));
        assertFalse(v6.match(InetAddress.getByName("32.1.13.184")));

        // IPv4 has only 32 bits, and a missing slash is refused.
        assertThrows(IllegalArgumentException.class, () -> CIDRMatcher.create("32.1.13.0/33"));
        assertThrows(IllegalArgumentException.class, () -> CIDRMatcher.create("32.1.13.0"));
    }
}
