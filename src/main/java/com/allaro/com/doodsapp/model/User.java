/*
 * Holds one user as six string fields. Gson fills it from the server's JSON keys, or code builds
 * it with the public constructor. Android passes it between components as a Parcelable, using the
 * same paired write and read order as the other model class.
 */
package com.allaro.com.doodsapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A registered user, as the server lists it and the contacts table caches it.
 */
public class User implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * The JSON key number fills mobile, so both Gson and toString use number while Java code calls
     * getMobile.
     */
    @Expose
    @SerializedName("number")
    private String mobile;
    /**
     * Holds the push token the server keeps for this user. The account tests compare it with the
     * device's Firebase instance token.
     */
    @Expose
    @SerializedName("fcm")
    private String fcm;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    @Expose
    @SerializedName("status")
    private String status;

    public User(String id, String name, String mobile, String fcm, String avatar, String status) {
        this.id = id;
        this.name = name;
        this.mobile = mobile;
        this.fcm = fcm;
        this.avatar = avatar;
        this.status = status;
    }

    /**
     * The reads must match the order in writeToParcel: id, name, mobile, fcm, avatar, status.
     */
    protected User(Parcel in) {
        id = in.readString();
        name = in.readString();
        mobile = in.readString();
        fcm = in.readString();
        avatar = in.readString();
        status = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFcm() {
        return fcm;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout the Parcel constructor depends on.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(fcm);
        dest.writeString(avatar);
        dest.writeString(status);
    }

    /**
     * Android looks this field up by name to rebuild a User from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String toString() {
        return "User{" + "id=" + id + ", " + "name=" + name + ", " + "number=" + mobile + ", " + "fcm=" + fcm + ", " + "avatar=" + avatar + ", " + "status=" + status + "}";
    }
}
