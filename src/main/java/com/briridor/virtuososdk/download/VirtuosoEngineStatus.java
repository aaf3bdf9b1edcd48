/*
 * Parcelable holder for an engine state code (defaulting to 1) and a Bundle of extra data such as
 * a failure reason. writeToParcel and readFromParcel use the same order, state then bundle, and
 * the Parcel constructor and CREATOR depend on that.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus {

    private int state = 1;
    private Bundle bundle;
    /**
     * A new status has an empty bundle, so getBundle returns a non-null value until setBundle
     * replaces it.
     */
    public VirtuosoEngineStatus(){
        super();
        bundle = new Bundle();
    }

    //public methods
    public void setBundle(Bundle bundle){
        this.bundle = bundle;
    }

    public int getState(){
        return state;
    }

    public Bundle getBundle(){
        return bundle;
    }

    /**
     * Returns the failure reason stored in the status bundle.
     *
     * @return failure reason code or -1 if the reason is not available
     */
    public int getFailureReason(){
        // Returns -1 when the bundle is null, which setBundle allows, or when it has no
        // failure_reason entry.
        if (bundle != null) return bundle.getInt("failure_reason", -1);
        return -1;
    }

    protected void readFromParcel(Parcel in){
        state = in.readInt();
        bundle = in.readBundle(VirtuosoEngineStatus.class.getClassLoader());
    }

    public void setState(int state){
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeBundle(bundle);
    }

    /**
     * Declared with the interface type, but it builds VirtuosoEngineStatus instances from the
     * parcel and creates arrays of that class.
     */
    public static final Parcelable.Creator<IVirtuosoDownloadEngineStatus> CREATOR = new Parcelable.Creator<IVirtuosoDownloadEngineStatus>() {
        @Override
        public VirtuosoEngineStatus createFromParcel(Parcel source) {
            return new VirtuosoEngineStatus(source);
        }

        @Override
        public VirtuosoEngineStatus[] newArray(int size) {
            return new VirtuosoEngineStatus[size];
        }
    };

    public VirtuosoEngineStatus(Parcel in){
        readFromParcel(in);
    }

}
