/*
 * Gson target for one user attached to a task, as returned in `TaskUserResponse`. Each field maps
 * to a reply key by `@SerializedName`, and `toString` prints those key names for logging.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TaskUser {

    @Expose
    @SerializedName("id")
    private String recordId;
    @Expose
    @SerializedName("taskid")
    private String taskId;
    @Expose
    @SerializedName("userid")
    private String userId;
    @Expose
    @SerializedName("submitdate")
    private String submitDate;
    @Expose
    @SerializedName("feedback")
    private String feedback;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar")
    private String avatar;

    public String getUserId() {
        return userId;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public String getFeedback() {
        return feedback;
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }


    @Override
    public String toString() {
        // Uses the reply's key names, not the field names, so log lines match the raw payload.
        return "TaskUser{" +
                "id='" + recordId + '\'' +
                ", taskid='" + taskId + '\'' +
                ", userid='" + userId + '\'' +
                ", submitdate='" + submitDate + '\'' +
                ", feedback='" + feedback + '\'' +
                ", status='" + status + '\'' +
                ", username='" + username + '\'' +
                ", avatar='" + avatar + '\'' +
                '}';
    }
}
