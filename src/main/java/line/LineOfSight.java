/*
 * Counts how many times a straight grid line between two elements switches between blocked and
 * free cells, as reported by BitMatrix.get. traceLine walks the integer cells with Bresenham's
 * algorithm and puts the count in a LineResult, and CrossingComparator sorts results so fewer
 * changes come first. increment keeps per-element tallies in a map.
 */
package line;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class LineOfSight {
	public final BitMatrix bounds;

	public final WhiteRectangleDetector grid;

	public LineOfSight(BitMatrix bounds) throws NotFoundException {
		this.bounds = bounds;
		this.grid = new WhiteRectangleDetector(bounds);
	}

	/**
	 * Raises the element's count by one, so an element not yet in the map gets 1.
	 */
	public static void increment(HashMap map, ResultPoint element) {
		Integer _number = (Integer) map.get(element);
		int number = _number != null ? _number.intValue() : 0;
		number++;
		map.put(element, number);
	}

	public final boolean isInside(ResultPoint element) {
		if (element.getX() < 0 || element.getX() >= bounds.getWidth()) {
			return false;
		}
		if (element.getY() < 0 || element.getY() >= bounds.getHeight()) {
			return false;
		}
		return true;
	}

	// walks the line (Bresenham) and counts the changes between blocked and free cells
	public final LineResult traceLine(ResultPoint from, ResultPoint to) {
		int counter = 0;
		int x0 = (int) from.getX();
		int y0 = (int) from.getY();
		int x1 = (int) to.getX();
		int y1 = (int) to.getY();
		// When the line rises more than it runs, x and y are swapped so the loop always steps one
		// cell along the longer axis, and every lookup swaps them back.
		boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
		if (steep) {
			int temp = x0;
			x0 = y0;
			y0 = temp;
			temp = x1;
			x1 = y1;
			y1 = temp;
		}

		int xStart = x0;
		int yStart = y0;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int error = -dx / 2;
		int yStep = y0 < y1 ? 1 : -1;
		int xStep = x0 < x1 ? 1 : -1;
		int x = steep ? yStart : xStart;
		int y = steep ? xStart : yStart;
		// The start cell seeds lastState, so sampling it again on the first pass never counts. The
		// loop ends once x0 reaches x1, so the end cell is never sampled: from (0,0) to (4,1), dx
		// is 4, dy is 1, error starts at -2, and cells (0,0), (1,0), (2,0), (3,1) are checked.
		boolean lastState = this.bounds.get(x, y);
		while (true) {
			if (x0 == x1) {
				break;
			}
			x = steep ? y0 : x0;
			y = steep ? x0 : y0;
			boolean blocked = this.bounds.get(x, y);
			if (blocked != lastState) {
				counter++;
				lastState = blocked;
			}
			x0 = x0 + xStep;
			error = error + dy;
			if (error > 0) {
				// Stops y0 from stepping past the target row.
				if (y0 == y1) {
					break;
				}
				y0 = y0 + yStep;
				error = error - dx;
			}
		}
		return new LineResult(from, to, counter);
	}

	public static final class LineResult {
		public final ResultPoint from;
		public final ResultPoint to;
		public final int counter;

		public LineResult(ResultPoint from, ResultPoint to, int counter) {
			this.from = from;
			this.to = to;
			this.counter = counter;
		}

		@Override
		public final String toString() {
			return from + "/" + to + "/" + counter;
		}
	}

	public static final class CrossingComparator implements Comparator, Serializable {
		@Override
		public final int compare(Object o1, Object o2) {
			LineResult l1 = (LineResult) o1;
			LineResult l2 = (LineResult) o2;
			return l1.counter - l2.counter;
		}
	}
}
