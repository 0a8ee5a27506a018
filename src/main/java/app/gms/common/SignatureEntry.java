/*
 * Base for certificate entries identified by their encoded bytes. equals and hashCode both go
 * through getBytes, so entries with equal contents match across subclasses.
 */
package app.gms.common;

import java.util.Arrays;

/**
 * A signing certificate, equal to another entry with the same encoded bytes.
 */
abstract class SignatureEntry {

    abstract byte[] getBytes();

    @Override
    public boolean equals(Object object) {
        return object instanceof SignatureEntry && Arrays.equals(getBytes(), ((SignatureEntry) object).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }
}
