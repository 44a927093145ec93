// Stand-in for the AWS API Gateway client's prebuilt request type (named by client interfaces).
package com.amazonaws.mobileconnectors.apigateway;

/**
 * Empty, unlike the SDK class, which carries a request's path, method, headers and body.
 */
public class ApiRequest {
}
