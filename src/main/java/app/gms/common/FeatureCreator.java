/*
 * Rebuilds a Feature from a safe-parcel object by walking field headers up to the end position
 * given in the object header. A repeated id keeps the last value read.
 */
package app.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields Feature.writeToParcel writes (1 name, 2 version, 3 long version) and skips
 * any other.
 */
class FeatureCreator implements Parcelable.Creator<Feature> {

    @Override
    public Feature createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int version = 0;
        // Defaults for absent fields: a parcel without field 1 gives a null name, without field 2
        // version 0, and without field 3 a long version of -1.
        long versionLong = -1L;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    versionLong = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Skipping by the size in the header keeps later fields readable when the
                    // parcel holds ids this reader does not know.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Rejects a parcel whose last field ran past the end given in the object header, instead
        // of returning a Feature built from misaligned data.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, version, versionLong);
    }

    @Override
    public Feature[] newArray(int size) {
        return new Feature[size];
    }
}
