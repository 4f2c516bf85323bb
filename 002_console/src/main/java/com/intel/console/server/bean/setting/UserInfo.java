/*
 * Bean holding one user account's identity, role and credential fields plus a device number limit,
 * each kept in a plain field with a matching getter and setter and no checks. Only the name, desc,
 * role and type getters carry @AntiXSSIt, while the password and the adUser/adPsw pair are
 * returned exactly as stored.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class UserInfo extends BaseBean {

	private static final long serialVersionUID = 5802363836912735723L;

	private int id;
	
	private String name;
	
	private String desc;
	
	private String role;
	
	private int type;
	
	/**
	 * Kept exactly as passed to setPwd and returned unchanged by getPwd.
	 */
	private String pwd;
	
	private String domain;
	
	/**
	 * Separate from type: both are ints that default to 0 and are set independently.
	 */
	private int accountType;
	
	private String sid;

    private String adUser;

    private String adPsw;

    /**
     * Plain int with no range check, 0 until setDeviceNumberLimit is called.
     */
    private int deviceNumberLimit;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@AntiXSSIt
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@AntiXSSIt
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@AntiXSSIt
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@AntiXSSIt
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getAdUser() {
		return adUser;
	}

	public void setAdUser(String adUser) {
		this.adUser = adUser;
	}

	public String getAdPsw() {
		return adPsw;
	}

	public void setAdPsw(String adPsw) {
		this.adPsw = adPsw;
	}

	public int getDeviceNumberLimit() {
		return deviceNumberLimit;
	}

	public void setDeviceNumberLimit(int deviceNumberLimit) {
		this.deviceNumberLimit = deviceNumberLimit;
	}
}
