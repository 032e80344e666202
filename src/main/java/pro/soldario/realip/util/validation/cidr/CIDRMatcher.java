/*
 * Parses a CIDR string once into network bytes and a prefix length, then compares addresses bit by
 * bit over the prefix; an address of the other family never matches.
 */
package pro.soldario.realip.util.validation.cidr;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CIDRMatcher {
    private final String cidr;
    private final byte[] network;
    private final int prefixLength;

    private CIDRMatcher(String cidr, byte[] network, int prefixLength) {
        this.cidr = cidr;
        this.network = network;
        this.prefixLength = prefixLength;
    }

    public static CIDRMatcher create(String cidr) throws UnknownHostException {
        int slash = cidr.indexOf('/');
        if (slash == -1) {
            throw new IllegalArgumentException("Missing prefix length: " + cidr);
        }

        // A prefix that is not a number throws NumberFormatException.
        byte[] network = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
        int prefixLength = Integer.parseInt(cidr.substring(slash + 1));
        if (prefixLength < 0 || prefixLength > network.length * 8) {
            throw new IllegalArgumentException("Invalid prefix length: " + cidr);
        }
        return new CIDRMatcher(cidr, network, prefixLength);
    }

    public boolean match(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (bytes.length != network.length) {
            return false;
        }

        // Bit 10 sits in byte 1 under mask 0x80 >> 2 = 0x20. Bits after the prefix are never
        // compared, and /0 matches every address of the family.
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((bytes[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return cidr;
    }
}
