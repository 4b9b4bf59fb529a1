/*
 * Protocol constants: each op travels as OpPrefix, then a JSON object whose code field holds one
 * of the Op values, then Delimiter, as SocketMediaControl.buildOpStr assembles them. Related codes
 * sit in the ranges 0–3, 11–19, 20–22, 32–35, 41–44 and 51–54.
 */
package com.welvizo.smartwalkietalkie.SocketControl;

public class OperaterCode {
	public static final int MaxOpStrLength = 100;
	
    /** Operations code **/ 
	public static final String OpPrefix = "ws_op";
	/**
	 * Begins with CR LF, so a reader using readLine gets the op line, then a separate delim line
	 * without the prefix.
	 */
	public static final String Delimiter = "\r\ndelim\r\n";
	public static final byte[] MediaDelimiter = new byte[]{0xf, 0xe, (byte) 0xff, 0xf,};

	/**
	 * KeepConnectionTread sends it as ws_op{"code":0} followed by Delimiter.
	 */
	public static final int OpDummy = 0; // it will be sent periodically (180sec)
	public static final int OpUserInfo = 1;
	public static final int OpRecieverInfo = 2;
	public static final int OpTalkerInfo = 3;

	public static final int OpPublishStarted = 11;
	public static final int OpPublishFinished = 12;
	public static final int OpPublishInterrupted = 13;
	public static final int OpPublicationUnderway = 14;
	public static final int OpPublishTimeRemain = 19;

	public static final int OpPublishRequest = 20;
	public static final int OpPublishPermitted = 21;
	public static final int OpPublishRejected = 22;

	public static final int OpEmergencyCall = 41;
	public static final int OpEmergencyFinished = 42;
	public static final int OpEmergencyPermitted = 43;
	public static final int OpEmergencyRejected = 44;

	public static final int OpUserNumbersInChannel = 32;
	public static final int OpUsersInfoInChannel = 33;
	public static final int OpUserEnterChannel = 34;
	public static final int OpUserLeaveChannel = 35;

	public static final int OpIndividualUserList = 51;
	public static final int OpIndividualRequest = 52;
	public static final int OpIndividualAccept = 53;
	public static final int OpIndividualReject = 54;
}
