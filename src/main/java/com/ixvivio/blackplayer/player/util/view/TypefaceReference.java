package com.ixvivio.blackplayer.player.util.view;

/**
 * Holds three strings named regular, bold and light. The constructor takes them in the order
 * regular, bold, light, unlike the field order, and each can be replaced later through its own
 * setter.
 */
public class TypefaceReference {

	String light;
	String regular;
	String bold;
	
	public TypefaceReference(String regular, String bold, String light) {
		this.light = light;
		this.bold = bold;
		this.regular = regular;
	}
	
	public String getBold() {
		return bold;
	}
	
	public String getLight() {
		return light;
	}

	public String getRegular() {
		return regular;
	}

	public void setBold(String bold) {
		this.bold = bold;
	}

	public void setLight(String light) {
		this.light = light;
	}

	public void setRegular(String regular) {
		this.regular = regular;
	}
	
}
