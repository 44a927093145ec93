// Stand-in for the AWS API Gateway client's raw response type (named by client interfaces).
package com.amazonaws.mobileconnectors.apigateway;

/**
 * Empty, unlike the SDK class, which exposes status, headers and content.
 */
public class ApiResponse {
}
