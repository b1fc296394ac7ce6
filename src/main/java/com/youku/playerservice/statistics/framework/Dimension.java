/*
 * Holds one named string value in a statistics record, with a second key, pkey, that defaults to
 * the key itself; the value stays null until supplied.
 */
package com.youku.playerservice.statistics.framework;

/**
 * 代表统计信息中的某一个维度(Dimension)中的一个具值体值
 * 
 */
public class Dimension {
	private String key;
	private String pkey;
	private String value;

	public Dimension(String key) {
		this(key, key, null);
	}

	public Dimension(String key, String pkey) {
		this(key, pkey, null);
	}

	public Dimension(String key, String pkey, String value) {
		this.key = key;
		this.pkey = pkey;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getPkey() {
		return pkey;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value is mutable, so it can be filled in after the instance is built.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
