/*
 * Holds one lazily built Retrofit instance for the whole process. Its base URL comes from the
 * `dutsapp.api` system property, with a built-in fallback, and it uses a Gson converter for reply
 * bodies.
 */
package unnamed;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        // Built on the first call only, so a change to the system property after that has no
        // effect.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("dutsapp.api", "http://api.example/dutsapp/v1/index.php/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
