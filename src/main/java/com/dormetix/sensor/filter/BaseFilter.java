package com.dormetix.sensor.filter;

/**
 * A generic filter over time series of vector values.
 * 
 */
public abstract class BaseFilter {


	/**
	 * Filter a new value from a time series.
	 */
	public double[] filter(double[] newValue) {
		// A null input yields null without reaching filterAlgorithm, so subclasses never see null.
		if (newValue == null) 
			return null;
		
		return filterAlgorithm(newValue);
	}

	public abstract double[] filterAlgorithm(double[] newValue);

	/**
	 * Reset the filter.
	 */
	public abstract void reset();
}
