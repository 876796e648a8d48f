/*
 * Gson target for replies that carry only the `success` code and a `message`.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    @SerializedName("success")
    private Integer success;
    @SerializedName("message")
    private String message;



    public Integer getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
