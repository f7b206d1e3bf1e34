/*
 * Parses BER-encoded bytes eagerly into a tree of nodes. The constructor reads the identifier, the
 * length and the body at an offset, recursing into children for constructed items and copying the
 * content bytes for primitive ones. Every node keeps the whole input array and its own offset, and
 * getNativeTag and getTotalLength reread header bytes from there. The two static helpers walk the
 * top levels of a key's tree, find an OBJECT IDENTIFIER node and map its dotted OID to an
 * algorithm name. toString renders the tree with indentation.
 */
package com.dorsavo.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class is used to parse BER encoded data such as X509 public keys.
 */
public class BasicEncodingRulesNode implements Iterable<BasicEncodingRulesNode> {

    /**
     * Dotted-decimal OIDs compared with getObjectIdentifier output; EC_KEY and the curve constants
     * are also used as prefixes with startsWith.
     */
    public static String PKCS1 = "1.2.840.113549.1.1";
    public static String RSA_KEY = PKCS1 + ".1";
    public static String DSA_KEY = "1.2.840.10040.4.1";
    public static String EC_KEY = "1.2.840.10045.2.1";
    public static String ECDSA_SIGNATURE = "1.2.840.10045.4";
    public static String EC_PRIME_256V1 = "1.2.840.10045.3.1.7";
    public static String EC_PRIME_CURVE = "1.2.840.10045.3.1";
    public static String EC_NON_PRIME_CURVE = "1.2.840.10045.3.0";
    public static String EC_CURVE = "1.3.132.0";

    /**
     * Given a byte array that contains an X.509 public key, this function parses out and returns the algorithm ("RSA", "DSA", "EC")
     * 
     * @param keyBytes
     *            an X.509 public key
     * @return the key’s algorithm ("RSA", "DSA" or "EC")
     * @throws IllegalArgumentException if the key algorithm is not recognized
     */
    public static String getX509PublicKeyAlgorithm(final byte[] keyBytes) {
        // Malformed input fails in the constructor, either with IllegalArgumentException or with
        // an array index exception when a read runs past the data.
        final BasicEncodingRulesNode outer = new BasicEncodingRulesNode(keyBytes, 0);
        if (outer.isConstructed()) {
            final Iterator<BasicEncodingRulesNode> iterator = outer.iterator();
            // Only the first child (the algorithm identifier) is examined.
            if (iterator.hasNext()) {
                // Scans the children of the first child for tag-6 nodes, and the first recognised
                // OID decides. If that first child is primitive, it has no children, so the loop
                // is skipped and the exception below is thrown.
                for (final BasicEncodingRulesNode child2 : iterator.next()) {
                    if (child2.getNativeTag() == 6) {
                        final String oid = child2.getObjectIdentifier();
                        if (oid.equals(BasicEncodingRulesNode.RSA_KEY)) {
                            return "RSA";
                        }
                        if (oid.equals(BasicEncodingRulesNode.DSA_KEY)) {
                            return "DSA";
                        }
                        if (oid.startsWith(BasicEncodingRulesNode.EC_KEY)) {
                            return "EC";
                        }
                    }
                }
                throw new IllegalArgumentException("X509PublicKey not of a type recognized - no matching OID");
            }
        }
        throw new IllegalArgumentException("X509PublicKey type not recognized - it should be an ASN.1 sequence");
    }

    /**
     * Given a byte array that contains an pkcs8 private key, this function parses out and returns the algorithm ("RSA", "DSA", "EC")
     * 
     * @param keyBytes
     *            a PKCS8 private key
     * @return the key’s algorithm ("RSA", "DSA" or "EC")
     * @throws IllegalArgumentException if the key algorithm is not recognized
     */
    public static String getPkcs8PrivateKeyAlgorithm(final byte[] keyBytes) {
        final BasicEncodingRulesNode outer = new BasicEncodingRulesNode(keyBytes, 0);
        if (outer.isConstructed()) {
            // Unlike the X.509 helper, this searches every top-level child. A primitive child such
            // as a leading INTEGER has an empty children list and is passed over.
            for (final BasicEncodingRulesNode child : outer) {
                for (final BasicEncodingRulesNode child2 : child) {
                    if (child2.getNativeTag() == 6) {
                        final String oid = child2.getObjectIdentifier();
                        if (oid.equals(BasicEncodingRulesNode.RSA_KEY)) {
                            return "RSA";
                        }
                        if (oid.equals(BasicEncodingRulesNode.DSA_KEY)) {
                            return "DSA";
                        }
                        if (oid.startsWith(BasicEncodingRulesNode.EC_KEY)) {
                            return "EC";
                        }
                    }
                }
            }
            throw new IllegalArgumentException("PKCS8 Private Key not of a type recognized - no matching OID");
        }
        throw new IllegalArgumentException("X509PublicKey type not recognized - it should be an ASN.1 sequence");
    }

    /**
     * tagClass is the top two bits of the identifier byte (0 to 3). length is the content length.
     * value is set only for primitive nodes, and children is filled only for constructed ones.
     */
    int tagClass;
    boolean constructed;
    byte[] tag;
    long length;
    byte[] value;

    /**
     * Offset of this node's first identifier byte within data; every node in the tree refers to
     * the same data array.
     */
    int offset;
    byte[] data;

    ArrayList<BasicEncodingRulesNode> children = new ArrayList<BasicEncodingRulesNode>();

    BasicEncodingRulesNode(final byte[] data, final int offset) {
        this.data = data;
        this.offset = offset;
        // For example, 0x30 gives class 0, the constructed bit 0x20 set, and low bits 0x10.
        tagClass = (data[offset] >>> 6) & 0x3;
        constructed = (data[offset] & 0x20) != 0;
        tag = this.readTag(offset);
        int bodyOff = offset + getTagLength(offset);
        length = readLength(bodyOff);

        // Parse the body of the item.
        bodyOff += getLengthFieldSize(bodyOff);
        if (constructed) {
            // Parses children until their total lengths reach the declared length. If a child ends
            // past it, the node throws: with length 5 and two 3-byte children, clen reaches 6 and
            // parsing fails. A length byte of 0x80 reads as 0, so no children are parsed.
            for (int clen = 0; clen < length;) {
                final BasicEncodingRulesNode item = new BasicEncodingRulesNode(data, bodyOff);
                children.add(item);
                final int subLen = item.getTotalLength();
                bodyOff += subLen;
                clen += subLen;
                if (clen > length) {
                    throw new IllegalArgumentException("BER constructed length too short");
                }
            }
        } else {
            value = readValue(bodyOff, length);
            bodyOff += length;
        }
    }

    public boolean isConstructed() {
        return constructed;
    }

    public byte[] getTag() {
        return tag;
    }

    public int getNativeTag() {
        // Uses only the low five bits and ignores the class bits. A multi-byte identifier
        // therefore reads as 0x1F here.
        return data[offset] & 0x1F;
    }

    public long getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    public int getTotalLength() {
        // Identifier bytes plus length-field bytes plus content. For 30 03 02 01 05 this is 1 + 1
        // + 3 = 5, which the parent adds to its running offset.
        return tag.length + getLengthFieldSize(offset + tag.length) + (int) length;
    }

    public String getObjectIdentifier() {
        if (getNativeTag() != 6) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        // The first content byte packs the first two arcs as 40*X+Y, so 0x2A (42) yields "1.2".
        // Later arcs are base-128 with 0x80 marking continuation: 0x86 0x48 gives (6<<7)|0x48 =
        // 840.
        sb.append(((int) value[0] & 0xFF) / 40);
        sb.append(".");
        sb.append(((int) value[0] & 0xFF) % 40);
        for (int i = 1; i < value.length; i++) {
            long sub = 0;
            // The inner loop advances i over continuation bytes, and the outer loop's i++ then
            // steps past the arc's final byte.
            while ((value[i] & 0x80) != 0) {
                sub = (sub << 7) | value[i] & 0x7F;
                i++;
            }
            sub = (sub << 7) | value[i] & 0x7F;
            sb.append(".");
            sb.append(sub);
        }
        return sb.toString();
    }

    private int getTagLength(int offset) {
        int length = 1;
        // Low bits 0x1F mean the tag continues in following bytes while their 0x80 bit is set. For
        // 1F 81 01 the length is 3.
        if ((data[offset] & 0x1F) == 0x1F) {
            offset++;
            length++;
            while ((data[offset] & 0x80) != 0) {
                length++;
                offset++;
            }
        }
        return length;
    }

    private byte[] readTag(int offset) {
        // The array is sized to the full identifier length, which getTotalLength relies on. The
        // single-byte form stores the low five bits; otherwise the low seven bits of each
        // following byte fill successive slots.
        final byte[] tag = new byte[getTagLength(offset)];
        final byte t0 = (byte) (data[offset] & 0x1F);
        if (tag.length == 1) {
            tag[0] = t0;
        } else {
            offset++;
            for (int i = 0; i < tag.length; i++) {
                tag[i] = (byte) (data[offset] & 0x7F);
                if ((data[offset] & 0x80) == 0) {
                    break;
                }
                offset++;
            }
        }
        return tag;
    }

    private int getLengthFieldSize(final int offset) {
        // The short form is one byte. The long form is one byte plus the count in its low bits, so
        // 0x82 gives 3.
        return (data[offset] & 0x80) == 0 ? 1 : 1 + (data[offset] & 0x7F);
    }

    private long readLength(int offset) {
        // The short form 0x05 gives 5. The long form 82 01 00 reads two bytes and gives 256.
        long length = data[offset] & 0x7F;

        if ((data[offset] & 0x80) == 0) {
            return length;
        } else {
            // Long form: the low bits give the number of following length bytes.
            long result = 0;
            for (int i = 0; i < length; i++) {
                offset++;
                result = (result << 8) | data[offset] & 0xFF;
            }
            return result;
        }
    }

    private byte[] readValue(final int offset, final long length) {
        // Java arrays are int-indexed. arraycopy throws if the content runs past the end of data.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("BER: length too large: " + length);
        }
        final byte[] value = new byte[(int) length];
        System.arraycopy(data, offset, value, 0, value.length);
        return value;
    }

    public int getChildCount() {
        return children.size();
    }

    public BasicEncodingRulesNode getChild(final int index) {
        return children.get(index);
    }

    @Override
    public Iterator<BasicEncodingRulesNode> iterator() {
        return children.iterator();
    }

    @Override
    public String toString() {
        return formatAt(0);
    }

    @SuppressWarnings("boxing")
    private String formatAt(final int level) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; i++) {
            sb.append("    ");
        }

        // A single-byte tag prints as an unsigned number holding its low five bits.
        if (tag.length > 1) {
            sb.append(Arrays.toString(tag));
        } else {
            sb.append(((int) tag[0]) & 0xFF);
        }

        sb.append(" : ");
        sb.append(length);
        sb.append(" ");

        if (isConstructed()) {
            if (getNativeTag() == 0x10) {
                sb.append("SEQUENCE");
            }
            if (getNativeTag() == 0x11) {
                sb.append("SET");
            }
            sb.append("[\r\n");
            for (final BasicEncodingRulesNode c : this) {
                sb.append(c.formatAt(level + 1));
            }
            for (int i = 0; i < level; i++) {
                sb.append("    ");
            }
            sb.append("]\r\n");
        } else {
            if (getNativeTag() == 6) {
                sb.append("OID ");
            } else if (getNativeTag() == 1) {
                sb.append("BOOLEAN");
            } else if (getNativeTag() == 3) {
                sb.append("BIT_STRING");
            } else if (getNativeTag() == 2) {
                sb.append("INTEGER");
            } else if (getNativeTag() == 4) {
                sb.append("OCTET_STRING");
            } else if (getNativeTag() == 5) {
                sb.append("NULL");
            } else {
                sb.append(Arrays.toString(getTag()));
            }
            if (getNativeTag() == 6) {
                sb.append(getObjectIdentifier());
                // Exact OID matches are tried before prefix matches. EC_PRIME_256V1 must come
                // before EC_PRIME_CURVE, whose prefix it shares, or it would only get the generic
                // label.
                if (getObjectIdentifier().equals(RSA_KEY)) {
                    sb.append(" (RSA_KEY)");
                } else if (getObjectIdentifier().equals(DSA_KEY)) {
                    sb.append(" (DSA_KEY)");
                } else if (getObjectIdentifier().equals(EC_KEY)) {
                    sb.append(" (EC_KEY)");
                } else if (getObjectIdentifier().equals(EC_PRIME_256V1)) {
                    sb.append(" (ec prime256v1)");
                } else if (getObjectIdentifier().startsWith(EC_PRIME_CURVE)) {
                    sb.append(" (ec prime curve)");
                } else if (getObjectIdentifier().startsWith(EC_NON_PRIME_CURVE)) {
                    sb.append(" (ec nonprime curve)");
                } else if (getObjectIdentifier().startsWith(EC_CURVE)) {
                    sb.append(" (ec curve)");
                }
            } else {
                sb.append(Arrays.toString(value));
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public boolean isBoolean() {
        return getNativeTag() == 1;
    }

    public boolean getBooleanValue() {
        // Any nonzero first content byte counts as true. Empty content throws an index exception,
        // and a constructed node, whose value is null, throws NullPointerException.
        return getValue()[0] != 0;
    }
}
