/*
 * Stand-in for the chart library org.achartengine, which no registry here serves: only the members
 * that XYChartBuilder calls, written from its calls.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
