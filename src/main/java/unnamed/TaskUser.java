package unnamed;

public class TaskUser {

    @ri
    @rk(a = "id")
    private String recordId;
    @ri
    @rk(a = "taskid")
    private String taskId;
    @ri
    @rk(a = "userid")
    private String userId;
    @ri
    @rk(a = "submitdate")
    private String submitDate;
    @ri
    @rk(a = "feedback")
    private String feedback;
    @ri
    @rk(a = "status")
    private String status;
    @ri
    @rk(a = "username")
    private String username;
    @ri
    @rk(a = "avatar")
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
