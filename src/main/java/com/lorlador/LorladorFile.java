/*
 * Wraps one JSON object from a directory listing and reads each field from it on demand, without
 * copying or checking anything when constructed.
 */
package com.lorlador;

import com.restfb.json.JsonObject;

public class LorladorFile {
	
	JsonObject json;	
	LorladorFile (JsonObject json) {
		this.json = json;
	}
	
	public String getName() {
		return json.getString("name");
	}

	protected String getPath() {
		return json.getString("path");
	}
	
	protected String getId() {
		return json.getString("id");
	}	
	
	protected String getMimeType() {
		return json.getString("mime");
	}
	
	public boolean isDirectory() {
		// An entry counts as a directory only when its category is "folders".
		return "folders".equals(json.getString("category"));
	}
	
	public boolean isFile() {
		// A file needs a "size" field and must not be a directory; getSize relies on this and
		// parses the size stored as a string.
		if (!json.has("size") || isDirectory()) return false;
		return true;
	}
	
	public long getSize() {
		if (!isFile()) throw new RuntimeException("Directories do not have a size");
		return Long.parseLong(json.getString("size"));
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+"("+getName()+")";
	}
	
}
