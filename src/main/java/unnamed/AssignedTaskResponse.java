/*
 * Gson target for the task-list replies that carry the caller's assigned tasks under `taskforme`,
 * together with the status code and message.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import com.allaro.com.doodsapp.model.AssignedTask;

import java.util.List;

public class AssignedTaskResponse {

    @SerializedName("taskforme")
    private List<AssignedTask> assignedTasks;
    /**
     * Boxed, so it is null when the reply has no `success` key.
     */
    @SerializedName("success")
    private Integer success;
    @SerializedName("message")
    private String message;

    public List<AssignedTask> getAssignedTasks() {
        return assignedTasks;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

}
