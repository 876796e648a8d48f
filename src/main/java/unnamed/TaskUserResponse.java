/*
 * Gson target for the `getTaskusers` reply, with the users under `taskuser` plus the status code
 * and message.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskUserResponse {

    @SerializedName("taskuser")
    private List<TaskUser> taskUsers;
    /**
     * Boxed, so it is null when the reply omits the key.
     */
    @SerializedName("success")
    private Integer success;
    @SerializedName("message")
    private String message;

    public List<TaskUser> getTaskUsers() {
        return taskUsers;
    }
    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
