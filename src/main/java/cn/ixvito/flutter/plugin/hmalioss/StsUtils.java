package cn.ixvito.flutter.plugin.hmalioss;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches temporary OSS credentials from the STS server, the way the app's own
 * app/sts/policy/get.htm call does: a POST with access_token in the query. Blocking, so it runs
 * only off the main thread (the OSS SDK calls it from its own threads).
 */
public class StsUtils {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Throws IOException when the request fails or the reply is not a success; the caller turns
     * it into the SDK's ClientException.
     */
    public static EntityStsPolicy getEntity(String stsServer, String accessToken) throws IOException {
        HttpUrl url = HttpUrl.get(stsServer).newBuilder().addQueryParameter("access_token", accessToken).build();
        Request request = new Request.Builder().url(url).post(new FormBody.Builder().build()).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("sts http " + response.code());
            }
            ResultStsPolicy result = new Gson().fromJson(response.body().string(), ResultStsPolicy.class);
            if (result == null || !Boolean.TRUE.equals(result.success)) {
                throw new IOException("sts failed: " + (result == null ? "empty reply" : result.errorMsg));
            }
            return result.entityStsPolicy;
        }
    }
}
