// Stand-in for the host server's SDK: the host's HTTP client (httpclient5), with credentials per server.
package com.bralatix.sdk.util.httpclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpBrowser {
    private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();

    public void setCredentials(URI uri, HttpCredentials credentials) {
        PasswordAuthentication auth = credentials.asJavaPasswordAuthentication();
        this.credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword()));
    }

    /** Sends the request; a 2xx answer's body is parsed as JSON, any other fails. */
    public JsonResponse requestJson(ClassicHttpRequest request) throws IOException, InterruptedException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build()) {
            return client.execute(request, response -> {
                String body = EntityUtils.toString(response.getEntity());
                if (response.getCode() / 100 != 2) throw new IOException("HTTP " + response.getCode() + " from " + request.getRequestUri());
                return new JsonResponse(JsonParser.parseString(body));
            });
        }
    }

    public static final class JsonResponse {
        private final JsonElement body;

        private JsonResponse(JsonElement body) {
            this.body = body;
        }

        public JsonElement getResponseBody() {
            return body;
        }
    }
}
