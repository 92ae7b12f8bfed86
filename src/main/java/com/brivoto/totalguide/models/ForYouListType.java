/*
 * Maps one item of a select list: its display order, its title and the request URL read from the
 * RequestUrl key into ReqUrl. Unknown JSON keys are ignored, and each field is a plain get and set
 * pair with no conversion.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ForYouListType {

	@JsonProperty("DisplayOrder")
	private Integer DisplayOrder;

	@JsonProperty("RequestUrl")
	private String ReqUrl;

	@JsonProperty("Title")
	private String Title;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getReqUrl() {
		return ReqUrl;
	}

	public void setReqUrl(String reqUrl) {
		ReqUrl = reqUrl;
	}

	public Integer getDisplayOrder() {
		return DisplayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		DisplayOrder = displayOrder;
	}

}
