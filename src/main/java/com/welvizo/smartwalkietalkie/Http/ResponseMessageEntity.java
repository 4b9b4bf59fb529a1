package com.welvizo.smartwalkietalkie.Http;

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
}
