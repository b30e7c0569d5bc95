/*
 * Fetches response text for a path and a list of parameters.
 */
package com.garvonor.data;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public interface HttpRequester {

	String request(String url, List<NameValuePair> params) throws IOException;
}
