package unnamed;

import com.allaro.com.doodsapp.model.PostedTask;

import java.util.List;

public class PostedTaskResponse {

    @rk(a = "taskfromme")
    private List<PostedTask> postedTasks;
    @rk(a = "success")
    private Integer success;
    @rk(a = "message")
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
