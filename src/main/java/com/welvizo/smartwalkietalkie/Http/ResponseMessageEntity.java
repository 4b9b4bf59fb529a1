package com.welvizo.smartwalkietalkie.Http;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Code and message pair. The empty constructor leaves code 0 and msg null.
 */
public class ResponseMessageEntity {

	public int code;
	public String msg;
	
	public ResponseMessageEntity() {
		
	}
	
	public ResponseMessageEntity(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	/**
	 * The reply in body, or null when the body is empty or not JSON, such as an error page.
	 */
	public static ResponseMessageEntity parse(String body) {
		try {
			return new Gson().fromJson(body, ResponseMessageEntity.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}
}
