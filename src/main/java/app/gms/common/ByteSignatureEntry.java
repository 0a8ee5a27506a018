/*
 * Wraps a certificate's encoded bytes so that SignatureEntry's byte-wise equals and hashCode can
 * compare it with other entries.
 */
package app.gms.common;

/**
 * A certificate held as its encoded bytes, e.g. a package's Signature.toByteArray().
 */
final class ByteSignatureEntry extends SignatureEntry {

    private final byte[] bytes;

    ByteSignatureEntry(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    byte[] getBytes() {
        return bytes;
    }
}
