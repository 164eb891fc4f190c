/*
 * Stand-in for the chart library org.achartengine, which no registry here serves: only the members
 * that XYChartBuilder calls, written from its calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled series of (time in ms, value) points. */
public class TimeSeries {
	private String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public synchronized void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public synchronized List<double[]> getPoints() {
		return new ArrayList<double[]>(points);
	}
}
