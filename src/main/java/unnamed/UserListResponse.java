/*
 * Gson target for the register, login and user-list replies. The records arrive under `user`,
 * alongside the status code and message.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import com.allaro.com.doodsapp.model.User;

import java.util.List;

public class UserListResponse {

    @SerializedName("user")
    private List<User> users;
    /**
     * Boxed, so it is null when the reply omits the key.
     */
    @SerializedName("success")
    private Integer success;
    @SerializedName("message")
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
