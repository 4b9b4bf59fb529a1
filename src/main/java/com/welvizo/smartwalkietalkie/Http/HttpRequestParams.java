/*
 * Collects what one request needs: URL, headers, form fields, multipart parts and method. Its
 * setters return the same object so calls can be chained. The URL is kept both as a Uri and as
 * protocol, domain and path pieces. setUrl splits a Uri into the pieces, and the piece setters
 * rebuild the Uri through buildUrl. HttpRequestAsync reads headers and fields back as maps and
 * takes the parts as the raw map.
 */
package com.welvizo.smartwalkietalkie.Http;

import android.net.Uri;
import android.util.Log;

import com.welvizo.smartwalkietalkie.General.WsNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestParams {
	
	private static final String TAG = "WSRequestParam";
	
	public enum Methods{
		Put,
		Get,
		Post
	}
	
	private String protocol;
	private String domain;
	private String path;
	private List<WsNameValuePair> params;
	private List<WsNameValuePair> headers;
    private Map<String, Object> parts;
	/**
	 * Post is the default, and it is the only method HttpRequestAsync.excute sends.
	 */
	private Methods methods = Methods.Post;
    /**
     * Stays Uri.EMPTY until a URL is set or built, so getUrl does not return null by default.
     */
    private Uri url = Uri.EMPTY;

	/**
	 * Returns a new object on each call, not a shared instance.
	 */
	public static HttpRequestParams getInstance(){

		return new HttpRequestParams();
	}

    public Uri getUrl() {
        return url;
    }

    public HttpRequestParams setUrl(Uri url) {
        this.url = url;

        // Keeps the pieces in step, so later calls to setPath, setDomain or setProtocol rebuild
        // from this URL. The path stays encoded and loses its leading slash, as buildUrl appends
        // it.
        protocol = url.getScheme();
        domain = url.getAuthority();
        path = url.getEncodedPath() == null ? null : url.getEncodedPath().replaceFirst("^/", "");

        return this;
    }

	private void buildUrl(){
		buildUrl(protocol, domain, path);
	}
	
	public HttpRequestParams buildUrl(String protocol, String domain,
			 String path){
		
		Uri.Builder builder = new Uri.Builder();
	       
        builder.scheme(protocol);
        builder.authority(domain);
        builder.appendEncodedPath(path);
        url = builder.build();
		
		return this;
	}
	
	/**
	 * Builds the same way as buildUrl but returns the Uri and leaves this object unchanged.
	 */
	public static Uri buildUri(String protocol, String domain,
			 String path){
		
		Uri.Builder builder = new Uri.Builder();
	       
        builder.scheme(protocol);
        builder.authority(domain);
        builder.appendEncodedPath(path);
        return builder.build();
	}

	public String getPath() {
		return path;
	}

	public HttpRequestParams setPath(String path) {
		this.path = path;
		
		// Rebuilds only when a protocol and a path are set; domain may still be null here.
		if (protocol != null && path != null){
			buildUrl();
		}
		
		return this;
	}

	public String getDomain() {
		return domain;
	}

	public HttpRequestParams setDomain(String domain) {
		this.domain = domain;
		
		if (protocol != null && path != null){
			buildUrl();
		}
		
		return this;
	}

	public String getProtocol() {
		return protocol;
	}

	public HttpRequestParams setProtocol(String protocol) {
		this.protocol = protocol;
		
		// Waits until domain and path are both set before rebuilding.
		if (domain != null && path != null){
			buildUrl();
		}
		
		return this;
	}
	
	
	public HttpRequestParams addHeader(String key, Object value){
		
		if (headers == null) {
			headers = new ArrayList<WsNameValuePair>();
		}
		
		// String concatenation turns the value into text, so null becomes "null" and numbers take
		// their decimal form.
		headers.add(new WsNameValuePair(key, "" + value));
		
		return this; 
	}

	public List<WsNameValuePair> getHeaders() {
		return headers;
	}
	
	/**
	 * Null when no header was ever added; for a repeated name the later value wins, since the list
	 * is copied into a HashMap in order.
	 */
	public Map<String, String> getHeadersAsMap() {

		Map<String, String> map = null;
		
		if (headers != null){
			map = new HashMap<String, String>();
			
			for (WsNameValuePair nvp : headers) {
				map.put(nvp.getName(), nvp.getValue());
			}
		}
		
		return map;
	}

	/**
	 * Keeps the given list itself, so a later addHeader appends to the caller's list.
	 */
	public HttpRequestParams setHeaders(List<WsNameValuePair> headers) {
		this.headers = headers;
		return this;
	}

	public List<WsNameValuePair> getParams() {
		return params;
	}

	public Map<String, String> getParamsAsMap() {
		
		Map<String, String> map = null;
		
		if (params != null){
			map = new HashMap<String, String>();
			
			for (WsNameValuePair nvp : params) {
				map.put(nvp.getName(), nvp.getValue());
			}
		}
		
		return map;
	}
	
	public HttpRequestParams addParam(String key, Object value){
		
		if (params == null) {
			params = new ArrayList<WsNameValuePair>();
		}
		
		params.add(new WsNameValuePair(key, "" + value));
		
		return this; 
	}

	public HttpRequestParams setParams(List<WsNameValuePair> params) {
		this.params = params;
		return this;
	}
	
	/**
	 * Parts live in a HashMap, so adding a field again replaces its earlier String or File.
	 */
	public HttpRequestParams addPart(String field, String value){
		
		if (parts == null) {
			parts = new HashMap<String, Object>();
		}
		
		parts.put(field, value);
		
		return this; 
	}
	
	public HttpRequestParams addPart(String field, File file){
		
		if (parts == null) {
			parts = new HashMap<String, Object>();
		}
		
		parts.put(field, file);
		
		return this; 
	}

	public Map<String, Object> getParts() {
		return parts;
	}

	public Methods getMethods() {
		return methods;
	}

	public HttpRequestParams setMethods(Methods methods) {
		this.methods = methods;
		return this;
	}
	
	/**
	 * Writes to the debug log, printing the URL and fields only when form fields exist.
	 */
	public void testPrint(){
		
		Log.d(TAG, "params");
		
		if (this.params != null){
			Log.d(TAG, "url=" + url.toString());
			for (WsNameValuePair nvp : this.params) {
				Log.d(TAG, "\t" + " key= " + nvp.getName() + ","
						+ " value= " + nvp.getValue());
			}
		}
	}
	
}
