/*
 * Parcelable pair of a name and a version. getVersion prefers versionLong and falls back to the
 * deprecated int version when versionLong is -1. equals and hashCode use the name with that
 * resolved version. writeToParcel writes fields 1 to 3 through SafeParcelWriter, and CREATOR reads
 * them back through FeatureCreator.
 */
package app.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class Feature extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
    private final String name;
    @Deprecated
    private final int version;
    private final long versionLong;

    public Feature(String name, int version, long versionLong) {
        this.name = name;
        this.version = version;
        this.versionLong = versionLong;
    }

    @Override
    public boolean equals(Object object) {
        if ((object instanceof Feature)) {
            Feature feature = (Feature) object;
            // Names match when both are null or both are equal. Versions are compared after
            // resolution, so ("x", 5, -1) equals ("x", 0, 5) because both resolve to 5.
            if ((((getName() != null) && (getName().equals(feature.getName()))) || ((getName() == null) && (feature.getName() == null))) && (getVersion() == feature.getVersion())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the resolved version boxed as a Long, which keeps it consistent with equals.
        return Objects.hashCode(new Object[]{getName(), Long.valueOf(getVersion())});
    }

    public String getName() {
        return this.name;
    }

    // -1 means no long version was set; fall back to the int version.
    public long getVersion() {
        return this.versionLong == -1L ? this.version : this.versionLong;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", getVersion());
        return helper.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a header that finishObjectHeader completes with the size, so
        // the two calls must be paired.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With false, a null name is skipped rather than written as an empty field.
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        // Field 2 holds the raw int and field 3 the resolved long, so ("x", 7, -1) writes 7 to
        // both.
        SafeParcelWriter.writeInt(parcel, 2, this.version);
        SafeParcelWriter.writeLong(parcel, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
