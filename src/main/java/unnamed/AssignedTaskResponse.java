package unnamed;

import com.allaro.com.doodsapp.model.AssignedTask;

import java.util.List;

public class AssignedTaskResponse {

    @rk(a = "taskforme")
    private List<AssignedTask> assignedTasks;
    @rk(a = "success")
    private Integer success;
    @rk(a = "message")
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
