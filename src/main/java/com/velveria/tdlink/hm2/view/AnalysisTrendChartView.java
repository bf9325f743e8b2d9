/*
 * Draws a horizontally scrollable trend chart of stored meter readings for one measurement type
 * and one of five time scales. The type is chosen by mType (0 to 6) and the scale by mUnitDay (0
 * to 4), both first read from preferences. The constructor loads the readings once, filters them
 * into per-type, per-scale entry lists, builds y-axis labels and paints, and adds six child views.
 * onSizeChanged then does all the geometry: chart edges, pixels per day and per minute, a day-to-x
 * map, each entry's position, the scroll target and every child's bounds. The inner views keep
 * almost no state, so onSizeChanged must fill the shared lists before they draw.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.telehealth.DefaultSettings;
import app.telehealth.SampleData;
import unit.UnitConverter;
import app.settings.ReadingStats;
import format.DateFormatter;
import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import measure.MeasureType;
import measure.StripType;
import app.meter.DateComparator;
import record.BgRecord;
import record.ChemRecord;
import record.RecordEntry;
import record.RecordItem;

import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State lives in public fields that the inner view classes read directly. Most per-type data comes
 * as seven parallel lists (BG, KT, Hb, Lactate, UA, Chol, TG), and each of them holds one inner
 * list per scale. Every switch on mType below must therefore stay in step with the type numbers
 * mapped in groupByType: 0 BG, 1 KT, 2 CHOL, 3 TG, 4 UA, 5 HB, 6 LACTATE.
 */
public class AnalysisTrendChartView extends ViewGroup  {

	/** Adds the list of one more unit-day scale to a per-scale list. */
	public static final class ListUtils {
		/**
		 * Appends a single new empty list. The constructor calls this five times per field, so
		 * that inner index i of each per-scale list matches the scale value i held in mUnitDay.
		 */
		public static <T> void addEmptyList(List<List<T>> lists) {
			lists.add(new ArrayList<T>());
		}
	}
	
	/**
	 * Draws the static grid: one horizontal line per y label with four faint lines between rows,
	 * vertical unit lines with faint tick lines, and the date labels under the chart. It uses the
	 * outer view's chart coordinates as they are, because it is laid out starting at the origin.
	 */
	public final class GridView extends View {

		public GridView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// These are the grid view's own horizontal edges, so horizontal lines span its whole
			// width rather than only the chart area.
			int chartLeft = getLeft();
			int chartRight = getRight();
			// Row i sits at mChartTop plus i grid heights, so label 0 is the top line. With ten
			// labels the loop draws ten lines and nine gaps.
			for (int i = 0, n = mBGYLabels.length; i < n; i++) {
				float y = mChartTop + mGridHeight * i;
				canvas.drawLine(chartLeft, y, chartRight, y, mAxisPaint);
				if (i < mBGYLabels.length - 1) {
					// draw the four small lines between two rows
					float unitPixel = (mChartTop + mGridHeight * (i + 1) - y) / 5;
					for (int j = 1; j <= 4; j++) {
						float smaller_y = y + unitPixel * j;
						canvas.drawLine(chartLeft, smaller_y, chartRight, smaller_y, 
								mGridPaint);
					}
				}
			}
			// This is the number of tick subdivisions per unit width: 4 on scale 0, 8 on scale 1
			// and 16 on every other scale.
			int innerInterval = getInnerInterval();
			// draw vertical line
			float x = 0;
			int index = 0;
			// The test uses the x from the previous pass, so the last unit line drawn is the first
			// one at or beyond mChartRIGHT.
			while (x <= mChartRIGHT) {
				x = mChartLeft + index * mUnitWidth;
				canvas.drawLine(x, mChartTop, x, mChartBottom, mAxisPaint);
				// draw the inner vertical line
				for (int i = 1; i <= innerInterval - 1; i++) {
					// mPixPerTick is mUnitWidth divided by the inner interval, so innerInterval -
					// 1 faint lines fill one unit. For example, a unit of 100 px with interval 4
					// puts lines at x+25, x+50 and x+75.
					float inner_x = x + mPixPerTick * i;
					canvas.drawLine(inner_x, mChartTop, inner_x, mChartBottom, mGridPaint);
				}
				// fill the inner vertical lines up to the edges
				if (x == mChartLeft) {
					float step = 1;
					float mini_x = x;
					// Fills the half-unit margin to the left of the first unit line with tick
					// lines, stepping left until one reaches or passes the view's left edge.
					while (mini_x >= chartLeft) {
						mini_x = x - mPixPerTick * step;
						canvas.drawLine(mini_x, mChartTop, mini_x, mChartBottom, mGridPaint);
						step += 1;
					}
				} else if (x == mChartRIGHT) {
					float step = 1;
					float mini_x = x;
					// Fills the half-unit margin to the right in the same way, stepping right
					// until a tick reaches or passes the right edge.
					while (mini_x <= chartRight) {
						mini_x = x + mPixPerTick * step;
						canvas.drawLine(mini_x, mChartTop, mini_x, mChartBottom, mGridPaint);
						step += 1;
					}
				}
				index += 1;
			}
			
			// draw x labels
			x = mChartRIGHT;
			Calendar gc = Calendar.getInstance();
			gc.setTime(mEndDate.getTime());
			index = 0;
			while (x >= mChartLeft) {
				x = mChartRIGHT - mUnitWidth * index;
				String dateStr;
				// In the layout editor a fixed placeholder string is drawn instead of formatting a
				// date.
				if (isInEditMode() == false)
					dateStr = DateFormatter.formatShortDate(getContext(), gc.getTime());
				else
					dateStr = "01/01";
				// mTextPaint is centre-aligned, so each label is centred on its unit line, with
				// its baseline at mXLabelTop.
				canvas.drawText(dateStr, x, mXLabelTop, mTextPaint);
				gc.add(Calendar.DATE, -mUnitInterval);
				index += 1;
			}
			
		}
		
	}
	
	/**
	 * Fills its whole area with mBackgroundColor, and only for type 0. onSizeChanged lays it out
	 * between the y positions of mTargetHigh and mTargetLow, so the fill shows the target band.
	 */
	public final class BackgroundView extends View {

		public BackgroundView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mType == 0)
				canvas.drawColor(mBackgroundColor);
		}
		
	}
	
	/**
	 * One instance exists per StripType (AC, PC, General). Each draws the line for its channel on
	 * the current scale. Points are stored in the outer view's coordinates, and the view's own
	 * left and top are subtracted because it is laid out to a computeBounds rectangle.
	 */
	public final class ChannelView extends View {
		
		public final StripType mChannel;

		public ChannelView(Context context, StripType channel) {
			super(context);
			mChannel = channel;
		}

		@Override
		public final void onDraw(Canvas canvas) {
			Log.e("0911", "onDraw 1");
			super.onDraw(canvas);
			int offsetX = getLeft();
			int offsetY = getTop();
			
			// Picks the series list for the current type; type 0 and any unknown type fall to the
			// BG series.
			List<List<PointF>> seriesPoints;
			switch (mType) {
			case 1:
				seriesPoints = mKTSeries;
				break;
			case 2:
				seriesPoints = mCholSeries;
				break;
			case 3:
				seriesPoints = mTGSeries;
				break;
			case 4:
				seriesPoints = mUASeries;
				break;
			case 5:
				seriesPoints = mHbSeries;
				break;
			case 6:
				seriesPoints = mLactateSeries;
				break;
			default:
				seriesPoints = mBGSeries;
				break;
			}
			
			List<PointF> points;
			// For BG, the AC view draws the BG series itself, while the PC and General views draw
			// mPCSeries and mGeneralSeries. For every other type only the General view draws, so a
			// single line appears.
			if (mType == 0) {
				switch (mChannel) {
				case AC:
					points = seriesPoints.get(mUnitDay);
					break;
				case PC:
					points = mPCSeries.get(mUnitDay);
					break;
				case General:
					points = mGeneralSeries.get(mUnitDay);
					break;
				default:
					return;
				}
			} else {
				if (mChannel != StripType.General)
					return;
				points = seriesPoints.get(mUnitDay);
			}
			drawSeries(AnalysisTrendChartView.this, canvas, offsetX, offsetY, points, mChannel);
		}
		
	}
	
	/**
	 * Draws one filled circle for each entry of the current type and scale that has a position.
	 * For BG the colour depends on the entry's channel.
	 */
	public final class DotView extends View {

		public DotView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			Log.e("0911", "onDraw 2");
			super.onDraw(canvas);
			int offsetX = getLeft();
			int offsetY = getTop();
			List<List<RecordEntry>> records;
			switch (mType) {
			case 1:
				records = mKTDayGroups;
				break;
			case 2:
				records = mCholDayGroups;
				break;
			case 3:
				records = mTGDayGroups;
				break;
			case 4:
				records = mUADayGroups;
				break;
			case 5:
				records = mHbDayGroups;
				break;
			case 6:
				records = mLactateDayGroups;
				break;
			default:
				records = mBGDayGroups;
				break;
			}
			// Entry positions are written by onSizeChanged, which resets every entry to NaN before
			// placing those that fall inside the view.
			for (RecordEntry recordEntry : records.get(mUnitDay)) {	
				// entries not placed in the last layout pass get no dot
				if (Float.isNaN(recordEntry.x)) {
					continue;
				}
				if (mType == 0) {
					BgRecord bgRecord = (BgRecord)recordEntry.record;
					// AC readings use mDotColor, PC readings use mPCColor and General readings use
					// mGeneralColor. Any other value4 keeps whatever colour the paint last had.
					switch (bgRecord.value4) {
					case AC:
						mDotPaint.setColor(mDotColor);
						break;
					case PC:
						mDotPaint.setColor(mPCColor);
						break;
					case General:
						mDotPaint.setColor(mGeneralColor);
						break;
					}
				} else {
					mDotPaint.setColor(mDotColor);
				}
				
				// Entry coordinates are in the outer view's space, so the dot view's origin is
				// subtracted.
				canvas.drawCircle(recordEntry.x - offsetX, recordEntry.y - offsetY, 
						mDotRadius, mDotPaint);
			}
		}
		
	}
	
	
	/**
	 * Returns the rectangle a channel view is laid out to. On each axis the points' extent plus 10
	 * px of margin is used, unless the extent is smaller than the given size, in which case that
	 * axis spans 0 to the size. For example, x values from 50 to 150 with a width of 400 give left
	 * 0 and right 400. An empty list gives the full 0..width, 0..height rectangle.
	 */
	public static RectF computeBounds(List<PointF> points, float width, float height) {
		RectF bounds;
		if (points.size() > 0) {
			// Sorts a copy so that the caller's list keeps the time order that drawSeries relies
			// on when it joins consecutive points.
			List<PointF> copy = new ArrayList<PointF>(points);
			Collections.sort(copy, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhs, PointF rhs) {
					return Float.compare(lhs.x, rhs.x);
				}
			});
			float minX = copy.get(0).x;
			float maxX = copy.get(copy.size() - 1).x;
			Collections.sort(copy, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhs, PointF rhs) {
					return Float.compare(lhs.y, rhs.y);
				}
			});
			float minY = copy.get(0).y;
			float maxY = copy.get(copy.size() - 1).y;
			float boundWidth = maxX - minX;
			float boundHeight = maxY - minY;
			float marginX = 10f;
			float marginY = 10f;
			float left = minX - marginX;
			float right = maxX + marginX;
			float top = minY - marginY;
			float bottom = maxY + marginY;
			if (boundWidth < width) {
				left = 0f;
				right = width;
			}
			if (boundHeight < height) {
				top = 0;
				bottom = height;
			}
			bounds = new RectF(left, top, right, bottom);
		} else {
			bounds = new RectF(0, 0, width, height);
		}
		return bounds;
	}
	
	/**
	 * Gives the number of year pages for the all-data scale from the list at index 4. It counts
	 * the years from the last entry's year to the current year, inclusive. A last entry dated two
	 * calendar years before the current year gives 3, so the result depends on the order
	 * loadReadings returns. An empty source or an empty scale-4 list gives 1.
	 */
	public static int countYears(List<List<RecordEntry>> source) {
		if (source.size() == 0 || source.get(4).size() == 0)
			return 1;
		Date nowHistory = new Date();
		Date firstHistory = source.get(4).get(0).record.date;
		Date lastHistory = source
				.get(4)
				.get(source.get(4).size() - 1).record.date;
		Calendar firsHistoryCal = Calendar.getInstance();
		firsHistoryCal.setTime(firstHistory);
		@SuppressWarnings("unused")
		int firstYear = firsHistoryCal.get(Calendar.YEAR);
		Calendar lastCal = Calendar.getInstance();
		lastCal.setTime(lastHistory);
		int lastYear = lastCal.get(Calendar.YEAR);
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(nowHistory);
		int nowYear = nowCal.get(Calendar.YEAR);
		int yearSpan = nowYear - lastYear + 1;
		return yearSpan;
	}
	
	/**
	 * The ticks per unit width; GridView and onSizeChanged both divide by this value.
	 */
	private int getInnerInterval() {
		switch (mUnitDay) {
		case 0:
			return 4;
		case 1:
			return 8;
		default:
			return 16;
		}
	}

	// text label
	public Paint mTextPaint;
	/**
	 * The constructor reads this and the following attribute values; a value of zero or less makes
	 * it fall back to a density-scaled default width or size.
	 */
	public int mTextColor;
	public float mTextSize;
	// x axis & y axis
	public Paint mAxisPaint;
	public int mAxisColor;
	public float mAxisWidth;
	// the faint line inside the area
	public Paint mGridPaint;
	public float mGridWidth;
	public int mGridAlpha;
	// channel series
	public ArrayList<List<PointF>> mPCSeries;
	public ArrayList<List<PointF>> mGeneralSeries;
	public Paint mACPaint;
	public Paint mPCPaint;
	public int mPCColor;
	public float mPCWidth;
	public Paint mGeneralPaint;
	public int mGeneralColor;
	public float mGeneralWidth;
	// dot
	public Paint mDotPaint;
	public int mDotColor;
	public float mDotWidth2;
	public float mDotRadius;
	// target area
	public int mBackgroundColor;
	
	/**
	 * The pixel distance between two y-label rows, which is the chart height divided by the label
	 * count minus one.
	 */
	public float mGridHeight;
	/**
	 * One seventh of a page width. Each unit spans mUnitInterval days.
	 */
	public float mUnitWidth;
	public float mChartLeft;
	/**
	 * The right edge of the plotted area, half a unit in from the view's right edge. The entry at
	 * mEndDate is drawn here.
	 */
	public float mChartRIGHT;
	public float mChartBottom;
	public float mChartTop;
	/**
	 * The scale index 0 to 4. Every per-scale list is indexed with it.
	 */
	public int mUnitDay;
	/**
	 * Derived from mPixPerDay / 1440 and used to place readings to the minute.
	 */
	public float mPixPerMin;
	public float mPixPerDay;
	/**
	 * The pixels per y value, computed so that mYAxisBase reaches from mChartBottom to mChartTop.
	 */
	public float mPixPerUnit;
	/**
	 * The spacing of the faint vertical tick lines.
	 */
	public float mPixPerTick;
	public float mXLabelTop;
	public float mLabelTextSize;
	
	public float mBottomPadding;
	public float mXLabelPadding; // the distance between the bottom and the X label
	
	// the date to scroll to for each scale
	public ArrayList<Date> mScrollDates;
	// the start date of each scale
	public ArrayList<Calendar> mStartDates;
	// x position of each day
	public HashMap<Date, Float> mDateXAxisMap;
	/**
	 * The x position the host is expected to scroll to, set in onSizeChanged either from
	 * mScrollDates or from the last placed reading.
	 */
	public float mScrollToX;
	// records stored in the day groups
	public ArrayList<List<RecordEntry>> mBGDayGroups;
	public ArrayList<List<RecordEntry>> mKTDayGroups;
	public ArrayList<List<RecordEntry>> mHbDayGroups;
	public ArrayList<List<RecordEntry>> mLactateDayGroups;
	public ArrayList<List<RecordEntry>> mUADayGroups;
	public ArrayList<List<RecordEntry>> mCholDayGroups;
	public ArrayList<List<RecordEntry>> mTGDayGroups;
	public ArrayList<List<PointF>> mBGSeries;
	public ArrayList<List<PointF>> mKTSeries;
	public ArrayList<List<PointF>> mHbSeries;
	public ArrayList<List<PointF>> mLactateSeries;
	public ArrayList<List<PointF>> mUASeries;
	public ArrayList<List<PointF>> mCholSeries;
	public ArrayList<List<PointF>> mTGSeries;
	// dynamic parameters by db
	public int cholPageCount = 1;
	public int ktPageCount = 1;
	public int hbPageCount = 1;
	public int lactatePageCount = 1;
	public int uaPageCount = 1;
	public int bgPageCount = 1;
	public int tgPageCount = 1;
	
	/**
	 * onSizeChanged appends every placed point for the type here, whatever its channel.
	 */
	public ArrayList<List<PointF>> mBGTargetPoints;
	public ArrayList<List<PointF>> mKTTargetPoints;
	public ArrayList<List<PointF>> mHbTargetPoints;
	public ArrayList<List<PointF>> mLactateTargetPoints;
	public ArrayList<List<PointF>> mUATargetPoints;
	public ArrayList<List<PointF>> mCholTargetPoints;
	public ArrayList<List<PointF>> mTGTargetPoints;
	// dates of the drawn points
	public ArrayList<List<Date>> mTohBG;
	/**
	 * Like mTohBG, this holds one date list per scale. The scroll-to-last-record step sorts it and
	 * reads its latest date.
	 */
	public ArrayList<List<Date>> mTohKT;
	public ArrayList<List<Date>> mTohHb;
	public ArrayList<List<Date>> mTohLactate;
	public ArrayList<List<Date>> mTohUA;
	public ArrayList<List<Date>> mTohChol;
	public ArrayList<List<Date>> mTohTG;

	/**
	 * The lowest of the three channel low targets and the highest of the three high targets. They
	 * bound the BackgroundView band.
	 */
	public int mTargetLow;
	public int mTargetHigh;
	/**
	 * DateFormatter.getToday() plus one day. It is the date drawn at mChartRIGHT, and all x
	 * positions count back from it.
	 */
	public Calendar mEndDate;

	// the analysis type
	public int mType;

	/**
	 * Label arrays run from top to bottom. Element 0 is parsed into mYAxisBase, and the array
	 * length sets the number of grid rows.
	 */
	public String[] mBGYLabels;
	public String[] mKTYLabels;
	public String[] mHbYLabels;
	public String[] mLactateYLabels;
	public String[] mUAYLabels;
	public String[] mCholYLabels;
	public String[] mTGYLabels;
	
	/**
	 * The value at the chart top. Readings above it are drawn at the top.
	 */
	public float mYAxisBase;

	public GridView mGridView;
	public BackgroundView mBackgroundView;
	public ChannelView mACChannelView;
	public ChannelView mPCChannelView;
	public ChannelView mGeneralChannelView;
	public DotView mDotView;
	
	/**
	 * Created only outside the layout editor. getYAxisList and buildYLabels dereference it, so
	 * they run only in that branch.
	 */
	public ReadingStats mRecordRepo;
	// days between two x labels
	public int mUnitInterval;
	/**
	 * Set by getSuggestedMinimumWidth during measuring. onSizeChanged divides it into seven units,
	 * so measuring has to happen before layout geometry is computed.
	 */
	public int mWidthInOnePage;
	
	/**
	 * Returns the BG entries of the current scale whatever mType is. In the layout editor only
	 * scale 0 holds a list.
	 */
	public List<RecordEntry> getRecords() {
		return mBGDayGroups.get(mUnitDay);
	}

	/**
	 * The order matters here: attributes, then per-scale lists and start dates, then preferences,
	 * then data and the repository, then labels (which need the repository), then the base value
	 * (which needs the labels), then paints, and finally the child views.
	 */
	public AnalysisTrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = 
				context.getTheme().obtainStyledAttributes(attrs, 
						R.styleable.TrendChartView, 0, 0);

		// The numeric indexes are positions in the TrendChartView styleable array and must follow
		// its attribute order.
		try {
			mTextColor = a.getColor(9, Color.BLACK);
			mTextSize = a.getDimension(11, 10f);
			mAxisColor = a.getColor(7, Color.BLACK);
			mAxisWidth = a.getDimension(8, 2f);
			mGridWidth = a.getDimension(6, 2f);
			mGridAlpha = a.getInt(5, 100);

			mPCColor = a.getColor(0, Color.BLACK);
			mPCWidth = a.getDimension(1, 2f);

			mGeneralColor = a.getColor(12, Color.BLACK);
			mGeneralWidth = a.getDimension(13, 2f);

			mDotColor = a.getColor(3, Color.BLACK);
			mDotWidth2 = a.getDimension(4, 2f);
			mDotRadius = a.getDimension(16, 2f);

			mBackgroundColor = a.getColor(14, Color.BLACK);
			mLabelTextSize = a.getDimension(15, 10f);
			mBottomPadding = a.getDimension(2, 10f);
			mXLabelPadding = a.getDimension(17, 4f);
		} finally {
			// Recycled in finally so that the TypedArray is returned even if a read throws.
			a.recycle();
		}

		mPCSeries = new ArrayList<List<PointF>>();
		mGeneralSeries = new ArrayList<List<PointF>>();
		mBGSeries = new ArrayList<List<PointF>>();
		mKTSeries = new ArrayList<List<PointF>>();
		mHbSeries = new ArrayList<List<PointF>>();
		mLactateSeries = new ArrayList<List<PointF>>();
		mUASeries = new ArrayList<List<PointF>>();
		mCholSeries = new ArrayList<List<PointF>>();
		mTGSeries = new ArrayList<List<PointF>>();

		mBGTargetPoints = new ArrayList<List<PointF>>();
		mKTTargetPoints = new ArrayList<List<PointF>>();
		mHbTargetPoints = new ArrayList<List<PointF>>();
		mLactateTargetPoints = new ArrayList<List<PointF>>();
		mUATargetPoints = new ArrayList<List<PointF>>();
		mCholTargetPoints = new ArrayList<List<PointF>>();
		mTGTargetPoints = new ArrayList<List<PointF>>();

		mTohBG = new ArrayList<List<Date>>();
		mTohKT = new ArrayList<List<Date>>();
		mTohHb = new ArrayList<List<Date>>();
		mTohLactate = new ArrayList<List<Date>>();
		mTohUA = new ArrayList<List<Date>>();
		mTohChol = new ArrayList<List<Date>>();
		mTohTG = new ArrayList<List<Date>>();

		mStartDates = new ArrayList<Calendar>();

		mEndDate = Calendar.getInstance();
		mEndDate = Calendar.getInstance();
		// mEndDate is one day after today, which leaves room at the right for readings taken later
		// today.
		mEndDate.setTime(DateFormatter.getToday());
		mEndDate.add(Calendar.DATE, 1);
		
		// Days back for scales 0 to 3. The 9999 marks the all-data scale, whose start is set to a
		// fixed early date instead.
		int[] unitDayArray = {7, 14, 30, 90, 9999};
		for (int i = 0; i < 5; i++) {
			// create the empty lists of each scale
			ListUtils.addEmptyList(mPCSeries);
			ListUtils.addEmptyList(mGeneralSeries);
			ListUtils.addEmptyList(mBGSeries);
			ListUtils.addEmptyList(mKTSeries);
			ListUtils.addEmptyList(mHbSeries);
			ListUtils.addEmptyList(mLactateSeries);
			ListUtils.addEmptyList(mUASeries);
			ListUtils.addEmptyList(mCholSeries);
			ListUtils.addEmptyList(mTGSeries);
			ListUtils.addEmptyList(mBGTargetPoints);
			ListUtils.addEmptyList(mKTTargetPoints);
			ListUtils.addEmptyList(mHbTargetPoints);
			ListUtils.addEmptyList(mLactateTargetPoints);
			ListUtils.addEmptyList(mUATargetPoints);
			ListUtils.addEmptyList(mCholTargetPoints);
			ListUtils.addEmptyList(mTGTargetPoints);
			ListUtils.addEmptyList(mTohBG);
			ListUtils.addEmptyList(mTohKT);
			ListUtils.addEmptyList(mTohHb);
			ListUtils.addEmptyList(mTohLactate);
			ListUtils.addEmptyList(mTohUA);
			ListUtils.addEmptyList(mTohChol);
			// Adds an empty list directly, which has the same effect as ListUtils.addEmptyList.
			mTohTG.add(new ArrayList<Date>());
			// the start date of this scale
			Calendar calendar = Calendar.getInstance();
			int unitDay = unitDayArray[i];
			if (unitDay == 9999) {
				calendar.set(Calendar.YEAR, 1970);
				// Calendar months count from zero, so month 1 is February. Calling getTime() makes
				// the calendar recompute its fields after the set calls.
				calendar.set(Calendar.MONTH, 1);
				calendar.set(Calendar.DATE, 1);
				calendar.getTime();
			} else {
				calendar.add(Calendar.DATE, -unitDay);
			}
			mStartDates.add(calendar);
		}
		
		// get the options 
		mType = Integer.valueOf(PrefsUtils.getPreference(getContext(), 
				"ANALYSIS_TYPE", 0).toString());
		mUnitDay = Integer.valueOf(PrefsUtils.getPreference(getContext(), 
				"ANALYSIS_DAY", 0).toString());
		
		// This must run after mUnitDay is read, because the label interval depends on it.
		updateUnitInterval();
		// prepare dummy data
		if (isInEditMode()) {
			
			mTargetLow = 70;
			mTargetHigh = 140;
			
			mBGDayGroups = new ArrayList<List<RecordEntry>>();
			// create 5 unit days in the list
			for (int i = 0; i < 5; i++) {
				mBGDayGroups.add(null);
			}
			List<RecordEntry> entries = new ArrayList<RecordEntry>();
			for (int i = 0; i < 260; i++) {
				BgRecord record = new BgRecord();
				Calendar cal = Calendar.getInstance();
				// Each sample is placed 31 - days[i] days before now. The time comes from the
				// hour, minute and second fields at character positions 0-2, 3-5 and 6-8 of a
				// colon-separated string.
				cal.add(Calendar.DATE, -(31 - SampleData.days[i]));
				String timeValue = SampleData.times[i];
				cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeValue.substring(0, 2)));
				cal.set(Calendar.MINUTE, Integer.valueOf(timeValue.substring(3, 5)));
				cal.set(Calendar.SECOND, Integer.valueOf(timeValue.substring(6, 8)));
				cal.set(Calendar.MILLISECOND, 0);
				record.date = cal.getTime();
				record.value1 = SampleData.values[i];
				record.value4 = SampleData.profiles[i];
				RecordEntry recordEntry = new RecordEntry();
				recordEntry.record = record;
				entries.add(recordEntry);
			}
			mBGDayGroups.set(0, entries);
			
		} else {
			
			boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), 
					"DEMO_MODE", false).toString());
			mRecordRepo = ReadingStats.getInstance(DbHelper.getInstance(getContext()).getWritableDatabase(), demoMode);
			
			// get the min max target value
			int[] minArray = new int[3];
			int[] maxArray = new int[3];
			
			// Collects the low and high targets of the AC, PC and General channels into two
			// three-element arrays, one per index.
			for (int i = 0; i < 3; i++) {
				int channel = i;
				int targetLow = 0;
				int targetHigh = 0;
				switch (channel) {
				case 0:
					targetLow = (int)PrefsUtils.getPreference(getContext(), 
							"AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
					targetHigh = (int)PrefsUtils.getPreference(getContext(), 
							"AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
					break;
				case 1:
					targetLow = (int)PrefsUtils.getPreference(getContext(), 
							"PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
					targetHigh = (int)PrefsUtils.getPreference(getContext(), 
							"PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
					break;
				case 2:
					targetLow = (int)PrefsUtils.getPreference(getContext(), 
							"GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
					targetHigh = (int)PrefsUtils.getPreference(getContext(), 
							"GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
					break;
				}
				minArray[channel] = targetLow;
				maxArray[channel] = targetHigh;
			}
			
			// After NumberUtils.quickSort sorts each array over its full range, mTargetLow takes
			// element 0 and mTargetHigh takes the last element. For example, lows 70, 80, 90 and
			// highs 130, 160, 180 give a band from 70 to 180.
			NumberUtils.quickSort(0, minArray.length - 1, minArray);
			NumberUtils.quickSort(0, maxArray.length - 1, maxArray);
			mTargetLow = minArray[0];
			mTargetHigh = maxArray[maxArray.length - 1];
			
			boolean demoMode2 = Boolean.valueOf(PrefsUtils.getPreference(getContext(), 
					"DEMO_MODE", false).toString());
			// One load from the all-data start date to mEndDate feeds all seven types, and
			// groupByType filters it for each one.
			ArrayList<RecordItem> items = mRecordRepo.loadReadings(mStartDates.get(4).getTime(), 
					mEndDate.getTime(), demoMode2);
			
			mBGDayGroups = groupByType(0, items);
			mKTDayGroups = groupByType(1, items);
			mHbDayGroups = groupByType(5, items);
			mLactateDayGroups = groupByType(6, items);
			mUADayGroups = groupByType(4, items);
			mCholDayGroups = groupByType(2, items);
			mTGDayGroups = groupByType(3, items);
			
			// Year page counts for the all-data scale, one per type. getSuggestedMinimumWidth
			// picks the one that matches mType.
			cholPageCount = countYears(mCholDayGroups);
			ktPageCount = countYears(mKTDayGroups);
			hbPageCount = countYears(mHbDayGroups);
			lactatePageCount = countYears(mLactateDayGroups);
			uaPageCount = countYears(mUADayGroups);
			bgPageCount = countYears(mBGDayGroups);
			tgPageCount = countYears(mTGDayGroups);
			
		}
		
		// The editor gets fixed BG labels from 450 to 0. Outside the editor, BG labels are picked
		// from preset sets and every other type's labels are built from its highest reading.
		if (isInEditMode()) {
			mBGYLabels = new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
		} else {
			// update the y labels
			mBGYLabels = getYAxisList();
			mKTYLabels = buildYLabels(1);
			mHbYLabels = buildYLabels(5);
			mLactateYLabels = buildYLabels(6);
			mUAYLabels = buildYLabels(4);
			mCholYLabels = buildYLabels(2);
			mTGYLabels = buildYLabels(3);
		}
		
		// the top y value
		updateBaseValue();
		
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		if (mTextSize > 0)
			mTextPaint.setTextSize(mTextSize);
		else
			mTextPaint.setTextSize(UiUtils.toPixels(10f, 
					TypedValue.COMPLEX_UNIT_SP, getContext()));
		mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAxisPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mAxisPaint.setColor(mAxisColor);
		if (mAxisWidth > 0)
			mAxisPaint.setStrokeWidth(mAxisWidth);
		else
			mAxisPaint.setStrokeWidth(UiUtils.toPixels(0.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
		mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The grid uses the axis colour with mGridAlpha (default 100 of 255), so inner lines look
		// fainter than axis lines.
		mGridPaint.setColor(mAxisColor);
		mGridPaint.setAlpha(mGridAlpha);
		if (mGridWidth > 0)
			mGridPaint.setStrokeWidth(mGridWidth);
		else
			mGridPaint.setStrokeWidth(UiUtils.toPixels(0.2f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
		
		mPCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPCPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPCPaint.setColor(mPCColor);
		if (mPCWidth > 0)
			mPCPaint.setStrokeWidth(mPCWidth);
		else
			mPCPaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
		
		mGeneralPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGeneralPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGeneralPaint.setColor(mGeneralColor);
		if (mGeneralWidth > 0)
			mGeneralPaint.setStrokeWidth(mGeneralWidth);
		else
			mGeneralPaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
		
		// Uses the dot colour and mDotWidth2. drawSeries uses this paint for the AC line and for
		// every line of the non-BG types.
		mACPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mACPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mACPaint.setColor(mDotColor);
		if (mDotWidth2 > 0)
			mACPaint.setStrokeWidth(mDotWidth2);
		else
			mACPaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));

		// No colour is set here; DotView sets it before each circle.
		mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// create the base view and add it to view group
		mGridView = new GridView(getContext());
		addView(mGridView);
		
		mBackgroundView = new BackgroundView(getContext());
		addView(mBackgroundView);
		
		mACChannelView = new ChannelView(getContext(), StripType.AC);
		addView(mACChannelView);
		
		mPCChannelView = new ChannelView(getContext(), StripType.PC);
		addView(mPCChannelView);
		
		mGeneralChannelView = new ChannelView(getContext(), StripType.General);
		addView(mGeneralChannelView);
		
		mDotView = new DotView(getContext());
		addView(mDotView);

	}
	
	/**
	 * Joins each point to the next in list order, drawing n - 1 segments; fewer than two points
	 * draw nothing. For BG the paint follows the channel, and any other channel gets no line. For
	 * all other types mACPaint is used. Coordinates are shifted by the child view's origin.
	 */
	public static void drawSeries(AnalysisTrendChartView view,
			Canvas canvas, 
			int offsetX, 
			int offsetY, 
			List<PointF> points,
			StripType channel) {
		// The last index that still has a following point to join to.
		int lastIndex = points.size() - 2;
		for (int i = 0, n = points.size(); i < n; i++) {
			PointF point = points.get(i);
			if (n >= 2 && i <= lastIndex) {
				float startX = point.x - offsetX;
				float startY = point.y - offsetY;
				PointF nextPoint = points.get(i + 1);
				float endX = nextPoint.x - offsetX;
				float endY = nextPoint.y - offsetY;
				
				if (view.mType == 0) {
					Paint paint = null;
					switch (channel) {
					case AC:
						paint = view.mACPaint;
						break;
					case PC:
						paint = view.mPCPaint;
						break;
					case General:
						paint = view.mGeneralPaint;
						break;
					}
					if (paint == null)
						continue;
					canvas.drawLine(startX, startY, endX, endY, paint);
				} else {
					canvas.drawLine(startX, startY, endX, endY, view.mACPaint);
				}
			}
		}
	}
	
	/**
	 * Returns an x position ninety days' worth of pixels, plus half the inner interval in ticks,
	 * to the left of the right edge. innerInterval / 2 is integer division. For example,
	 * mPixPerDay 10, interval 4 and a tick of 12.5 px give 900 + 25, so the result is getWidth() -
	 * 925.
	 */
	public int getMinimizedDatePos() {
		int innerInterval = getInnerInterval();
		float ninetyDaysSpan = mPixPerDay * 90f;
		int ninetyIntervalDaySpan = (int)(innerInterval / 2 * mPixPerTick + ninetyDaysSpan);
		return getWidth() - ninetyIntervalDaySpan;
	}

	public int getWidthInOnePage() {
		return mWidthInOnePage;
	}
	
	/**
	 * Computes one page as the screen width minus 43 dp and stores it in mWidthInOnePage. It then
	 * multiplies by the scale's page count: 13, 7, 3 or 1 pages, or 5 pages per year on the
	 * all-data scale. For example, a 360 px page on scale 1 gives 2520 px. The editor uses a fixed
	 * 403 px page and smaller multipliers.
	 */
	@Override
	public int getSuggestedMinimumWidth() {
		int width = 0;
		
		if (isInEditMode()) {
			width = 403;
		} else {
			HashMap<String, Integer> sizeMap = UiUtils.getScreenSize(getContext());
			int XAxisWidth = Math.round(UiUtils.toPixels(43f, 
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
			width = sizeMap.get("SCREEN_WIDTH") - XAxisWidth;
		}
		mWidthInOnePage = width;
		
		switch (mUnitDay) {
		case 0:
			width = (isInEditMode()) ? mWidthInOnePage * 4 : mWidthInOnePage * 13;
			break;
		case 1:
			width = (isInEditMode()) ? mWidthInOnePage * 2 : mWidthInOnePage * 7;
			break;
		case 2:
			width = (isInEditMode()) ? mWidthInOnePage : mWidthInOnePage * 3;
			break;
		case 3:
			width = (isInEditMode()) ? mWidthInOnePage * 1 : mWidthInOnePage * 1;
			break;
		case 4:
			if (isInEditMode()) {
				width = mWidthInOnePage;
			} else {
				int pageCount;
				switch (mType) {
				case 1:
					pageCount = ktPageCount;
					break;
				case 2:
					pageCount = cholPageCount;
					break;
				case 3:
					pageCount = tgPageCount;
					break;
				case 4:
					pageCount = uaPageCount;
					break;
				case 5:
					pageCount = hbPageCount;
					break;
				case 6:
					pageCount = lactatePageCount;
					break;
				default:
					pageCount = bgPageCount;
					break;
				}
				// For example, two year pages give ten page widths.
				width = mWidthInOnePage * 5 * pageCount;
			}
			break;
		default:
			width = mWidthInOnePage;
			break;
		}
		
		return width;
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Children are positioned in onSizeChanged instead, so nothing happens here.
	 */
	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	/**
	 * Measured width is the larger of the offered width and the suggested minimum plus horizontal
	 * padding, and height is taken as offered. Calling getSuggestedMinimumWidth here also
	 * refreshes mWidthInOnePage.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth() + horizontalPadding, 
				View.MeasureSpec.getSize(widthMeasureSpec)), 
				View.MeasureSpec.getSize(heightMeasureSpec));
	}
	
	/**
	 * Does all layout work. It computes chart edges and scales, maps each day to an x position,
	 * places every entry of the current type and scale, picks the scroll target, and lays out each
	 * child. setType calls it directly with the current size.
	 */
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int horizontalPadding = paddingLeft + paddingRight;
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int verticalPadding = paddingTop + paddingBottom;
		
		float measuredWidth = w - horizontalPadding;
		float measuredHeight = h - verticalPadding;
		
		// get the chart top and bottom y value
		float labelHeight = UiUtils.getTextHeight(mTextPaint);
		// The top leaves the label text size plus half a text height. The bottom leaves the bottom
		// padding, one text height for the x labels and another half height. Both use this view's
		// position within its parent.
		mChartTop = getTop() + mLabelTextSize + labelHeight * 0.5f;
		mChartBottom = getBottom() - mBottomPadding - labelHeight - labelHeight * 0.5f;
		
		String[] text;
		switch (mType) {
		case 1:
			text = mKTYLabels;
			break;
		case 2:
			text = mCholYLabels;
			break;
		case 3:
			text = mTGYLabels;
			break;
		case 4:
			text = mUAYLabels;
			break;
		case 5:
			text = mHbYLabels;
			break;
		case 6:
			text = mLactateYLabels;
			break;
		default:
			text = mBGYLabels;
			break;
		}
		
		updateBaseValue();
		// For example, ten labels over 450 px give 50 px rows. With a top label of 450 and that
		// 450 px height, mPixPerUnit is 1.
		mGridHeight = (mChartBottom - mChartTop) / (text.length - 1f);
		mPixPerUnit = Math.abs(mChartTop - mChartBottom) / mYAxisBase;
		
		// Seven units fill one page, and the chart edges sit half a unit in. For example, a 350 px
		// page gives 50 px units and puts mChartLeft 25 px from the left edge.
		mUnitWidth = mWidthInOnePage / 7.0f;
		mChartLeft = mUnitWidth * 0.5f + getLeft();
		mChartRIGHT = (float)(getRight()) - mUnitWidth * 0.5f;
		// get the xlabel top value
		mXLabelTop = getBottom() - mXLabelPadding;
		
		// For example, a 50 px unit with inner interval 4 gives 12.5 px ticks. With mUnitInterval
		// 2, that gives 25 px per day and 25/1440 px per minute.
		mPixPerTick = mUnitWidth / getInnerInterval();
		mPixPerDay = mUnitWidth / mUnitInterval;
		mPixPerMin = mPixPerDay / 1440f; // in a day
		
		// The map is rebuilt on every pass. Keys are mEndDate minus whole days, with mEndDate's
		// time of day. Because the loop tests the previous x, the last key lands at or left of
		// mChartLeft. Lookups match only a Date with exactly the same millisecond value.
		if (mDateXAxisMap == null) {
			mDateXAxisMap = new HashMap<Date, Float>();
		} else {
			mDateXAxisMap.clear();
		}
		// map each day to its x position, from end to start
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(mEndDate.getTime());
		float lastXpos = mChartRIGHT;
		float i = 0;
		while (lastXpos >= mChartLeft) {
			lastXpos = mChartRIGHT - mPixPerDay * i;
			mDateXAxisMap.put(currentCal.getTime(), lastXpos);
			Log.e("0911", "mLastLabelXAxis=" + currentCal.getTime());
			Log.e("0911", "mLastLabelXAxis=" + lastXpos);
			currentCal.add(Calendar.DATE, -1);
			i += 1f;
		}
		
		List<List<RecordEntry>> records;
		List<List<PointF>> seriesList;
		switch (mType) {
		case 1:
			records = mKTDayGroups;
			seriesList = mKTSeries;
			break;
		case 2:
			records = mCholDayGroups;
			seriesList = mCholSeries;
			break;
		case 3:
			records = mTGDayGroups;
			seriesList = mTGSeries;
			break;
		case 4:
			records = mUADayGroups;
			seriesList = mUASeries;
			break;
		case 5:
			records = mHbDayGroups;
			seriesList = mHbSeries;
			break;
		case 6:
			records = mLactateDayGroups;
			seriesList = mLactateSeries;
			break;
		default:
			records = mBGDayGroups;
			seriesList = mBGSeries;
			break;
		}
		
		// Resets every entry of the current scale to NaN and empties the series list that each
		// entry's channel draws from, so stale points are not kept.
		List<RecordEntry> recordEntries = records.get(mUnitDay);
		for (RecordEntry entry : recordEntries) {
			entry.x = Float.NaN;
			entry.y = Float.NaN;
			if (mType == 0) {
				BgRecord recordItem = (BgRecord)entry.record;
				switch (recordItem.value4) {
				case AC:
					seriesList.get(mUnitDay).clear();
					break;
				case PC:
					mPCSeries.get(mUnitDay).clear();
					break;
				case General:
					mGeneralSeries.get(mUnitDay).clear();
					break;
				}
			} else {
				seriesList.get(mUnitDay).clear();
			}
		}
		
		// set the position of each point
		if (records.get(mUnitDay).size() > 0
			&& Float.isNaN(records.get(mUnitDay).get(0).x)) {
			for (RecordEntry entry : records.get(mUnitDay)) {
				double value;
				RecordItem recordItem = entry.record;
				// BG uses value1 as stored, type 5 divides value1 by ten, and KT and lactate are
				// converted by UnitConverter below before plotting.
				if (recordItem instanceof BgRecord) {
					value = ((BgRecord)recordItem).value1;
				} else if (mType == 5) {
					value = ((ChemRecord)recordItem).value1 / 10.0;
				} else {
					value = ((ChemRecord)recordItem).value1;
				}
				
				Date date = recordItem.date;
				long axisX = date.getTime();
				// The whole minutes between the reading and mEndDate; integer division drops
				// seconds. For example, a reading 26 hours earlier gives 1560 minutes, or about 27
				// px left of mChartRIGHT at 25/1440 px per minute.
				long ticks = (Math.abs(mEndDate.getTimeInMillis() - axisX)) / (1 * 60 * 1000);
				List<List<Date>> scrollListDate;
				List<List<PointF>> targetPoints;
				List<List<PointF>> currentSeriesList;
				double yValue = value;
				switch (mType) {
				case 1:
					scrollListDate = mTohKT;
					targetPoints = mKTTargetPoints;
					currentSeriesList = mKTSeries;
					yValue = UnitConverter.convertKetone(value);
					break;
				case 2:
					scrollListDate = mTohChol;
					targetPoints = mCholTargetPoints;
					currentSeriesList = mCholSeries;
					break;
				case 3:
					scrollListDate = mTohTG;
					targetPoints = mTGTargetPoints;
					currentSeriesList = mTGSeries;
					break;
				case 4:
					scrollListDate = mTohUA;
					targetPoints = mUATargetPoints;
					currentSeriesList = mUASeries;
					break;
				case 5:
					scrollListDate = mTohHb;
					targetPoints = mHbTargetPoints;
					currentSeriesList = mHbSeries;
					break;
				case 6:
					scrollListDate = mTohLactate;
					targetPoints = mLactateTargetPoints;
					currentSeriesList = mLactateSeries;
					yValue = UnitConverter.convertLactate(value);
					break;
				default:
					scrollListDate = mTohBG;
					targetPoints = mBGTargetPoints;
					currentSeriesList = mBGSeries;
					break;
				}
				// values above the top of the y axis are drawn at the top
				float defaultY = (yValue >= mYAxisBase) ? mYAxisBase : (float) yValue;
				
				int compareValue = date.compareTo(mEndDate.getTime());
				float dotX;
				// equals to
				if (compareValue == 0) {
					dotX = mChartRIGHT;
					
				// the list record time > the current date  
				} else if (compareValue > 0) {
					dotX = mChartRIGHT + (mPixPerMin * ticks);
					
				// the list record time < the current date
				} else {
					dotX = mChartRIGHT - (mPixPerMin * ticks);
				}
				
				// A higher value gives a smaller y. For example, a value of 140 at 1 px per unit
				// with a bottom of 500 gives y 360.
				float dotY = mChartBottom - defaultY * mPixPerUnit;
		
				// Only points at least one dot radius inside this view's edges are kept. Any other
				// entry keeps NaN, is left out of every list and gets no dot.
				boolean isInRange = ((dotX >= (getLeft() + mDotRadius)) 
						&& (dotX <= (getRight() - mDotRadius))) 
							&& (dotY >= (getTop() + mDotRadius)) 
							&& (dotY <= (getBottom() - mDotRadius));
				if (isInRange == true) {
					if (mType == 0) {
						BgRecord recordItem2 = (BgRecord)recordItem;
						switch (recordItem2.value4) {
						case AC:
							currentSeriesList.get(mUnitDay).add(new PointF(dotX, dotY));
							break;
						case PC:
							mPCSeries.get(mUnitDay).add(new PointF(dotX, dotY));
							break;
						case General:
							mGeneralSeries.get(mUnitDay).add(new PointF(dotX, dotY));
							break;
						}
					} else {
						currentSeriesList.get(mUnitDay).add(new PointF(dotX, dotY));
					}
					// A placed point also goes to the type's target list, and its date goes to the
					// mToh list that the scroll-to-last-record step reads.
					targetPoints.get(mUnitDay).add(new PointF(dotX, dotY));
					entry.x = dotX;
					entry.y = dotY;	
					scrollListDate.get(mUnitDay).add(date);
				}
			}
		}
		
		// scroll date is specific 
		boolean scrollToLastRecord;
		// With no mScrollDates, the view scrolls to the last record. A scale date that is found in
		// the day map sets the target from that date. A date missing from the map resets
		// mScrollDates to five nulls and falls back to the last record. A null entry for the scale
		// keeps the previous mScrollToX.
		if (mScrollDates != null) {
			Date scrollDate = mScrollDates.get(mUnitDay);
			if (scrollDate != null) {
				Float xValue = mDateXAxisMap.get(scrollDate);
				if (xValue == null) {
					mScrollDates = new ArrayList<Date>();
					for (int i1 = 0; i1 < 5; i1++) { 
						mScrollDates.add(null);
					}
					scrollToLastRecord = true;
				} else {
					// Places the chosen date three and a half units in from the left of the
					// scrolled page. For example, 50 px units give xValue - 175.
					mScrollToX = xValue - Math.round(mUnitWidth * (6 - 2.5f));
					scrollToLastRecord = false;
				}
			} else {
				scrollToLastRecord = false;
			}
		} else {
			scrollToLastRecord = true;
		}
		
		if (scrollToLastRecord == true) {
			List<Date> dateList;
			switch (mType) {
			case 1:
				dateList = mTohKT.get(mUnitDay);
				break;
			case 2:
				dateList = mTohChol.get(mUnitDay);
				break;
			case 3:
				dateList = mTohTG.get(mUnitDay);
				break;
			case 4:
				dateList = mTohUA.get(mUnitDay);
				break;
			case 5:
				dateList = mTohHb.get(mUnitDay);
				break;
			case 6:
				dateList = mTohLactate.get(mUnitDay);
				break;
			default:
				dateList = mTohBG.get(mUnitDay);
				break;
			}
			// Sorted with DateComparator, after which the last element is taken as the latest
			// drawn reading.
			Collections.sort(dateList, new DateComparator());
			float timeToEndXAxis;
			if (dateList.size() > 0) {
				// the day after the last drawn record
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateList.get(dateList.size() - 1));
				calendar.add(Calendar.DATE, 1);
				Date plusOneDateToContinue = DateFormatter.startOfDay(calendar.getTime());
				Float float1 = mDateXAxisMap.get(plusOneDateToContinue);
				if (float1 != null) {
					// Scrolls so that the day after the last reading sits six and a half units
					// from the page's left edge; 50 px units subtract 325. If that day is not in
					// the map, or no reading was placed, the target becomes the full width.
					timeToEndXAxis = float1 - Math.round(mUnitWidth * 6.5);
				} else {
					timeToEndXAxis = getWidth();
				}
			} else {
				timeToEndXAxis = getWidth();
			}
			mScrollToX = timeToEndXAxis;
		}
		Log.e("0911", "mScrollToX=" + mScrollToX);
		
		// The grid fills the padded measured size from the origin, which is why GridView can draw
		// in the outer view's coordinates.
		RectF gridRectF = new RectF(0, 0, measuredWidth, measuredHeight);
		mGridView.layout(0, 0, 0, 0);
		mBackgroundView.layout(0, 0, 0, 0);
		mACChannelView.layout(0, 0, 0, 0);
		mPCChannelView.layout(0, 0, 0, 0);
		mGeneralChannelView.layout(0, 0, 0, 0);
		mDotView.layout(0, 0, 0, 0);
		
		// For example, targets of 70 and 180 at 1 px per unit with a bottom of 500 give a band
		// from y 320 to y 430.
		float targetHighValue = mChartBottom - mTargetHigh * mPixPerUnit;
		float targetLowValue = mChartBottom - mTargetLow * mPixPerUnit;
		
		RectF backgroundRectF = new RectF(0, targetHighValue, measuredWidth, targetLowValue);
		List<List<PointF>> series;
		switch (mType) {
		case 1:
			series = mKTSeries;
			break;
		case 2:
			series = mCholSeries;
			break;
		case 3:
			series = mTGSeries;
			break;
		case 4:
			series = mUASeries;
			break;
		case 5:
			series = mHbSeries;
			break;
		case 6:
			series = mLactateSeries;
			break;
		default:
			series = mBGSeries;
			break;
		}
		
		// For non-BG types all three rectangles come from the same series. The dot view gets their
		// union, so it covers every channel's points.
		RectF acRectF = computeBounds(series.get(mUnitDay), measuredWidth, measuredHeight);
		RectF pcRectF = computeBounds(mType == 0 ? mPCSeries.get(mUnitDay) : series.get(mUnitDay), 
				measuredWidth, measuredHeight);
		RectF generalRectF = computeBounds(mType == 0 ? mGeneralSeries.get(mUnitDay) : series.get(mUnitDay), 
				measuredWidth, measuredHeight);
		RectF dotRectF = new RectF(acRectF);
		dotRectF.union(pcRectF);
		dotRectF.union(generalRectF);
		
		mGridView.layout((int)gridRectF.left, (int)gridRectF.top, 
				(int)gridRectF.right, (int)gridRectF.bottom);
		mBackgroundView.layout((int)backgroundRectF.left, (int)backgroundRectF.top, 
				(int)backgroundRectF.right, (int)backgroundRectF.bottom);
		
		mACChannelView.layout((int)acRectF.left, (int)acRectF.top, 
				(int)acRectF.right, (int)acRectF.bottom);
		mPCChannelView.layout((int)pcRectF.left, (int)pcRectF.top, 
				(int)pcRectF.right, (int)pcRectF.bottom);
		mGeneralChannelView.layout((int)generalRectF.left, (int)generalRectF.top, 
				(int)generalRectF.right, (int)generalRectF.bottom);
		
		mDotView.layout((int)dotRectF.left, (int)dotRectF.top, 
				(int)dotRectF.right, (int)dotRectF.bottom);
	}

	public Map<Date, Float> getChartDateXAxisMap() {
		return mDateXAxisMap;
	}
	
	/**
	 * Changes only the scale and label interval. Positions, scroll target and width stay as they
	 * were until a new measure and onSizeChanged run.
	 */
	public void setScaleDay(int day) {
		mUnitDay = day;
		updateUnitInterval();
	}
	
	/**
	 * Does nothing when the type is unchanged. Otherwise it recomputes all positions at the
	 * current size and invalidates child views so they redraw from the rebuilt lists.
	 */
	public void setType(int type) {
		if (mType != type) {
			mType = type;
			updateUnitInterval();
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			mGridView.invalidate();
			mBackgroundView.invalidate();
			mACChannelView.invalidate();
			mPCChannelView.invalidate();
			mDotView.invalidate();
		}
	}
	
	/**
	 * Returns the label array of the current type, with type 0 and any unknown type getting the BG
	 * labels.
	 */
	public String[] getYLabels() {
		String[] labels;
		switch (mType) {
		case 1:
			labels = mKTYLabels;
			break;
		case 2:
			labels = mCholYLabels;
			break;
		case 3:
			labels = mTGYLabels;
			break;
		case 4:
			labels = mUAYLabels;
			break;
		case 5:
			labels = mHbYLabels;
			break;
		case 6:
			labels = mLactateYLabels;
			break;
		default:
			labels = mBGYLabels;
			break;
		}
		return labels;
	}
	
	public float getScrollToX() {
		return mScrollToX;
	}
	
	/**
	 * Days per x-label unit. With seven units per page, a page spans 7, 14, 35 or 91 days on
	 * scales 0, 1, 2 and any other.
	 */
	public final void updateUnitInterval() {
		switch (mUnitDay) {
		case 0:
			mUnitInterval = 1;
			break;
		case 1:
			mUnitInterval = 2;
			break;
		case 2:
			mUnitInterval = 5;
			break;
		default:
			mUnitInterval = 13;
			break;
		}
	}
	
	/**
	 * Loads every reading and finds the highest accepted BG value. A reading is accepted when
	 * value8 is 1 for meters with supportMeterSpecRange 1, and otherwise when it lies from 20 to
	 * 600. The first preset label set whose top label minus 20 is at least that value is returned
	 * as a copy. With no accepted reading, a copy of set 0 is returned.
	 */
	private String[] getYAxisList() {

		boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), 
				"DEMO_MODE", false).toString());
		
		RecordItem lastRecord = null;
		ArrayList<RecordItem> items = mRecordRepo.loadReadings(null, null, demoMode);
		String[] strings = Arrays.copyOf(SampleData.yLabelSets.get(0), SampleData.yLabelSets.get(0).length);
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				RecordItem item = items.get(i);
				// Readings of any other measure type are skipped. The cast that follows relies on
				// BG readings being BgRecord instances.
				MeasureType measType = (item instanceof BgRecord) 
						? ((BgRecord)item).measureType : ((ChemRecord)item).measureType;
				if (measType != MeasureType.BG)
					continue;
				BgRecord record = (BgRecord)item;
				if (record.supportMeterSpecRange == 1) {
					if (record.value8 != 1) {
						continue;
					}
				} else if (record.value1 < 20 
						|| record.value1 > 600) {
					continue;
				}
				if (lastRecord == null) {
					lastRecord = record;
				} else if (((BgRecord)lastRecord).value1 < record.value1) {
					lastRecord = item;
				}
			}
		}
		// find the first label set that fits the highest value
		if (lastRecord != null) {
			for (String[] recordStrings : SampleData.yLabelSets) {
				// Sets are tried in list order, so the first one that fits wins. For example, a
				// set topped by 400 fits a highest value up to 380.
				if (((BgRecord)lastRecord).value1 <= (Integer.valueOf(recordStrings[0]) - 20)) {
					String[] copy = Arrays.copyOf(recordStrings, recordStrings.length);
					strings = copy;
					break;
				}
			}
		}
		return strings;
	}
	
	/**
	 * Builds five lists, one per scale, from the same filtered readings, with a fresh RecordEntry
	 * for each, so positions are stored per scale. Scale limits come later from the in-view check
	 * in onSizeChanged. A reading is kept when its measure type matches and its value passes that
	 * type's range check.
	 */
	public final ArrayList<List<RecordEntry>> groupByType(int type, ArrayList<RecordItem> items) {
		
		boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), 
				"DEMO_MODE", false).toString());

		MeasureType measType;
		switch (type) {
		case 1:
			measType = MeasureType.KT;
			break;
		case 2:
			measType = MeasureType.CHOL;
			break;
		case 3:
			measType = MeasureType.TG;
			break;
		case 4:
			measType = MeasureType.UA;
			break;
		case 5:
			measType = MeasureType.HB;
			break;
		case 6:
			measType = MeasureType.LACTATE;
			break;
		default:
			measType = MeasureType.BG;
			break;
		}
		
		// Each scale gets its own RecordEntry objects, so placing entries on one scale leaves
		// another scale's positions untouched.
		ArrayList<List<RecordEntry>> sumDayGroups = new ArrayList<List<RecordEntry>>();
		
		for (int j = 0; j < 5; j++) {
			List<RecordEntry> meters = new ArrayList<RecordEntry>();
			for (RecordItem record : items) {
				double value;
				MeasureType selType;
				if (record instanceof BgRecord) {
					BgRecord recordItem = (BgRecord)record;
					selType = recordItem.measureType;
					value = recordItem.value1;
				} else {
					ChemRecord recordItem = (ChemRecord)record;
					selType = recordItem.measureType;
					value = recordItem.value1;
					if (selType == MeasureType.HB)
						value /= 10.0;
				}
				
				if (selType != measType) {
					continue;
				}
				
				// When supportMeterSpecRange is 1, only readings with value8 equal to 1 pass.
				// Otherwise fixed ranges apply: BG 20-600, KT 3-240, Lactate 3-198, UA 30-200
				// after times ten, Chol 100-400, TG 70-600, and Hb 68-240 after times ten. Since
				// Hb was divided by ten, that last range applies to the raw value1.
				if (selType == MeasureType.BG) {
					BgRecord recordItem = (BgRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1)
							continue;
					} else if (value < 20 || value > 600) {
						continue;
					}
				} else if (selType == MeasureType.KT) {
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1)
							continue;
					} else if (value < 3 || value > 240) {
						continue;
					}
				} else if (selType == MeasureType.LACTATE) {
					UnitConverter.convertLactate(value);
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1) {
							continue;
						}
					} else if (value < 3 || value > 198) {
						continue;
					}
				} else if (selType == MeasureType.UA) {
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1) {
							continue;
						}
					} else if (value * 10 < 30 || value * 10 > 200) {
						continue;
					}
				} else if (selType == MeasureType.CHOL) {
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1) {
							continue;
						}
					} else if (value < 100 || value > 400) {
						continue;
					}
				} else if (selType == MeasureType.TG) {
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1) {
							continue;
						}
					} else if (value < 70 || value > 600) {
						continue;
					}
				} else if (selType == MeasureType.HB) {
					ChemRecord recordItem = (ChemRecord)record;
					if (recordItem.supportMeterSpecRange == 1) {
						if (recordItem.value8 != 1) {
							continue;
						}
					} else if (value * 10 < 68 || value * 10 > 240) {
						continue;
					}
				}
				
				RecordEntry entry = new RecordEntry();
				entry.record = record;
				meters.add(entry);
			}
			sumDayGroups.add(meters);
		}
		return sumDayGroups;
		
	}
	
	/**
	 * Builds ten labels from the highest accepted reading of the given type, counting down to
	 * zero. With no reading, it returns that type's preset labels from SampleData. The constructor
	 * calls it only for types 1 to 6.
	 */
	public final String[] buildYLabels(int type) {
		
		boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), 
				"DEMO_MODE", false).toString());
		ArrayList<RecordItem> items = mRecordRepo.loadReadings(null, null, demoMode);

		MeasureType measType;
		switch (type) {
		case 1:
			measType = MeasureType.KT;
			break;
		case 2:
			measType = MeasureType.CHOL;
			break;
		case 3:
			measType = MeasureType.TG;
			break;
		case 4:
			measType = MeasureType.UA;
			break;
		case 5:
			measType = MeasureType.HB;
			break;
		case 6:
			measType = MeasureType.LACTATE;
			break;
		default:
			measType = null;
			break;
		}
		
		RecordItem lastRecord;
		double lastValue;
		// Each pass recomputes lastValue from the current best record with the same conversion,
		// then replaces the best when the current value is higher. Some ordinal cases also skip
		// values outside a range before comparing.
		if (measType != null && items.size() > 0) {
			lastRecord = null;
			lastValue = 0;
			for (int i = 0; i < items.size(); i++) {
				RecordItem item = items.get(i);
				if (item instanceof BgRecord)
					continue;
				ChemRecord chemRecord = (ChemRecord)item;
				if (chemRecord.measureType != measType) 
					continue;
				double currentValue = chemRecord.value1;
				// Cases are MeasureType ordinals. Each applies its own scaling or conversion and
				// range check. Any ordinal not listed gets a value of 0.
				switch (measType.ordinal()) {
				case 13:
					currentValue /= 10.0;
					if (lastRecord != null) {
						double previousValue = ((ChemRecord)lastRecord).value1 / 10.0;
						if (previousValue != 0) {
							lastValue = previousValue;
						}
					}
					if (currentValue * 10 < 68 || currentValue * 10 > 240) {
						continue;
					}
					break;
				case 14: {
					double convertedValue = UnitConverter.convertKetone(currentValue);
					if (currentValue < 3 || currentValue > 240) {
						continue;
					}
					if (lastRecord != null) {
						lastValue = UnitConverter.convertKetone(((ChemRecord)lastRecord).value1);
					}
					currentValue = convertedValue;
					break;
				}
				case 15:
					currentValue = UnitConverter.convertLactate(currentValue);
					if (currentValue < 3 || currentValue > 198) {
						continue;
					}
					if (lastRecord != null) {
						lastValue = UnitConverter.convertLactate(((ChemRecord)lastRecord).value1);
					}
					break;
				case 16:
					if (lastRecord != null) {
						lastValue = ((ChemRecord)lastRecord).value1;
					}
					break;
				case 17:
					if (lastRecord != null) {
						lastValue = ((ChemRecord)lastRecord).value1;
					}
					break;
				case 18:
					if (currentValue < 70 || currentValue > 600) {
						continue;
					}
					if (lastRecord != null) {
						lastValue = ((ChemRecord)lastRecord).value1;
					}
					break;
				default:
					currentValue = 0;
					break;
				}
				if (lastRecord == null) {
					lastRecord = item;
				} else if (lastValue < currentValue) {
					lastRecord = item;
					lastValue = currentValue;
				}
			}
		} else {
			lastValue = 0;
			lastRecord = null;
		}
		// a single record never got its value compared
		if (lastRecord != null && lastValue == 0) {
			switch (measType.ordinal()) {
			case 13:
				lastValue = ((ChemRecord)lastRecord).value1 / 10.0;
				break;
			case 14:
				lastValue = UnitConverter.convertKetone(((ChemRecord)lastRecord).value1);
				break;
			case 15:
				lastValue = UnitConverter.convertLactate(((ChemRecord)lastRecord).value1);
				break;
			default:
				lastValue = ((ChemRecord)lastRecord).value1;
				break;
			}
		}
		// ten labels up to 1.5 times the highest value
		String[] strings;
		if (lastRecord != null) {
			strings = new String[10];
			// The step is 1.5 times the highest value over ten, and label i from the bottom is i
			// steps. For example, a highest value of 10 gives labels from 13.5 at the top down
			// through 12.0 to 0.0, so the top label is 1.35 times the highest value.
			float average = (float) lastValue * 1.5f / 10f;
			for (int i = 0; i < 10; i++) {
				strings[10 - i - 1] = String.valueOf(i * average);
			}
		} else {
			// With no matching reading, each ordinal returns its preset array from SampleData; an
			// unlisted ordinal returns null.
			switch (measType.ordinal()) {
			case 13:
				return SampleData.HB_Y_LABELS;
			case 14:
				return SampleData.KT_Y_LABELS;
			case 15:
				return SampleData.LACTATE_Y_LABELS;
			case 16:
				return SampleData.UA_Y_LABELS;
			case 17:
				return SampleData.CHOL_Y_LABELS;
			case 18:
				return SampleData.TG_Y_LABELS;
			default:
				strings = null;
				break;
			}
		}
		return strings;
	
	}
	
	/**
	 * Parses the current type's top label into mYAxisBase. Any exception, such as a null label
	 * array, is swallowed and leaves mYAxisBase as it was.
	 */
	public final void updateBaseValue() {
		try {
			float value;
			switch (mType) {
			case 1:
				value = NumberUtils.parseFloatSafe(mKTYLabels[0]);
				break;
			case 2:
				value = NumberUtils.parseFloatSafe(mCholYLabels[0]);
				break;
			case 3:
				value = NumberUtils.parseFloatSafe(mTGYLabels[0]);
				break;
			case 4:
				value = NumberUtils.parseFloatSafe(mUAYLabels[0]);
				break;
			case 5:
				value = NumberUtils.parseFloatSafe(mHbYLabels[0]);
				break;
			case 6:
				value = NumberUtils.parseFloatSafe(mLactateYLabels[0]);
				break;
			default:
				value = NumberUtils.parseFloatSafe(mBGYLabels[0]);
				break;
			}
			mYAxisBase = value;
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
}
