/*
 * Sends an HTTP GET with RestAssured and returns the extracted response. An empty URL or any
 * exception during the request gives null.
 */
package com.welvavex.automation.core.api_requests;

import io.restassured.RestAssured;
import io.restassured.response.ExtractableResponse;
import io.restassured.response.Response;

public class ApiRequestsCall {

	public static ExtractableResponse<Response> GET(String apiUrl) {

		if (apiUrl.isEmpty()) {
			return null;
		}

		try {
			return RestAssured.given().get(apiUrl).then().extract();
		} catch (Exception e) {
			return null;
		}
	}
}
