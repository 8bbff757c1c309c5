/*
 * Serializable value holder for one queued action's description: network precondition, priority,
 * type, URL, integer params and station id. It has a full constructor, plain getters and setters,
 * and a comma-joined toString.
 */
package fm.rockola.rockolafm.util;

import java.io.Serializable;

public class ActionPrecondition implements Serializable {
	
	/**
	 * Fixed so that serialized forms stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 3180099640377463817L;
	
	private int precondition;
	private int priority;
	private int type;
	private String url;
	private int params;
	private int stationId;
	
	
	@Override
	public String toString() {
		return precondition+","+priority+","+type+","+url+","+params+","+stationId;
	}

	public ActionPrecondition (int precondition, int priority, int type
			, String url, int params , int stationId) {
		this.precondition=precondition;
		this.priority=priority;
		this.type = type;
		this.url=url;
		this.params=params;
		this.stationId = stationId;
	}

	public int getPrecondition() {
		return precondition;
	}

	public void setPrecondition(int precondition) {
		this.precondition = precondition;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getParams() {
		return params;
	}

	public void setParams(int params) {
		this.params = params;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

}
