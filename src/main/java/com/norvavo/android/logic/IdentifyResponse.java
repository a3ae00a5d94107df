package com.norvavo.android.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.User;

import java.util.Arrays;

/**
 * Result of an identify request, passed to the registered OnIdentifyFinishedListeners.
 */
public class IdentifyResponse implements Parcelable {
    public static final String TAG = IdentifyResponse.class.getSimpleName();

    /**
     * An obligatory field for Parcelable interface.
     */
    public static final Parcelable.Creator<IdentifyResponse> CREATOR = new Parcelable.Creator<IdentifyResponse>() {
        public IdentifyResponse createFromParcel(Parcel source) {
            return new IdentifyResponse(source);
        }

        public IdentifyResponse[] newArray(int size) {
            return new IdentifyResponse[size];
        }
    };

    /**
     * Response status indicating whether the app is valid to connect to.
     */
    private IdentifyResult result;

    /**
     * Bootstrap data received from the server, or null if none was sent.
     */
    private Bootstrap bootstrap;

    private User[] users;

    public IdentifyResult getResult() {
        return result;
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * Throws NullPointerException when the server sent no bootstrap.
     */
    public ConditionFilters getConfiguration() {
        return bootstrap.getConfiguration();
    }

    public User[] getUsers() {
        return users;
    }

    public IdentifyResponse(IdentifyResult result, Bootstrap bootstrap, User[] users) {
        this.result = result;
        this.bootstrap = bootstrap;
        this.users = users;
    }

    /**
     * An obligatory constructor for Parcelable interface.
     */
    public IdentifyResponse(Parcel src) {
        readFromParcel(src);
    }

    public String toString() {
        // Throws NullPointerException if result is null.
        return "<" + result.toString() + ", " + (users != null ? users.length : 0) + " users" + ">";
    }

    /**
     * Obligatory method of Parcelable interface describing special objects in the parcelled representation.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An obligatory method of Parcelable interface which is called by Android to store current object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The result is stored by name, so readFromParcel must read the same order: name,
        // bootstrap, users.
        dest.writeString(result.toString());
        dest.writeParcelable(bootstrap, flags);
        dest.writeArray(users);
    }

    /**
     * An obligatory method for Parcelable interface.
     */
    public final void readFromParcel(Parcel src) {
        // valueOf throws IllegalArgumentException if the stored name is no longer an enum
        // constant.
        result = IdentifyResult.valueOf(src.readString());
        // The library's class loader finds the Bootstrap and User classes, which the framework
        // loader may not.
        bootstrap = src.readParcelable(Bootstrap.class.getClassLoader());
        // readArray returns Object[], so its users are copied into a User[]; null stays null.
        Object[] userObjects = src.readArray(User.class.getClassLoader());
        users = userObjects == null ? null : Arrays.copyOf(userObjects, userObjects.length, User[].class);
    }
}
