/*
 * Declares the app's server endpoints as a Retrofit interface, so
 * `RetrofitClient.getClient().create(ApiService.class)` gives an object whose methods each make
 * one POST request under the base URL. Form-encoded methods send plain string fields, and
 * multipart methods send `RequestBody` text parts plus one file part. Each `Call` is inert until
 * the caller runs `enqueue` or `execute`. The reply is turned by the Gson converter into one of
 * the response classes, each of which carries a `success` code and a `message`.
 */
package unnamed;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    /**
     * The reply is a user list, so the caller gets the stored `User` records as well as the status
     * code.
     */
    @POST("register")
    @FormUrlEncoded
    Call<UserListResponse> register(@Field("username") String username,
                                    @Field("mobile") String mobile,
                                    @Field("key") String key
    );


    @POST("getAllUsers")
    @FormUrlEncoded
    Call<UserListResponse> getAllUsers(@Field("mobile") String mobile);

    @POST("doLogin")
    @FormUrlEncoded
    Call<UserListResponse> login(@Field("mobile") String mobile,
                                 @Field("key") String key);


    /**
     * All seven values go up as separate form fields. Retrofit leaves out any field whose value is
     * null, so the server gets no entry for it.
     */
    @POST("getReplyTask")
    @FormUrlEncoded
    Call<StatusResponse> replyTask(@Field("mobile") String mobile,
                                   @Field("taskid") String taskid,
                                   @Field("action") String action,
                                   @Field("owner") String owner,
                                   @Field("username") String username,
                                   @Field("taskname") String taskname,
                                   @Field("reply") String reply
    );


    /**
     * The nameless `MultipartBody.Part` carries its own form name and file name. The caller must
     * build it that way, because Retrofit adds neither.
     */
    @POST("editPicture")
    @Multipart
    Call<StatusResponse> editPicture(@Part("usermobile") RequestBody usermobile,
                                     @Part MultipartBody.Part file
    );


    /**
     * Each element of `userfcm` and `usermobiles` is sent as its own part under the same `[]`
     * name, so two mobiles give two `usermobile[]` parts.
     */
    @POST("publishTaskSingle")
    @Multipart
    Call<StatusResponse> publishTask(@Part("mobile") RequestBody mobile,
                                     @Part("title") RequestBody title,
                                     @Part("desc") RequestBody desc,
                                     @Part("datetime") RequestBody datetime,
                                     @Part("repeatmode") RequestBody repeatmode,
                                     @Part("userfcm[]") List<String> userfcm,
                                     @Part("usermobile[]") List<String> usermobiles,
                                     @Part MultipartBody.Part file
    );


    @POST("editPublishTaskSingle")
    @Multipart
    Call<StatusResponse> editPublishTask(@Part("mobile") RequestBody mobile,
                                         @Part("taskid") RequestBody taskid,
                                         @Part("title") RequestBody title,
                                         @Part("desc") RequestBody desc,
                                         @Part("datetime") RequestBody datetime,
                                         @Part("repeatmode") RequestBody repeatmode,
                                         @Part MultipartBody.Part file
    );
    @POST("deleteTasks")
    @FormUrlEncoded
    Call<StatusResponse> deleteTasks(@Field("taskids[]") String[] taskids);


    @POST("getTasksforme")
    @FormUrlEncoded
    Call<AssignedTaskResponse> getTasksForMe(@Field("mobile") String userMobile);


    @POST("getSingleTask")
    @FormUrlEncoded
    Call<AssignedTaskResponse> getSingleTask(@Field("taskid") String taskid, @Field("mobile") String mobile);

    @POST("uploadfile")
    @Multipart
    Call<StatusResponse> uploadFile(
            @Part("mobile") RequestBody mobile,
            @Part MultipartBody.Part file
    );

    @POST("removeMyTasks")
    @FormUrlEncoded
    Call<StatusResponse> removeMyTasks(@Field("taskids[]") String[] taskids);


    @POST("getTasksfromme")
    @FormUrlEncoded
    Call<PostedTaskResponse> getTasksFromMe(@Field("mobile") String userMobile);


    @POST("getSingleTaskPosted")
    @FormUrlEncoded
    Call<PostedTaskResponse> getSingleTaskPosted(@Field("taskid") String taskid, @Field("mobile") String mobile);

    @POST("getTaskusers")
    @FormUrlEncoded
    Call<TaskUserResponse> getTaskUsers(@Field("taskid")String taskid);

    @POST("doLogout")
    @FormUrlEncoded
    Call<StatusResponse> logout(
            @Field("mobile") String mobile
    );

    @POST("deleteMyExpireTasks")
    @FormUrlEncoded
    Call<StatusResponse> deleteExpiredTasks(@Field("mobile")String mobile);


}
