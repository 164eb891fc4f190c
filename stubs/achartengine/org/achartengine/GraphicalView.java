/*
 * Stand-in for the chart library org.achartengine, which no registry here serves: only the members
 * that XYChartBuilder calls, written from its calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Draws the chart: background, grid, axes with the renderer's ranges, labels and titles, each
 * series as a line of its colour with time on x, and a legend of the series titles.
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat format;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float left, top, right, bottom;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.format = new SimpleDateFormat(format);
	}

	/** This chart does not zoom, so the listener is never called. */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
	}

	public void repaint() {
		postInvalidate();
	}

	/**
	 * The x and y mappings use the renderer's ranges exactly as they were set, so an unset range
	 * stays 0 to 0; AChartEngine instead fits any unset range to the series' data.
	 */
	private float x(double value) {
		return (float) (left + (value - renderer.xMin) / (renderer.xMax - renderer.xMin) * (right - left));
	}

	private float y(double value) {
		return (float) (bottom - (value - renderer.yMin) / (renderer.yMax - renderer.yMin) * (bottom - top));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = renderer;
		int[] m = r.margins;
		left = m[1] + r.axisTitleTextSize + r.labelsTextSize * 3;
		top = m[0] + r.chartTitleTextSize;
		right = getWidth() - m[3] - r.labelsTextSize;
		bottom = getHeight() - m[2] - r.axisTitleTextSize - r.labelsTextSize * 2 - r.legendTextSize;
		if (r.applyBackgroundColor) {
			canvas.drawColor(r.backgroundColor);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		paint.setTextSize(r.chartTitleTextSize);
		canvas.drawText(r.chartTitle, getWidth() / 2f, m[0], paint);
		paint.setTextSize(r.axisTitleTextSize);
		canvas.drawText(r.xTitle, (left + right) / 2, bottom + r.labelsTextSize * 2 + r.axisTitleTextSize, paint);
		canvas.save();
		canvas.rotate(-90, m[1] + r.axisTitleTextSize, (top + bottom) / 2);
		canvas.drawText(r.yTitle, m[1] + r.axisTitleTextSize, (top + bottom) / 2, paint);
		canvas.restore();

		paint.setTextSize(r.labelsTextSize);
		for (int i = 0; i <= r.yLabels; i++) {
			double value = r.yMin + (r.yMax - r.yMin) * i / r.yLabels;
			float py = y(value);
			paint.setColor(Color.DKGRAY);
			if (r.showGrid) {
				canvas.drawLine(left, py, right, py, paint);
			}
			paint.setColor(r.yLabelsColor);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(String.format("%.1f", value), left - 4, py + r.labelsTextSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i <= r.xLabels; i++) {
			double value = r.xMin + (r.xMax - r.xMin) * i / r.xLabels;
			float px = x(value);
			paint.setColor(Color.DKGRAY);
			if (r.showGrid) {
				canvas.drawLine(px, top, px, bottom, paint);
			}
			paint.setColor(Color.LTGRAY);
			canvas.drawText(format.format(new Date((long) value)), px, bottom + r.labelsTextSize, paint);
		}
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		List<TimeSeries> series = dataset.getSeries();
		float legendX = left;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(r.legendTextSize);
		for (int i = 0; i < series.size() && i < r.seriesRenderers.size(); i++) {
			XYSeriesRenderer sr = r.seriesRenderers.get(i);
			paint.setColor(sr.color);
			canvas.save();
			canvas.clipRect(left, top, right, bottom);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			Path path = new Path();
			List<double[]> points = series.get(i).getPoints();
			for (int k = 0; k < points.size(); k++) {
				float px = x(points.get(k)[0]), py = y(points.get(k)[1]);
				if (k == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
				if (sr.pointStyle == PointStyle.CIRCLE) {
					paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
					canvas.drawCircle(px, py, r.pointSize, paint);
					paint.setStyle(Paint.Style.STROKE);
				}
			}
			canvas.drawPath(path, paint);
			canvas.restore();
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			String title = series.get(i).getTitle();
			// The legend is only each title in its series colour, unlike AChartEngine, which also
			// draws a sample of the line and point style beside it.
			canvas.drawText(title, legendX, getHeight() - m[2], paint);
			legendX += paint.measureText(title) + r.legendTextSize;
		}
	}
}
