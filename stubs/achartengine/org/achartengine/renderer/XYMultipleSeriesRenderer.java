/*
 * Stand-in for the chart library org.achartengine, which no registry here serves: only the members
 * that XYChartBuilder calls, written from its calls.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** The chart's settings: background, titles, text sizes, margins, axis ranges and labels. */
public class XYMultipleSeriesRenderer {
	public boolean applyBackgroundColor;
	public int backgroundColor;
	public float axisTitleTextSize = 12, chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12;
	public String chartTitle = "", xTitle = "", yTitle = "";
	public int[] margins = { 20, 30, 10, 20 };
	/**
	 * These flags and selectableBuffer are only stored; no zoom buttons or click handling follow
	 * from them, unlike AChartEngine.
	 */
	public boolean zoomButtonsVisible, showGrid, clickEnabled;
	public float pointSize = 3;
	public double xMin, xMax, yMin, yMax;
	public int xLabels = 5, yLabels = 5, yLabelsColor = 0xFFFFFFFF, selectableBuffer;
	public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	/** top, left, bottom, right */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	/**
	 * The axis argument is ignored and one colour serves all y labels, unlike AChartEngine, which
	 * keeps a colour per y axis index.
	 */
	public void setYLabelsColor(int axis, int color) {
		yLabelsColor = color;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}
}
