package com.norvavo.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvavo.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes the sender user of a Report. It holds the user's email, name and
 * avatar URL; the avatar picture can be retrieved using the provided method.
 */
public class User implements Parcelable {

    private static final String TAG = User.class.getSimpleName();

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User[] newArray(int size) {
            return new User[size];
        }
        public User createFromParcel(Parcel source) {
            return new User(source);
        }
    };

    /**
     * User's email address. Can be null.
     */
    private String email;
    /**
     * User's name. Can be null.
     */
    private String name;
    /**
     * Link to the user's avatar picture. Can be null.
     */
    private String avatar;

    /**
     * Returns the email of the user or null if was not provided.
     * @return the user's email or null if was not provided
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the name of the user or null if was not provided.
     * @return the user's name or null if was not provided
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the avatar url of the user or null if was not provided.
     * @return the user's avatar URL
     */
    public String getAvatarUrl() {
        return avatar;
    }

    /**
     * Constructs an User from a JSONObject.
     * @param jsonUser  the JSONObject from which the User will be built
     * @return a User object that represents the given JSONObject or null if the object
     * is invalid
     */
    public static User fromJSONObject(JSONObject jsonUser) {
        try {
            if (jsonUser != null) {
                // getString throws if any key is missing, so all three fields are required and a
                // partial object yields null. A JSON null comes back as the string "null".
                String email = jsonUser.getString("email");
                String name = jsonUser.getString("name");
                String avatarUrl = jsonUser.getString("avatar");
                return new User(email, name, avatarUrl);
            }
        } catch (JSONException e) { /* empty */ }
        return null;
    }

    /**
     * Constructs a User from the given values.
     * @param email  User's associated email
     * @param name  User's name
     * @param avatarUrl  the URL to the avatar picture of the User
     */
    public User(String email, String name, String avatarUrl) {
        this.email = email;
        this.name = name;
        this.avatar = avatarUrl;
    }

    /**
     * Deserializes an User from a Parcel.
     * @param src  the source Parcel
     */
    public User(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Retrieves the avatar of the User from its URL. This operation can be costly in time.
     * @return the avatar picture of the user, can be null if it could not be retrieved
     */
    public Bitmap retrieveAvatar() {
        Bitmap avatarBitmap = null;
        // Performs blocking network I/O and must not run on the main thread, where Android throws
        // NetworkOnMainThreadException.
        if (this.avatar != null && this.avatar.length() != 0) {
            URL url = null;
            try {
                url = new URL(this.avatar);
                URLConnection conn = url.openConnection();
                // The stream is closed after decoding. decodeStream returns null for data it
                // cannot decode, and that null is returned as is.
                InputStream in = conn.getInputStream();
                try {
                    avatarBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (MalformedURLException e) {
                LibLog.e(TAG, "Invalid URL to retrieve the avatar of user " + this.name);
            } catch (IOException e) {
                // Only the name is logged, never the email or URL. Runtime exceptions, including a
                // null name in the message, are not caught here.
                LibLog.e(TAG, "Unable to retrieve avatar for user " + this.name);
            }
        }
        return avatarBitmap;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of email, name, avatar must match readFromParcel exactly, since Parcel
        // fields carry no names.
        dest.writeString(this.email);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
    }

    /**
     * Initializes each member of this User from a given Parcel.
     * This is required to implement Parcelable and is called automatically
     * by the parcelization framework.
     * @param src  the source Parcel
     */
    public final void readFromParcel(Parcel src) {
        this.email = src.readString();
        this.name = src.readString();
        this.avatar = src.readString();
    }
}
