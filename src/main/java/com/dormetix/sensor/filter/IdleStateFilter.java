package com.dormetix.sensor.filter;

/**
 * Passes a sample only while the device moves: the sample must differ from the one before it by
 * more than sensitivity (euclidean distance, on the scaled values). A sample with nothing before it
 * and a sample of a device lying idle return null.
 */
public class IdleStateFilter extends BaseFilter {

	private double[] previous;
	private double sensitivity;

	public IdleStateFilter() {
		reset();
	}

	@Override
	public void reset() {
		sensitivity = 0.1;
		previous = null;
	}

	@Override
	public double[] filterAlgorithm(double[] newValue) {
		double[] last = previous;
		// Stored before the check, so each sample is compared with the one just before it, whether
		// that one passed or not.
		previous = newValue;
		if (last == null)
			return null;
		double dx = newValue[0] - last[0];
		double dy = newValue[1] - last[1];
		double dz = newValue[2] - last[2];
		// Compares squared distance with squared sensitivity, with no square root: a move of 0.05
		// on each axis gives 0.0075, below 0.01, so null.
		if (dx * dx + dy * dy + dz * dz > sensitivity * sensitivity)
			return newValue;
		else
			return null;
	}

}
