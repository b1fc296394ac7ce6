/*
 * Holds one named numeric reading in a statistics record, such as a CPU percentage, with a pkey
 * that defaults to the key.
 */
package com.youku.playerservice.statistics.framework;

/**
 * 代表统计信息中的某一维度(Dimension)中的一个数值。例如:CPU维度上，Cpu1指标的值：60%
 * 
 * 
 */
public class Measure {

	private String key;
	private String pkey;
	private double value;

	public Measure(String key) {
		// A primitive double cannot be null, so the value defaults to -1; a real reading of -1 is
		// indistinguishable from it.
		this(key, key, -1);
	}

	public Measure(String key, String pkey) {
		this(key, pkey, -1);
	}

	public Measure(String key, String pkey, double value) {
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

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
