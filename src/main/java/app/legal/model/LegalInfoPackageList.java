/*
 * Pairs a LegalStatus with a list of LegalInfoPackage objects and carries both through a Parcel.
 * writeToParcel writes the status as a parcelable and then the list as a typed list. The Parcel
 * constructor reads them back in that order, rebuilding each list element with
 * LegalInfoPackage.CREATOR.
 */
package app.legal.model;

import kotlin.jvm.internal.Intrinsics;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LegalInfoPackageList implements Parcelable, Serializable {
    /**
     * Android finds this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator(null);
    private List<LegalInfoPackage> legalInfoPackageList;
    private LegalStatus legalStatus;


    public LegalInfoPackageList(LegalStatus legalStatus, List<LegalInfoPackage> legalInfoPackageList) {
        Intrinsics.checkNotNullParameter(legalStatus, "legalStatus");
        Intrinsics.checkNotNullParameter(legalInfoPackageList, "legalInfoPackageList");
        this.legalStatus = legalStatus;
        this.legalInfoPackageList = legalInfoPackageList;
    }

    /**
     * Returns the stored list reference itself, so changes made through it also change this
     * object.
     */
    public final List<LegalInfoPackage> getLegalInfoPackageList() {
        return this.legalInfoPackageList;
    }

    public final LegalStatus getLegalStatus() {
        return this.legalStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LegalInfoPackageList(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        LegalStatus legalStatus = parcel.readParcelable(LegalStatus.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(legalStatus, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.legalStatus = legalStatus;
        // createTypedArrayList builds an ArrayList, so after unparcelling the list is an ArrayList
        // whatever list type was first passed in.
        ArrayList legalInfoPackages = parcel.createTypedArrayList(LegalInfoPackage.CREATOR);
        Intrinsics.checkNotNullExpressionValue(legalInfoPackages, "parcel.createTypedArrayL…LegalInfoPackage.CREATOR)");
        this.legalInfoPackageList = legalInfoPackages;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeParcelable(this.legalStatus, i);
        // writeTypedList stores the element count and each element's data without a class name.
        // That is why the reader must supply LegalInfoPackage.CREATOR.
        parcel.writeTypedList(this.legalInfoPackageList);
    }

    public static final class Creator implements Parcelable.Creator<LegalInfoPackageList> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public LegalInfoPackageList createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new LegalInfoPackageList(parcel);
        }

        @Override
        public LegalInfoPackageList[] newArray(int size) {
            return new LegalInfoPackageList[size];
        }
    }
}
