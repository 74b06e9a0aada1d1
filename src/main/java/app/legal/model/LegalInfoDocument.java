/*
 * Holds one HTML text and its last-modified time, and moves them through an Android Parcel or Java
 * serialization. writeToParcel writes the string and then the time in milliseconds. The Parcel
 * constructor, reached through Creator, reads them back in that same order, so the two must change
 * together.
 */
package app.legal.model;

import kotlin.jvm.internal.Intrinsics;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LegalInfoDocument implements Parcelable, Serializable {
    /**
     * Android finds this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator(null);
    private String htmlContent;
    private Date lastModifiedAt;


    public LegalInfoDocument(String htmlContent, Date lastModifiedAt) {
        Intrinsics.checkNotNullParameter(htmlContent, "htmlContent");
        Intrinsics.checkNotNullParameter(lastModifiedAt, "lastModifiedAt");
        this.htmlContent = htmlContent;
        this.lastModifiedAt = lastModifiedAt;
    }

    public final String getHtmlContent() {
        return htmlContent;
    }

    /**
     * Rebuilds an instance from data written by writeToParcel. A null string at the read position
     * fails the not-null check with an exception.
     */
    public LegalInfoDocument(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        String readString = parcel.readString();
        Intrinsics.checkNotNullExpressionValue(readString, "parcel.readString()");
        this.htmlContent = readString;
        // Only the millisecond value crosses the parcel, so the restored Date is a new object
        // holding the same instant.
        this.lastModifiedAt = new Date(parcel.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LegalInfo [htmlContent=" + this.htmlContent + ", lastModifiedAt=" + this.lastModifiedAt.toString() + "]";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.htmlContent);
        parcel.writeLong(this.lastModifiedAt.getTime());
    }

    public static final class Creator implements Parcelable.Creator<LegalInfoDocument> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public LegalInfoDocument createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new LegalInfoDocument(parcel);
        }

        @Override
        public LegalInfoDocument[] newArray(int size) {
            return new LegalInfoDocument[size];
        }
    }
}
