package unnamed;

import com.allaro.com.doodsapp.model.User;

import java.util.List;

public class UserListResponse {

    @rk(a = "user")
    private List<User> users;
    @rk(a = "success")
    private Integer success;
    @rk(a = "message")
    private String message;

    public List<User> getUsers() {
        return users;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }


}
