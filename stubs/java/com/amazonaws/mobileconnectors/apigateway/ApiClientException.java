// Stand-in for the AWS API Gateway client's error: a call that failed or was refused.
package com.amazonaws.mobileconnectors.apigateway;

public class ApiClientException extends RuntimeException {
    public ApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
