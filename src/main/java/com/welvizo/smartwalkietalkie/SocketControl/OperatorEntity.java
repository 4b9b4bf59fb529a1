/*
 * Message body serialized by Gson into op JSON; reference-typed fields left null are omitted, so
 * each op carries only the fields it sets.
 */
package com.welvizo.smartwalkietalkie.SocketControl;

import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.util.List;

public class OperatorEntity {
	public int code;
	public String spd;
	public UserEntity user;
	public String cid;
	public List<UserEntity> chUserInfo;
	public Integer chUs; 
	public String address;
	public Long indiUid;
	public OperatorEntity (int code) {
		this.code = code;
	}
	public OperatorEntity () {
	}
	public Boolean ear;
	public Boolean blu;
	public Integer time;
}
