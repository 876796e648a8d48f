package unnamed;

import java.util.List;

public class TaskUserResponse {

    @rk(a = "taskuser")
    private List<TaskUser> taskUsers;
    @rk(a = "success")
    private Integer success;
    @rk(a = "message")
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
