/*
 * Sends each command-line URL as a GET twice, first through an OkHttp client built with
 * OkHttpInterceptor and then through HttpURLConnection, and prints the transport, URL and status
 * code of each. With no arguments the loop never runs and nothing is printed.
 */
package example;

import com.splunk.mint.hook.OkHttpInterceptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls each URL given once through OkHttp and once through HttpURLConnection; the library
 * logs each call to NetLogManager.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new OkHttpInterceptor()).build();
        for (String url : args) {
            // The try-with-resources closes the response, which releases its connection before the
            // HttpURLConnection call is made.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                System.out.println("okhttp " + url + " " + response.code());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            System.out.println("HttpURLConnection " + url + " " + connection.getResponseCode());
        }
    }
}
