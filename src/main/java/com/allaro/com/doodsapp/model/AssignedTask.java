/*
 * Value object for a task given to this user, whose fields are all strings. Gson fills it from the
 * JSON keys named in @SerializedName, or the 14-argument constructor builds it. It crosses between
 * components as a Parcelable: writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back in that same order. viewStatus is the only field with a setter.
 */
package com.allaro.com.doodsapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A task given to this user, one row of the taskforme table.
 */
public class AssignedTask implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;
    /**
     * Filled from the JSON key "owner". ownerName carries the separate "ownername" key.
     */
    @Expose
    @SerializedName("owner")
    private String assignerMobile;
    @Expose
    @SerializedName("title")
    private String taskName;
    @Expose
    @SerializedName("desc")
    private String taskDescription;
    @Expose
    @SerializedName("duedate")
    private String dueDate;
    @Expose
    @SerializedName("postdate")
    private String postDate;
    @Expose
    @SerializedName("submitdate")
    private String submitDate;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Filled from "userstatus". This is the only field setViewStatus can change after
     * construction.
     */
    @Expose
    @SerializedName("userstatus")
    private String viewStatus;
    /**
     * Filled from "taskfile". The value is kept as a plain string with no parsing.
     */
    @Expose
    @SerializedName("taskfile")
    private String attachment;
    @Expose
    @SerializedName("feedback")
    private String feedback;
    @Expose
    @SerializedName("ownername")
    private String ownerName;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    /**
     * Filled from "repeatmode" and kept as a string, like every other field.
     */
    @Expose
    @SerializedName("repeatmode")
    private String repeat;

    /**
     * Arguments follow field declaration order and are stored as given, with no checks. Null is
     * accepted for any field.
     */
    public AssignedTask(String id, String assignerMobile, String taskName, String taskDescription, String dueDate, String postDate, String submitDate, String status, String viewStatus, String attachment, String feedback, String ownerName, String avatar, String repeat) {
        this.id = id;
        this.assignerMobile = assignerMobile;
        this.taskName = taskName;
        this.taskDescription = taskDescription;
        this.dueDate = dueDate;
        this.postDate = postDate;
        this.submitDate = submitDate;
        this.status = status;
        this.viewStatus = viewStatus;
        this.attachment = attachment;
        this.feedback = feedback;
        this.ownerName = ownerName;
        this.avatar = avatar;
        this.repeat = repeat;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Swapping two writes, such
     * as title and desc, would silently swap those values on read.
     */
    protected AssignedTask(Parcel in) {
        id = in.readString();
        assignerMobile = in.readString();
        taskName = in.readString();
        taskDescription = in.readString();
        dueDate = in.readString();
        postDate = in.readString();
        submitDate = in.readString();
        status = in.readString();
        viewStatus = in.readString();
        attachment = in.readString();
        feedback = in.readString();
        ownerName = in.readString();
        avatar = in.readString();
        repeat = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getAssignerMobile() {
        return assignerMobile;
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

    public String getSubmitDate() {
        return submitDate;
    }

    public String getStatus() {
        return status;
    }

    public String getViewStatus() {
        return viewStatus;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getFeedback() {
        return feedback;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getRepeat() {
        return repeat;
    }

    /**
     * Changes only the local value. No other field or copy is touched.
     */
    public void setViewStatus(String viewStatus) {
        this.viewStatus = viewStatus;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are flattened, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(assignerMobile);
        dest.writeString(taskName);
        dest.writeString(taskDescription);
        dest.writeString(dueDate);
        dest.writeString(postDate);
        dest.writeString(submitDate);
        dest.writeString(status);
        dest.writeString(viewStatus);
        dest.writeString(attachment);
        dest.writeString(feedback);
        dest.writeString(ownerName);
        dest.writeString(avatar);
        dest.writeString(repeat);
    }

    /**
     * The Parcelable contract requires this field. Unparcelling, for example reading an Intent
     * extra, uses it to rebuild instances through the Parcel constructor.
     */
    public static final Creator<AssignedTask> CREATOR = new Creator<AssignedTask>() {
        @Override
        public AssignedTask createFromParcel(Parcel in) {
            return new AssignedTask(in);
        }

        @Override
        public AssignedTask[] newArray(int size) {
            return new AssignedTask[size];
        }
    };

    @Override
    public String toString() {
        // Labels each value with its JSON key rather than its field name. For example,
        // assignerMobile prints as owner=.
        return "AssignedTask{" + "id=" + id + ", " + "owner=" + assignerMobile + ", " + "title=" + taskName + ", " + "desc=" + taskDescription + ", " + "duedate=" + dueDate + ", " + "postdate=" + postDate + ", " + "submitdate=" + submitDate + ", " + "status=" + status + ", " + "userstatus=" + viewStatus + ", " + "taskfile=" + attachment + ", " + "feedback=" + feedback + ", " + "ownername=" + ownerName + ", " + "avatar=" + avatar + ", " + "repeatmode=" + repeat + "}";
    }
}
