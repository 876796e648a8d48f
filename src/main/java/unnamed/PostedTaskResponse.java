/*
 * Gson target for the posted-task replies, with the task list under `taskfromme`.
 * `TaskFromMeFragment` treats `success` 0 as failure, 1 as data and 3 as logged out.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import com.allaro.com.doodsapp.model.PostedTask;

import java.util.List;

public class PostedTaskResponse {

    @SerializedName("taskfromme")
    private List<PostedTask> postedTasks;
    /**
     * Boxed, so it is null if the reply omits the key.
     */
    @SerializedName("success")
    private Integer success;
    @SerializedName("message")
    private String message;

    public List<PostedTask> getPostedTasks() {
        return postedTasks;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

}
