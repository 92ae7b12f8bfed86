/*
 * Serializable pair of a RoviCredential and MSO info; the login handler builds a fresh one that
 * holds the merged credential.
 */
package com.brivoto.totalguide.models;

import java.io.Serializable;

public class AuthenticatedUserInfo implements Serializable {
	
	private RoviCredential roviCredential;
	private MSOInfo msoInfo;
	private String userReferenceToken;
	
	public AuthenticatedUserInfo(RoviCredential roviCredential, MSOInfo msoInfo){
		this.roviCredential = roviCredential;
		this.msoInfo = msoInfo;
	}
	
	public RoviCredential getRoviCredential() {
		return roviCredential;
	}
	
	public void setRoviCredential(RoviCredential roviCredential) {
		this.roviCredential = roviCredential;
	}
	
	public void setMsoInfo(MSOInfo msoInfo){
		this.msoInfo = msoInfo;
	}
	public MSOInfo getMsoInfo(){
		return msoInfo;
	}
	
}
