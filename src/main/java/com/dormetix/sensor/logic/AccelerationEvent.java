package com.dormetix.sensor.logic;

/**
 * One acceleration sample (x, y, z) of a gesture.
 */
public class AccelerationEvent {

	private final double x;
	private final double y;
	private final double z;

	/**
	 * Values are final and kept as given; an event never changes after construction.
	 */
	public AccelerationEvent(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

}
