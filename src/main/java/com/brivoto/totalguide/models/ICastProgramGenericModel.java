/*
 * Lets program models be read and assigned by their string id alone.
 */
package com.brivoto.totalguide.models;

public interface ICastProgramGenericModel {

	public String getId();

	public void setId(String id);
}
