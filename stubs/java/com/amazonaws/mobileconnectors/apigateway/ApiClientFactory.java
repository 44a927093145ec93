// Stand-in for the AWS API Gateway client factory (aws-android-sdk-apigateway-core is not
// served). It builds a working client of an annotated interface: each @Operation method makes
// that HTTP call on the @Service endpoint and reads the JSON body with Gson into its return type.
// The system property apigateway.endpoint, when set, replaces the endpoint (e.g. a server on this
// machine).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ApiClientFactory {
    private String region;
    private AWSCredentialsProvider provider;

    /**
     * The region and credentials provider are stored but never read, so requests go unsigned; the
     * AWS SDK factory uses them to sign each call.
     */
    public ApiClientFactory region(String region) {
        this.region = region;
        return this;
    }

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.provider = provider;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> clientInterface) {
        final String endpoint = System.getProperty("apigateway.endpoint",
                clientInterface.getAnnotation(Service.class).endpoint());
        return (T) Proxy.newProxyInstance(clientInterface.getClassLoader(), new Class<?>[] {clientInterface},
                (proxy, method, args) -> {
                    Operation operation = method.getAnnotation(Operation.class);
                    if (operation == null) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    try {
                        // Method arguments are never sent: the URL is always the endpoint plus the
                        // fixed path, while the SDK client builds the request from the arguments.
                        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + operation.path()).openConnection();
                        connection.setRequestMethod(operation.method());
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        if (connection.getResponseCode() / 100 != 2) {
                            throw new ApiClientException("HTTP " + connection.getResponseCode() + " for " + operation.path(), null);
                        }
                        try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                            return new Gson().fromJson(body, method.getGenericReturnType());
                        }
                    } catch (java.io.IOException e) {
                        throw new ApiClientException(e.getMessage(), e);
                    }
                });
    }
}
