/*
 * Turns a map of file names to file text into a private GitHub gist and returns the gist's web
 * address. The request goes through the injected HTTP client, so setHttpClient must run before
 * createAnonymousGist.
 */
package com.ixdaria.android.util;

import com.janoside.http.HttpClient;
import com.janoside.json.JsonObject;

import java.util.Map;

public class GithubGistApiClient {

	private HttpClient httpClient;

	public GithubGistApiClient(){
		super();
	}
	
	public String createAnonymousGist(Map<String, String> files){

		JsonObject realFiles = new JsonObject();
		for(Map.Entry<String, String> entry : files.entrySet()) {
			// Each file name maps to an object holding its text under "content".
			realFiles.put(entry.getKey(), new JsonObject().put("content", entry.getValue()));
		}
		
		JsonObject params = new JsonObject();
		params.put("files", realFiles);
		// A false "public" flag keeps the gist unlisted.
		params.put("public", false);
		String response = this.httpClient.post("https://api.github.com/gists", params.toString());
		JsonObject responseJson = new JsonObject(response);
		// The reply's "html_url" field is the gist's browser address.
		return responseJson.getString("html_url");
	}
	
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
}
