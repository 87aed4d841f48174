/*
 * Maps wheel positions to consecutive integers: index 0 is minValue and each later index adds one,
 * formatted as text.
 */
package com.drarano.mydlink.gui.component;

/** The numbers from min to max, each written with format. */
public class NumericWheelAdapter implements WheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		// Example: min 1, max 12 gives 12 items.
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		// Indexes out of range give null.
		return index >= 0 && index < getItemsCount() ? String.format(format, minValue + index) : null;
	}

	public int getMaximumLength() {
		// Counts digits, and a minus sign, of the bounds only; the format's padding is not
		// included.
		return Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length());
	}
}
