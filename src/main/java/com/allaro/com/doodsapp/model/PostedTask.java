/*
 * Holds one posted task as eleven string fields. Gson fills it from JSON using the keys in its
 * SerializedName annotations, or code builds it with the public constructor. Android passes it
 * between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, because a Parcel carries no field names. CREATOR rebuilds instances
 * through that constructor, and toString labels each value with its JSON key rather than its field
 * name.
 */
package com.allaro.com.doodsapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A task this user posted, one row of the taskfromme table.
 */
public class PostedTask implements Parcelable {

    /**
     * Expose matters only to a Gson instance built to honour it. SerializedName maps the JSON key
     * to the field, so here the key id fills taskId.
     */
    @Expose
    @SerializedName("id")
    private String taskId;
    @Expose
    @SerializedName("owner")
    private String owner;
    @Expose
    @SerializedName("title")
    private String taskName;
    @Expose
    @SerializedName("desc")
    private String taskDescription;
    /**
     * Dates and status are kept exactly as the server sends them. Nothing here parses or checks
     * them.
     */
    @Expose
    @SerializedName("duedate")
    private String dueDate;
    @Expose
    @SerializedName("postdate")
    private String postDate;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("taskfile")
    private String attachment;
    @Expose
    @SerializedName("repeatmode")
    private String repeat;
    /**
     * The taskusers value is stored as one string, not split into a list, so callers get it
     * unparsed from getAssignedTo.
     */
    @Expose
    @SerializedName("taskusers")
    private String assignedTo;
    @Expose
    @SerializedName("avatar")
    private String avatar;

    /**
     * The arguments come in the same order as the parcel layout, so a change in field order has to
     * be made here too.
     */
    public PostedTask(String taskId, String owner, String taskName, String taskDescription, String dueDate, String postDate, String status, String attachment, String repeat, String assignedTo, String avatar) {
        this.taskId = taskId;
        this.owner = owner;
        this.taskName = taskName;
        this.taskDescription = taskDescription;
        this.dueDate = dueDate;
        this.postDate = postDate;
        this.status = status;
        this.attachment = attachment;
        this.repeat = repeat;
        this.assignedTo = assignedTo;
        this.avatar = avatar;
    }

    /**
     * The reads must follow writeToParcel exactly. Reading one value out of turn would shift every
     * later value into the wrong field without any error.
     */
    protected PostedTask(Parcel in) {
        taskId = in.readString();
        owner = in.readString();
        taskName = in.readString();
        taskDescription = in.readString();
        dueDate = in.readString();
        postDate = in.readString();
        status = in.readString();
        attachment = in.readString();
        repeat = in.readString();
        assignedTo = in.readString();
        avatar = in.readString();
    }

    public String getTaskId() {
        return taskId;
    }

    public String getOwner() {
        return owner;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getPostDate() {
        return postDate;
    }

    public String getStatus() {
        return status;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getRepeat() {
        return repeat;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors, only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the Parcel constructor reads back. A null field is written
        // as a null string and reads back as null.
        dest.writeString(taskId);
        dest.writeString(owner);
        dest.writeString(taskName);
        dest.writeString(taskDescription);
        dest.writeString(dueDate);
        dest.writeString(postDate);
        dest.writeString(status);
        dest.writeString(attachment);
        dest.writeString(repeat);
        dest.writeString(assignedTo);
        dest.writeString(avatar);
    }

    /**
     * Android finds this field by the name CREATOR when it unparcels a PostedTask, so the name
     * must stay.
     */
    public static final Creator<PostedTask> CREATOR = new Creator<PostedTask>() {
        @Override
        public PostedTask createFromParcel(Parcel in) {
            return new PostedTask(in);
        }

        @Override
        public PostedTask[] newArray(int size) {
            return new PostedTask[size];
        }
    };

    @Override
    public String toString() {
        return "PostedTask{" + "id=" + taskId + ", " + "owner=" + owner + ", " + "title=" + taskName + ", " + "desc=" + taskDescription + ", " + "duedate=" + dueDate + ", " + "postdate=" + postDate + ", " + "status=" + status + ", " + "taskfile=" + attachment + ", " + "repeatmode=" + repeat + ", " + "taskusers=" + assignedTo + ", " + "avatar=" + avatar + "}";
    }
}
