/*
 * Holds the backend base URL from which ApiClient builds both Retrofit clients.
 */
package cn.ixvito.android.yyk.api;

public class ApiConfig {
    public static String baseUrl = "https://server.example/ump/";

    // 获取token的地址
    static {
        String tokenUrl = baseUrl + "app/token/access.htm";
    }
}
