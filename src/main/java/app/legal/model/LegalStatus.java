/*
 * Records a revision number and whether consent is needed and whether it has been given. An
 * instance can be built empty, from a JSON string, or from a Parcel. The JSON constructor reads
 * only revision and consentNeeded and sets consentGiven to the opposite of consentNeeded.
 * setConsentGiven can change it later.
 */
package app.legal.model;

import kotlin.jvm.internal.Intrinsics;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegalStatus implements Parcelable, Serializable {
    public static final Creator CREATOR = new Creator(null);
    /**
     * Marker revision for a status that has not been loaded. The no-argument constructor starts
     * with it.
     */
    private static final int UNSET_REVISION = -1;
    private boolean consentGiven;
    private boolean consentNeeded;
    private int revision;


    public LegalStatus() {
        this.revision = UNSET_REVISION;
        this.consentNeeded = false;
        this.consentGiven = false;
    }

    /**
     * getInt and getBoolean throw JSONException when a key is missing or has the wrong type. For
     * example, {"revision":3,"consentNeeded":true} gives revision 3 and consentGiven false.
     */
    public LegalStatus(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        JSONObject jsonObject = new JSONObject(json);
        this.revision = jsonObject.getInt("revision");
        this.consentNeeded = jsonObject.getBoolean("consentNeeded");
        this.consentGiven = !this.consentNeeded;
    }

    public final int getRevision() {
        return this.revision;
    }

    public final void setConsentGiven(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    public final boolean isConsentGiven() {
        return this.consentGiven;
    }

    public LegalStatus(Parcel parcel) {
        // this() first sets the defaults, and the three reads below then overwrite every field.
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        this.revision = parcel.readInt();
        this.consentNeeded = parcel.readByte() != 0;
        this.consentGiven = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LegalInfo [revision=" + this.revision + ", consentNeeded=" + this.consentNeeded + "]";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeInt(this.revision);
        // Each boolean is written as one byte, 1 or 0, and read back with any nonzero byte meaning
        // true. The order is revision, consentNeeded, consentGiven.
        parcel.writeByte(this.consentNeeded ? (byte) 1 : 0);
        parcel.writeByte(this.consentGiven ? (byte) 1 : 0);
    }

    public static final class Creator implements Parcelable.Creator<LegalStatus> {
        private Creator() {
        }

        /**
         * Lets code outside the class read the private marker value -1.
         */
        public final int getUnsetRevision() {
            return LegalStatus.UNSET_REVISION;
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public LegalStatus createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new LegalStatus(parcel);
        }

        @Override
        public LegalStatus[] newArray(int size) {
            return new LegalStatus[size];
        }
    }
}
