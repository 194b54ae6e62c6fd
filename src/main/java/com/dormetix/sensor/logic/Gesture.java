package com.dormetix.sensor.logic;

import java.util.Vector;

/**
 * The acceleration samples of one gesture, in the order received.
 */
public class Gesture {

	/**
	 * Vector keeps insertion order, so samples stay in the order add received them.
	 */
	private Vector<AccelerationEvent> data;

	public Gesture() {
		this.data = new Vector<AccelerationEvent>();
	}

	/**
	 * Copies the list of samples, so samples added to the original later do not reach the copy.
	 */
	public Gesture(Gesture original) {
		this.data = new Vector<AccelerationEvent>(original.data);
	}

	public void add(AccelerationEvent event) {
		this.data.add(event);
	}

	public int getCountOfData() {
		return this.data.size();
	}

}
