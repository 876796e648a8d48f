package unnamed;

public class StatusResponse {

    @rk(a = "success")
    private Integer success;
    @rk(a = "message")
    private String message;



    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
