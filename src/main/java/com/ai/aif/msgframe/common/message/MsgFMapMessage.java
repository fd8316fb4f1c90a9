/*
 * Message whose body is a string-keyed map; the map exists from construction but the setter can
 * replace it.
 */
package com.ai.aif.msgframe.common.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Map消息
 */
public class MsgFMapMessage extends MsgFMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Created empty, but setMapmessage can replace it with null, and the converter would then fail
	 * when reading entries.
	 */
	private Map<String, Object> mapmessage = new HashMap<String, Object>();

	public Map<String, Object> getMapmessage() {
		return mapmessage;
	}

	public void setMapmessage(Map<String, Object> mapmessage) {
		this.mapmessage = mapmessage;
	}
}
