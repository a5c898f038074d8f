/*
 * Serializable holder for two level strings, a comment count and a list of comment key/value maps.
 */
package com.lorvavo.kdt.courier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class CourierDetail implements Serializable {

	private static final long serialVersionUID = -803652904062070418L;
	public String attiLevel;
	public String timeLevel;
	public String commentCount;
	public List<HashMap<String, String>> comment;
	
}
