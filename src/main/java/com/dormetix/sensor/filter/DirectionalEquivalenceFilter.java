package com.dormetix.sensor.filter;

/*
 * 只要在3个方向的任何一个方向上有三个轴超过某个值就变了
 */
public class DirectionalEquivalenceFilter extends BaseFilter {

	private double[] reference;
	private double sensitivity;

	public DirectionalEquivalenceFilter() {
		reset();
	}

	@Override
	public void reset() {
		sensitivity = 0.2;
		reference = new double[3];
		reference[0] = 0;
		reference[1] = 0;
		reference[2] = 0;
	}

	@Override
	public double[] filterAlgorithm(double[] newValue) {
		// Passes a sample only when some axis leaves the band of plus or minus sensitivity around
		// the last passed sample; e.g. reference 0, value 0.25 passes, 0.15 returns null.
		if (newValue[0] < reference[0] - sensitivity
				|| newValue[0] > reference[0] + sensitivity
				|| newValue[1] < reference[1] - sensitivity
				|| newValue[1] > reference[1] + sensitivity
				|| newValue[2] < reference[2] - sensitivity
				|| newValue[2] > reference[2] + sensitivity) {
			// The passed array itself becomes the reference, so later changes by the caller move
			// the band.
			reference = newValue;
			return reference;
		} else
			return null;
	
	}

}
