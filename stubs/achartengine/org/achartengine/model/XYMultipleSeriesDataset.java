/*
 * Stand-in for the chart library org.achartengine, which no registry here serves: only the members
 * that XYChartBuilder calls, written from its calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<TimeSeries> series = new ArrayList<TimeSeries>();

	public void addSeries(TimeSeries s) {
		series.add(s);
	}

	public List<TimeSeries> getSeries() {
		return series;
	}
}
