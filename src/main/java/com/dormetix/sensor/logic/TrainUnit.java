/*
 * Collects acceleration events into a current gesture; stopFeedData then appends a new Gesture
 * built from it to the training list and starts a fresh one.
 */
package com.dormetix.sensor.logic;

import java.util.Vector;

public class TrainUnit {

	// ///////////////////////////////
	// CONSTANTS
	// ///////////////////////////////

	private static final String TAG = "TrainUnit";

	// ///////////////////////////////
	// DATA
	// ///////////////////////////////

	private Gesture current = new Gesture();

	private Vector<Gesture> trainsequence = new Vector<Gesture>();

	// ///////////////////////////////
	// PUBLIC API
	// ///////////////////////////////

	public void accelerationReceived(AccelerationEvent event) {

		current.add(event);

	}

	public boolean stopFeedData() {

		// An empty gesture is not stored and returns false, so repeated stops add nothing.
		if (current.getCountOfData() > 0) {
			trainsequence.add(new Gesture(current));
			current = new Gesture();
			return true;

		}
		return false;
	}

}
