/*
 * Carries a request made of two parent ids, an array of entity ids, three strings and a force
 * flag, each set and read through plain accessors with no checks.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class MoveGroupsRequest extends BaseBean{
	
	private static final long serialVersionUID = 1L;
	
	private int oldParentId;
	private int newParentId;
	private int[]entities;
	private String type;
	private String caps;
	private String deviceType;
	private boolean forceMove;
	
	@AntiXSSIt
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public int getOldParentId() {
		return oldParentId;
	}
	public void setOldParentId(int oldParentId) {
		this.oldParentId = oldParentId;
	}
	public int getNewParentId() {
		return newParentId;
	}
	public void setNewParentId(int newParentId) {
		this.newParentId = newParentId;
	}
	public int[] getEntities() {
		return entities;
	}
	/**
	 * Stores the array reference as given, so later changes the caller makes to that array show
	 * through getEntities; null is accepted.
	 */
	public void setEntities(int[] entities) {
		this.entities = entities;
	}
	public String getCaps() {
		return caps;
	}
	public void setCaps(String caps) {
		this.caps = caps;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	@AntiXSSIt
	public String getDeviceType() {
		return deviceType;
	}
	public boolean isForceMove() {
		return forceMove;
	}
	public void setForceMove(boolean forceMove) {
		this.forceMove = forceMove;
	}
	
}
