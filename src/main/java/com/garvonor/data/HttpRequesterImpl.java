/*
 * Implements HttpRequester by handing the path and parameters to CacheDecoder.decode and returning
 * its string as is; any IOException it throws propagates.
 */
package com.garvonor.data;

import com.garvonor.app.common.CacheDecoder;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpRequesterImpl implements HttpRequester {
	private static final String TAG = HttpRequesterImpl.class.getName();

	@Override
	public String request(String path, List<NameValuePair> params)
			throws IOException {
		return CacheDecoder.decode(path, params);
	}
}
