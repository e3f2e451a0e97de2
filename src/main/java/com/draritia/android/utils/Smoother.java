/*
 * Keeps a sliding window of up to size arrays and averages them element by element.
 */
package com.draritia.android.utils;

import java.util.ArrayDeque;

/**
 * Moving average of the last few sensor readings.
 */
public class Smoother {

	private final int size;
	private final ArrayDeque<float[]> readings = new ArrayDeque<float[]>();

	public Smoother(int size) {
		this.size = size;
	}

	public void feed(float[] values) {
		readings.addLast(values);
		if (readings.size() > size) {
			// Oldest out first; a size of 0 keeps nothing, so the averages stay zero.
			readings.removeFirst();
		}
	}

	/**
	 * Zeros (three axes) until the first reading.
	 */
	public float[] getSmoothValues() {
		float[] sum = new float[readings.isEmpty() ? 3 : readings.peekFirst().length];
		for (float[] values : readings) {
			for (int i = 0; i < sum.length; i++) {
				// Each reading is divided before it is added: readings 1, 2 and 6 give 3.
				sum[i] += values[i] / readings.size();
			}
		}
		return sum;
	}
}
