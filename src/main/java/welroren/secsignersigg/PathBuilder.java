package welroren.secsignersigg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.Vector;

class PathBuilder implements Cloneable {
	
	private int windingRule = GeneralPath.WIND_NON_ZERO;
	/**
	 * The opcodes are compared with equals, so the boxed values matter rather than object
	 * identity.
	 */
	public static final Integer OP_POINT = new Integer(0);
	public static final Integer OP_MOVE = new Integer(1);
	public static final Integer OP_LINE = new Integer(2);
	public static final Integer OP_CURVE = new Integer(100);
	public static final Integer OP_CURVE_V = new Integer(101);
	public static final Integer OP_CURVE_Y = new Integer(102);
	public static final Integer OP_CLOSE = new Integer(1000);
	 
	/**
	 * The three vectors run in parallel: every op appends exactly one x and one y, so index k
	 * refers to the same step in each.
	 */
	private Vector ops;
	private Vector xs;
	private Vector ys;
	
	// we make the translation between
	// screen (up left 0/0) and pdf (low left 0/0) 
	private float offsetX;
	private float offsetY;
	
	public PathBuilder() {
		ops = new Vector();
		xs = new Vector();
		ys = new Vector();
	}
	
	public void moveTo(float x, float y) {
		ops.add(OP_MOVE);
		xs.add(new Float(x));
		ys.add(new Float(y));
	}
	
	public void moveTo(double d, double e) {
		// This overload records a move from double coordinates.
		moveTo((float) d, (float) e);
	}
	
	public void lineTo(float x, float y) {
		ops.add(OP_LINE);
		xs.add(new Float(x));
		ys.add(new Float(y));
	}
	
	public void curveToV(float x1, float y1, float x2, float y2) {
				
		ops.add(OP_CURVE_V);
		// These placeholder coordinates are never read; toShape takes the first control point
		// from the current point instead.
		xs.add(new Float(200)); // dummy coords
		ys.add(new Float(200));
		
		ops.add(OP_POINT);
		xs.add(new Float(x1));
		ys.add(new Float(y1));
		
		ops.add(OP_POINT);
		xs.add(new Float(x2));
		ys.add(new Float(y2));
	}
	
	public void curveToY(float x1, float y1, float x2, float y2) {
		ops.add(OP_CURVE_Y);
		xs.add(new Float(x1));
		ys.add(new Float(y1));
		
		ops.add(OP_POINT);
		// The middle point is a placeholder; toShape reads only the first and third entries of
		// this curve.
		xs.add(new Float(0));
		ys.add(new Float(0));
		
		ops.add(OP_POINT);
		xs.add(new Float(x2));
		ys.add(new Float(y2));		
	}
	
	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		ops.add(OP_CURVE);
		xs.add(new Float(x1));
		ys.add(new Float(y1));
		
		ops.add(OP_POINT);
		xs.add(new Float(x2));
		ys.add(new Float(y2));
		
		ops.add(OP_POINT);
		xs.add(new Float(x3));
		ys.add(new Float(y3));
	}
	
	public void appendRectangle(float x, float y, float w, float h) {
		moveTo(x, y);
		lineTo(x + w, y);
		lineTo(x + w, y + h);
		lineTo(x, y + h);
		lineTo(x, y);
		// The rectangle's start point is repeated explicitly before closing, so each rectangle
		// records six ops.
		closePath();
	}
	
	public void setWindingRule(int rule) {
		// Any rule other than even-odd or non-zero falls back to non-zero.
		if (rule == GeneralPath.WIND_EVEN_ODD || rule == GeneralPath.WIND_NON_ZERO) {
			windingRule = rule;
		} else {
			windingRule = GeneralPath.WIND_NON_ZERO;
		}
	}
	
	public void closePath() {
		ops.addElement(OP_CLOSE);
		xs.addElement(new Float(0));
		ys.addElement(new Float(0));
	}
	
	public void reset() {
		ops.clear();
		xs.clear();
		ys.clear();		
		setWindingRule(GeneralPath.WIND_NON_ZERO);
	}
	
	@Override
	public Object clone() {
		Object clone = null;
		try {
			// super.clone is a shallow copy, so the op and coordinate vectors are copied
			// separately for the clone.
			clone = super.clone();
			((PathBuilder) clone).ops = (Vector) ops.clone();
			((PathBuilder) clone).xs = (Vector) xs.clone();
			((PathBuilder) clone).ys = (Vector) ys.clone();
		} catch (Exception e) {
		}
		return clone;
	}
	
	/**
	 * set offset for screen vs. pdf coordinates
	 * offset is current viewport y translatation
	 * 
	 * @param x horizontal offset
	 * @param y vertical offset, subtracted from the y coordinates in getPaths()
	 */
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * noninvasive method to get the paths
	 * @return one path per closed subpath
	 */
	public Vector getPaths() {
		
		Vector paths = new Vector(200);
		
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		// Every subpath starts at the origin, so a line issued before any move is drawn from
		// (0,0).
		path.moveTo(0, 0);
		
		int size = ops.size();
		Integer[] iops = (Integer[]) ops.toArray(new Integer[size]);
		Float[] fxs = (Float[]) xs.toArray(new Float[size]);
		Float[] fys = (Float[]) ys.toArray(new Float[size]);
		
		for (int k = 0; k < size; k++) {
			
			float x = fxs[k].floatValue();
			float y = fys[k].floatValue();
			
			if (iops[k].equals(OP_LINE)) {
				path.lineTo(x, y - offsetY);
			}
			else if (iops[k].equals(OP_CLOSE)) {
				path.closePath();
				// Only closed subpaths are returned; trailing ops after the last close are
				// dropped.
				paths.add(path);
				
				path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
				path.moveTo(0, 0);
			}
			else if (iops[k].equals(OP_MOVE)) {
				path.moveTo(x, y - offsetY);
			}
			else if (iops[k].equals(OP_CURVE)) {
				float x1 = fxs[k + 1].floatValue();
				float y1 = fys[k + 1].floatValue();
				float x2 = fxs[k + 2].floatValue();
				float y2 = fys[k + 2].floatValue();
				
				path.curveTo(x, y - offsetY, x1, y1 - offsetY, x2, y2 - offsetY);
				// A curve uses this entry and the next two, so the two OP_POINT entries are
				// skipped.
				k += 2;
			}
			else if (iops[k].equals(OP_CURVE_Y)) {
				
			}
			else if (iops[k].equals(OP_CURVE_V)) {
				
			}
		}
		return paths;
	}
	
	/**
	 * create a shape from the recorded path operations
	 * @return shapes defined similar to path in raw pdf format
	 */
	public Shape toShape(double[][] ctm, boolean createClipArea, boolean useEvenOdd) {
		
		int size = ops.size();
		
		Integer[] iops = (Integer[]) ops.toArray(new Integer[size]);
		Float[] fxs = (Float[]) xs.toArray(new Float[size]);
		Float[] fys = (Float[]) ys.toArray(new Float[size]);
		
		GeneralPath path = null;
		Area area = null;
		
		for (int i = 0; i < size; i++) {
			
			float x = fxs[i].floatValue();
			float y = fys[i].floatValue();
			
			// A path is started lazily at the first point, and again after each close when
			// building a clip area.
			if (path == null) {
				path = new GeneralPath(windingRule);
				path.moveTo(x, y);
			}
			
			if (iops[i].equals(OP_LINE)) {
				path.lineTo(x, y);
			}
			
			if (iops[i].equals(OP_CLOSE)) {
				path.closePath();
				if (createClipArea) {
					// if path is already shape area is initialized
					if (area == null) {
						area = new Area(path);
						// if shape is 1D then size seems to be 0x0
						// is 1D really for clip intersection valid?
						if (area.getBounds2D().getWidth() <= 0 || area.getBounds2D().getHeight() <= 0) {
							// A degenerate, one-dimensional area is empty, so its bounding box is
							// used instead so that the clip is not lost.
							area = new Area(path.getBounds2D());
						}
					}
					else {
						area.add(new Area(path));
					}
					// Once the path has been merged into the area, the next op starts a new path.
					path = null;
				} //createClipArea
			}
			
			if (iops[i].equals(OP_MOVE)) {
				path.moveTo(x, y);
			}
			
			if (iops[i].equals(OP_CURVE)) {
				float x1 = fxs[i + 1].floatValue();
				float y1 = fys[i + 1].floatValue();
				float x2 = fxs[i + 2].floatValue();
				float y2 = fys[i + 2].floatValue();
				
				path.curveTo(x, y, x1, y1, x2, y2);
				i += 2;
			}
			else if (iops[i].equals(OP_CURVE_V)) {
				// A V curve uses the current point as its first control point.
				float x1 = (float) path.getCurrentPoint().getX();
				float y1 = (float) path.getCurrentPoint().getY();
				float x2 = fxs[i + 1].floatValue();
				float y2 = fys[i + 1].floatValue();
				float x3 = fxs[i + 2].floatValue();
				float y3 = fys[i + 2].floatValue();
				
				path.curveTo(x1, y1, x2, y2, x3, y3);
				i += 2;
			}
			else if (iops[i].equals(OP_CURVE_Y)) {
				float x1 = fxs[i + 0].floatValue();
				float y1 = fys[i + 0].floatValue();
				float x3 = fxs[i + 2].floatValue();
				float y3 = fys[i + 2].floatValue();
				
				// the end point doubles as second control point
				path.curveTo(x1, y1, x3, y3, x3, y3);
				i += 2;
			}
		}
		
		// In clip mode a last subpath that was not closed belongs to the area as well.
		if (createClipArea && path != null) {
			if (area == null)
				area = new Area(path);
			else
				area.add(new Area(path));
		}
		
		double[][] mtrx = ctm;
		
		// paths with 1D - seeem to be valid
		if (path != null && path.getBounds().getHeight() == 0) {
			path.moveTo(0, 1);
		}
		if (path != null && path.getBounds().getWidth() == 0) {
			path.moveTo(1, 0);
		}
		
		if (!Matrix.isEqual(mtrx, Matrix.IDENTITY)) {
			// The matrix is laid out in rows as a b / c d / e f, matching the AffineTransform
			// order m00, m10, m01, m11, m02, m12.
			AffineTransform ctm2 = new AffineTransform(mtrx[0][0], mtrx[0][1], mtrx[1][0], mtrx[1][1], mtrx[2][0], mtrx[2][1]);
			if (path != null) {
				path.transform(ctm2);
			}
			if (area != null) {
				area.transform(ctm2);
			}
		}
		
		// return appropriate shape
		Shape shape = null;
		// Without clip mode the area is always null, so the path is returned; clip mode returns
		// the area, which may be null.
		if (!createClipArea) {
			if (area == null) {
				shape = path;
			}
			else {
				shape = (Shape) area;
			}
		}
		else {
			shape = (Shape) area;
		}
		return shape;
	}
	
}
