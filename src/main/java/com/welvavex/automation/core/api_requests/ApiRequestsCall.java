package com.welvavex.automation.core.api_requests;

import io.restassured.RestAssured;
import io.restassured.response.ExtractableResponse;
import io.restassured.response.Response;
import io.restassured.response.ValidatableResponse;

public class ApiRequestsCall {

	/**
	 * Returns null both for an empty URL and for any exception during the request, so callers
	 * cannot tell these cases apart.
	 */
	public static ExtractableResponse<Response> GET(String apiUrl) {

		if (apiUrl.isEmpty()) {
			return null;
		}

		try {
			Response resp = RestAssured.given().get(apiUrl);
			ValidatableResponse validResponse = resp.then();
			ExtractableResponse<Response> extractedResponse = validResponse.extract();
			return extractedResponse;

		} catch (Exception e) {
			return null;
		}
	}
}
