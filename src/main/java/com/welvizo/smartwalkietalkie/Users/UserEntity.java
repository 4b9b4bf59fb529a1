/*
 * Holds one user's account fields as public members, which Gson fills from and writes to JSON in
 * the sign-up and nickname flows and SharedPreferencesCache stores.
 */
package com.welvizo.smartwalkietalkie.Users;

import java.sql.Date;

public class UserEntity {

	public long id;

	public String user_phone_number;
	public String user_device;
	public String user_name;
	public String user_pw;
	public String user_nickname;
	public String fms_token;
	public String user_picture;
	public String ifkey;
	public Date user_join_time;
	public String user_authority;
	public Boolean nochannel;
	public Boolean forbidden;
	
}
