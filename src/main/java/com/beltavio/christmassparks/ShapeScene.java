/*
 * ShapeScene keeps a fixed pool of spark quads, each with four corners, and three position layouts
 * for every corner: a random start layout, a target "digit" layout and a hidden layout. All three
 * are held in direct float buffers and uploaded through GlBufferHelper to the PlanesGaloreRenderer
 * created in initSparks. buildTimeDisplay and buildDateDisplay build a point cloud from the glyph
 * arrays in SceneRenderer using appendShape, then pass it to showShape. showShape gives one
 * particle to each point, parks the unused particles at hiddenMarker and re-uploads the digit and
 * hidden buffers. hiddenArray is the CPU copy of the hidden layout that initHiddenArray, showShape
 * and isHidden share.
 */
package com.beltavio.christmassparks;

import android.graphics.Color;

import com.beltavio.christmassparks.SceneRenderer;
import com.beltavio.christmassparks.GlBufferHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL11;

public class ShapeScene extends c.a.d {
	protected SceneRenderer renderer=null;
	protected c.a.l.b_2 sparkMaterial=null;
	protected PlanesGaloreRenderer sparkEmitter=null;
	/**
	 * Start layout: 3 floats per corner and 4 corners per particle, filled once in initSparks.
	 */
	protected FloatBuffer sparkPositions=null;
	
	/**
	 * Target layout, rewritten by every showShape call. Until the first call it equals
	 * sparkPositions.
	 */
	protected FloatBuffer digitPositions=null;
	protected FloatBuffer hiddenPositions=null;
	/**
	 * One value per corner in [-1, 1). All four corners of a particle share the same value.
	 */
	protected FloatBuffer sparkFlashValues=null;
	/**
	 * The particle number stored as a float for each of its four corners.
	 */
	protected FloatBuffer sparkIndices=null;
	
	/**
	 * Each holder is filled by GlBufferHelper.createBuffer, and its a field is what sparkEmitter
	 * receives.
	 */
	protected c.a.b_2 sparkPositionBuffer=null;
	protected c.a.b_2 digitPositionBuffer=null;
	protected c.a.b_2 hiddenPositionBuffer=null;
	protected c.a.b_2 sparkFlashBuffer=null;
	protected c.a.b_2 sparkIndexBuffer=null;
	
	/**
	 * Sets the size of every array: 5000 particles × 4 corners × 3 floats gives 60000 floats per
	 * position layout.
	 */
	private int particleCapacity=5000;

	/**
	 * The constructor's call to initSparks overwrites this from the snowCount setting, whose
	 * default is 3000.
	 */
	public int visiblePlaneCount=2000;
	/**
	 * Becomes 1.0 only when the ground setting is on.
	 */
	protected float clampSnow=0.0f;
	public float snowSpeed=2.0f;
	public float swirlSpeed=0.5f;
	public float swirlRadius=1.5f;
	public float shapeScale=2.0f;
	public float planeScale=1.0f;
	
	public float shapePulseSpeed;
	public float planePulseSpeed;
	public float flashScale;
	// coordinate far outside the scene, marks a particle as parked
	private float hiddenMarker=1000000.0f;
	/**
	 * Holds particleCapacity*12 floats laid out like digitPositions. Values written here reach the
	 * GPU only when hiddenPositions is rebuilt from it.
	 */
	private float[] hiddenArray;
	
	/**
	 * The five buffer holders must exist before initSparks, because bindBuffers writes into them.
	 */
	public ShapeScene(SceneRenderer renderer) {
		super();
	
		this.renderer=renderer;
		sparkPositionBuffer=new c.a.b_2();
		digitPositionBuffer=new c.a.b_2();
		hiddenPositionBuffer=new c.a.b_2();
		sparkFlashBuffer=new c.a.b_2();
		sparkIndexBuffer=new c.a.b_2();

		if(renderer.getBooleanSetting(R.string.ground, false)) {
			clampSnow=1.0f;
		}
		initSparks();
	}
	
	/**
	 * Writes shape.length rows into output starting at startIndex and returns that count, or 0 for
	 * a null shape, so callers can chain pointCount. x and y are offset*2 + scale*vertex, and z is
	 * only scaled. For example, offset (-2.6,-0.5), scale 4 and vertex (0.1,0.2,0) give
	 * (-4.8,-0.2,0). output must have room for every row.
	 */
	private int appendShape (double[][] shape, double[] offset, double[][] output, int startIndex, double scale) {
		int i=0;
		
		if(shape!=null) {
			int px=startIndex;
			for(i=0; i<shape.length; i++) {
				output[px][0]=offset[0]*2.0+scale*shape[i][0];
				output[px][1]=offset[1]*2.0+scale*shape[i][1];
				output[px][2]=scale*shape[i][2];
				px++;
			}
			i=shape.length;
		}
		return i;
	}
	
	/**
	 * Picks the static glyph for the calendar's weekday.
	 */
	private double[][] weekdayShape(Calendar now) {
		double[][] shape=null;
		switch(now.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			shape=SceneRenderer.mondayShape;
			break;
		case Calendar.TUESDAY:
			shape=SceneRenderer.tuesdayShape;
			break;
		case Calendar.WEDNESDAY:
			shape=SceneRenderer.wednesdayShape;
			break;
		case Calendar.THURSDAY:
			shape=SceneRenderer.thursdayShape;
			break;
		case Calendar.FRIDAY:
			shape=SceneRenderer.fridayShape;
			break;
		case Calendar.SATURDAY:
			shape=SceneRenderer.saturdayShape;
			break;
		case Calendar.SUNDAY:
			shape=SceneRenderer.sundayShape;
			break;		
		}
		return shape;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so the switch uses the Calendar constants rather than 1–12.
	 */
	private double[][] monthShape(Calendar now) {
		double[][] shape=null;
		switch(now.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			shape=SceneRenderer.januaryShape;
			break;
		case Calendar.FEBRUARY:
			shape=SceneRenderer.februaryShape;
			break;
		case Calendar.MARCH:
			shape=SceneRenderer.marchShape;
			break;
		case Calendar.APRIL:
			shape=SceneRenderer.aprilShape;
			break;
		case Calendar.MAY:
			shape=SceneRenderer.mayShape;
			break;
		case Calendar.JUNE:
			shape=SceneRenderer.juneShape;
			break;
		case Calendar.JULY:
			shape=SceneRenderer.julyShape;
			break;
		case Calendar.AUGUST:
			shape=SceneRenderer.augustShape;
			break;
		case Calendar.SEPTEMBER:
			shape=SceneRenderer.septemberShape;
			break;
		case Calendar.OCTOBER:
			shape=SceneRenderer.octoberShape;
			break;
		case Calendar.NOVEMBER:
			shape=SceneRenderer.novemberShape;
			break;
		case Calendar.DECEMBER:
			shape=SceneRenderer.decemberShape;
			break;
		}
		return shape;
	}
	
	// 0-9: clock digits, 10-19: day digits, 20-29: day digits for three-digit counts
	private double[][] digitShape(int digitIndex) {
		double[][] shape=null;
		switch(digitIndex) {
		case 0:
			shape=SceneRenderer.digit0Shape;
			break;
		case 1:
			shape=SceneRenderer.digit1Shape;
			break;
		case 2:
			shape=SceneRenderer.digit2Shape;
			break;
		case 3:
			shape=SceneRenderer.digit3Shape;
			break;
		case 4:
			shape=SceneRenderer.digit4Shape;
			break;
		case 5:
			shape=SceneRenderer.digit5Shape;
			break;
		case 6:
			shape=SceneRenderer.digit6Shape;
			break;
		case 7:
			shape=SceneRenderer.digit7Shape;
			break;
		case 8:
			shape=SceneRenderer.digit8Shape;
			break;
		case 9:
			shape=SceneRenderer.digit9Shape;
			break;
		case 10:
			shape=SceneRenderer.dayDigit0Shape;
			break;
		case 11:
			shape=SceneRenderer.dayDigit1Shape;
			break;
		case 12:
			shape=SceneRenderer.dayDigit2Shape;
			break;
		case 13:
			shape=SceneRenderer.dayDigit3Shape;
			break;
		case 14:
			shape=SceneRenderer.dayDigit4Shape;
			break;
		case 15:
			shape=SceneRenderer.dayDigit5Shape;
			break;
		case 16:
			shape=SceneRenderer.dayDigit6Shape;
			break;
		case 17:
			shape=SceneRenderer.dayDigit7Shape;
			break;
		case 18:
			shape=SceneRenderer.dayDigit8Shape;
			break;
		case 19:
			shape=SceneRenderer.dayDigit9Shape;
			break;
		case 20:
			shape=SceneRenderer.compactDayDigit0Shape;
			break;
		case 21:
			shape=SceneRenderer.compactDayDigit1Shape;
			break;
		case 22:
			shape=SceneRenderer.compactDayDigit2Shape;
			break;
		case 23:
			shape=SceneRenderer.compactDayDigit3Shape;
			break;
		case 24:
			shape=SceneRenderer.compactDayDigit4Shape;
			break;
		case 25:
			shape=SceneRenderer.compactDayDigit5Shape;
			break;
		case 26:
			shape=SceneRenderer.compactDayDigit6Shape;
			break;
		case 27:
			shape=SceneRenderer.compactDayDigit7Shape;
			break;
		case 28:
			shape=SceneRenderer.compactDayDigit8Shape;
			break;
		case 29:
			shape=SceneRenderer.compactDayDigit9Shape;
			break;
		}
		return shape;
	}
	
	/**
	 * sparkEmitter must already exist; this re-creates every GL buffer from the current FloatBuffers.
	 */
	private void bindBuffers() {
		GlBufferHelper.createBuffer(sparkPositionBuffer, c.a.c_2.a_2.FLOAT_BUFFER, sparkPositions, GL11.GL_ARRAY_BUFFER);
		GlBufferHelper.createBuffer(digitPositionBuffer, c.a.c_2.a_2.FLOAT_BUFFER, digitPositions, GL11.GL_ARRAY_BUFFER);
		GlBufferHelper.createBuffer(hiddenPositionBuffer, c.a.c_2.a_2.FLOAT_BUFFER, hiddenPositions, GL11.GL_ARRAY_BUFFER);
		GlBufferHelper.createBuffer(sparkFlashBuffer, c.a.c_2.a_2.FLOAT_BUFFER, sparkFlashValues, GL11.GL_ARRAY_BUFFER);
		GlBufferHelper.createBuffer(sparkIndexBuffer, c.a.c_2.a_2.FLOAT_BUFFER, sparkIndices, GL11.GL_ARRAY_BUFFER);

		sparkEmitter.setSparkPositionBuffer(sparkPositionBuffer.a);
		// Argument order matches showShape: fadeIn=1, duration=0, fadeOut=0, timeOffset=-1.
		sparkEmitter.setDigitPositionBuffer(digitPositionBuffer.a,1.0f,0.0f,0.0f,-1.0f);
		sparkEmitter.setHiddenPositionBuffer(hiddenPositionBuffer.a);
		sparkEmitter.setFlashBuffer(sparkFlashBuffer.a);
		sparkEmitter.setIndexBuffer(sparkIndexBuffer.a);
	}

	/**
	 * Allocates a fresh array each call and parks every coordinate, so isHidden reports true until
	 * showShape stores a shape with fadeOut 0.
	 */
	private void initHiddenArray() {
		hiddenArray=new float[particleCapacity*4*3];
		for(int i=0; i<hiddenArray.length; i++) {
			hiddenArray[i]=hiddenMarker;
		}
	}
	
	/**
	 * Shows a countdown to Christmas. digits[0..5] are the remaining hours, minutes and seconds as
	 * pairs, and digits[6..8] are the hundreds, tens and units of the whole days left.
	 */
	public void buildTimeDisplay(float xc, float yc, float scale, float fadeIn, float duration, float fadeOut, float timeOffset) {
		// The row is the number of skipped leading day digits and the column is i-6. Three digits
		// sit at -5.2, 0 and 5.2 (× scaleFactor). Two digits use row 1 (-2.6, 2.6). One digit uses
		// row 2 (0).
		double[][] offsets= {{-5.2,0,5.2},{0,-2.6,2.6},{0,0,0}};
		// Eight slots for the clock row: hour pair, separator, minute pair, separator, second
		// pair. appendShape doubles them, so slot 0 lands at (-8.2,-12).
		double[][] target={{-4.1,-6},{-2.7,-6},{-1.7,-6},{-0.7,-6},{0.7,-6},{1.7,-6},{2.7,-6},{4.1,-6}};
		// Adds 10 to the day digits so that digitShape returns the dayDigit glyphs. The clock
		// digits keep 0.
		int[] shapeBase= {0,0,0, 0,0,0, 10,10,10};

		int[] digits={0,0,0,0,0,0,0,0,0};
		int totalVertices=0;
		int daysToGo=0;
		Calendar now=Calendar.getInstance();
		Calendar christmas=Calendar.getInstance();
		
		// When timeScale is above 1, renderer.elapsedAccum is used as the current time instead of
		// the wall clock.
		if(renderer.timeScale>0x1) {
			now.setTimeInMillis(renderer.elapsedAccum);
		}
		
		int calendarId=renderer.getIntSetting(R.string.calendarStyle,R.id.gregorianCalendar);
		// The target is midnight of January 7 for the Julian setting and of December 25 otherwise,
		// in the current year.
		christmas.set(now.get(Calendar.YEAR), calendarId==R.id.julianCalendar ? Calendar.JANUARY : Calendar.DECEMBER, calendarId==R.id.julianCalendar ? 7 : 25, 0,0,0);
		
		// Once that moment has passed, the target moves to the same date next year, so the
		// difference below is never negative.
		if(now.after(christmas)) {
			christmas.set(Calendar.YEAR, christmas.get(Calendar.YEAR)+1);
		}
		
		// Integer division drops partial days. For example, 36 hours left gives daysToGo 1.
		daysToGo=(int) ((christmas.getTimeInMillis()-now.getTimeInMillis())/(1000*60*60*24)) ;
		
		// reuse the calendar to split the remaining time into hours, minutes and seconds
		now.setTimeInMillis(christmas.getTimeInMillis()-now.getTimeInMillis()-now.getTimeZone().getDSTSavings());
		now.set(Calendar.DATE, now.get(Calendar.DATE)-1);
		
		// HOUR runs 0–11, so adding 12 for PM gives a 0–23 value.
		int hour=now.get(Calendar.HOUR);
		
		if(now.get(Calendar.AM_PM)==Calendar.PM) {
			hour+=12;
		}
		// Splits into tens and units. For example, 17 gives 1 and 7. The minutes and seconds below
		// are split the same way.
		digits[0]=hour/10;
		digits[1]=hour-digits[0]*10;
		digits[2]=now.get(Calendar.MINUTE)/10;
		digits[3]=now.get(Calendar.MINUTE)-digits[2]*10;
		digits[4]=now.get(Calendar.SECOND)/10;
		digits[5]=now.get(Calendar.SECOND)-digits[4]*10;
		// For example, 345 days gives 3, 4 and 5.
		digits[6]=daysToGo/100;
		digits[7]=((daysToGo-digits[6]*100)/10);
		digits[8]=daysToGo-digits[6]*100-digits[7]*10;

		double scaleFactor=1.0;
		int imgFactor=1;
		
		// With a three-digit day count the big digits shrink to 0.8 of their size and imgFactor
		// switches to the compact glyphs.
		if(digits[6]>0) {
			scaleFactor=0.8;
			imgFactor=2;
		}
		
		// This first pass only counts vertices to size points. Its skip rules must match the
		// appends below: the hour tens when 0, the hundreds when 0, and the tens when both they
		// and the hundreds are 0. The units digit is always drawn, so 0 days still shows "0".
		for(int i=0; i<digits.length; i++) {
			if(i==6 && digits[i]==0 || i==7 && digits[i]==0 && digits[6]==0 || i==0 && digits[i]==0) {
				continue;
			}
			else {
				double[][] shape=null;
				
				// Day digits add 10 to reach the dayDigit shapes. With three-digit counts
				// imgFactor is 2, so they add 20 and use the compactDayDigit shapes, e.g. 3 becomes 23.
				shape=digitShape(digits[i]+shapeBase[i]*imgFactor);
				if(shape!=null) {
					totalVertices+=shape.length;
				}
			}
		}
		final int componentsPerVertex=3;
		// Rows are the digit vertices plus the singular or plural label, "to Christmas" and both
		// separators. The label test must match the one in the append call, or appendShape would
		// write past the end.
		double[][] points=new double[totalVertices+(daysToGo==1 ? SceneRenderer.dayShape.length:SceneRenderer.daysShape.length)+SceneRenderer.toChristmasShape.length+SceneRenderer.hourMinuteSeparatorShape.length+SceneRenderer.minuteSecondSeparatorShape.length][componentsPerVertex];
		int pointCount=0, absentElements=0;
		
		// absentElements counts the skipped leading digits and picks the offsets row. For example,
		// with 42 days, i=6 is skipped, and 4 goes at -2.6 and 2 at 2.6, which land at x = -5.2
		// and 5.2 with y = 5.
		for(int i=6; i<9; i++) {
			if(i==6 && digits[i]==0 || i==7 && digits[i]==0 && digits[6]==0) {
				absentElements++;
				continue;
			}
			pointCount+=appendShape(digitShape(digits[i]+shapeBase[i]*imgFactor), new double[] {offsets[absentElements][i-6]*scaleFactor,2.5}, points, pointCount,4.0*scaleFactor);
		}
		// The label is centred at the origin at scale 1.2. It is singular only when exactly one
		// day remains.
		pointCount+=(daysToGo==1) ? appendShape(SceneRenderer.dayShape,new double[] {0,0}, points, pointCount,1.2) : appendShape(SceneRenderer.daysShape,new double[] {0,0}, points, pointCount,1.2);
		// An offset of -3 puts this text at y = -6, between the day count and the clock row, which
		// sits at y = -12.
		pointCount+=appendShape(SceneRenderer.toChristmasShape, new double[] {0,-3}, points, pointCount, 0.8);
		
		// A zero hour tens is left out and its slot stays empty. Every other clock glyph is always
		// appended.
		if(digits[0]!=0) {
			pointCount+=appendShape(digitShape(digits[0]+shapeBase[0]), target[0], points, pointCount, 1);
		}
		pointCount+=appendShape(digitShape(digits[1]+shapeBase[1]), target[1], points, pointCount, 1);
		pointCount+=appendShape(SceneRenderer.hourMinuteSeparatorShape, target[2], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[2]+shapeBase[2]), target[3], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[3]+shapeBase[3]), target[4], points, pointCount, 1);
		pointCount+=appendShape(SceneRenderer.minuteSecondSeparatorShape, target[5], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[4]+shapeBase[4]), target[6], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[5]+shapeBase[5]), target[7], points, pointCount, 1);
		
		showShape(points,xc,yc,scale,fadeIn,duration,fadeOut, timeOffset);
	}
	
	/**
	 * Scales each point by scale and shifts x and y by xc and yc; z is only scaled. All four
	 * corners of particle i get point i. Points beyond particleCapacity are dropped. shape must
	 * not be null and each row needs at least 3 values. An empty shape parks every particle.
	 */
	public void showShape(double[][] shape, float xc, float yc, float scale, float fadeIn, float duration, float fadeOut, float timeOffset) {
		int i, coordinateCount=particleCapacity*3*4;
		float[] positionArray=new float[coordinateCount];
		int vertices=shape.length;
		
		// The hidden buffer is uploaded from hiddenArray as it stood before this call. The values
		// written in the loops below reach the GPU only on the next showShape call or when
		// bindBuffers uploads hiddenPositions again.
		hiddenPositions =ByteBuffer.allocateDirect(hiddenArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		hiddenPositions.put(hiddenArray);
		GlBufferHelper.createBuffer(hiddenPositionBuffer, c.a.c_2.a_2.FLOAT_BUFFER, hiddenPositions, GL11.GL_ARRAY_BUFFER);
		sparkEmitter.setHiddenPositionBuffer(hiddenPositionBuffer.a);
		
		if(vertices>particleCapacity) {
			vertices=particleCapacity;
		}
		for(i=0; i<vertices; i++) {
			// Each particle takes 12 floats (4 corners × 3), so particle i starts at i*12.
			int px=i*4*3;
			int pt=0;
			while(pt<12) {
				positionArray[px+pt]=(float) (shape[i][0]*scale)+xc;
				positionArray[px+pt+1]=(float) (shape[i][1]*scale)+yc;
				positionArray[px+pt+2]=(float) (shape[i][2]*scale);
				
				// When fadeOut is 0, the hidden layout copies the digit layout. Otherwise it parks every
				// vertex, which makes isHidden() report true.
				if(fadeOut==0.0) {
					hiddenArray[px+pt]=positionArray[px+pt];
					hiddenArray[px+pt+1]=positionArray[px+pt+1];
					hiddenArray[px+pt+2]=positionArray[px+pt+2];
				}
				else {
					hiddenArray[px+pt]=hiddenMarker;
					hiddenArray[px+pt+1]=hiddenMarker;
					hiddenArray[px+pt+2]=hiddenMarker;
				}
				pt+=3;
			}
		}
		
		// Particles with no point are parked in both layouts, far outside the scene.
		for(i=vertices; i<particleCapacity; i++) {
			int px=i*4*3;
			int pt=0;
			
			while(pt<12) {
				positionArray[px+pt]=hiddenMarker;
				positionArray[px+pt+1]=hiddenMarker;
				positionArray[px+pt+2]=hiddenMarker;
				hiddenArray[px+pt]=hiddenMarker;
				hiddenArray[px+pt+1]=hiddenMarker;
				hiddenArray[px+pt+2]=hiddenMarker;
				pt+=3;
			}
		}
		digitPositions=ByteBuffer.allocateDirect(positionArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		digitPositions.put(positionArray);
		GlBufferHelper.createBuffer(digitPositionBuffer, c.a.c_2.a_2.FLOAT_BUFFER, digitPositions, GL11.GL_ARRAY_BUFFER);
		// The timing arguments go to the emitter together with the new target layout.
		sparkEmitter.setDigitPositionBuffer(digitPositionBuffer.a, fadeIn, duration, fadeOut, timeOffset);
	}
	
	/**
	 * Reads the "v x y z" records of an OBJ text resource. Blank lines, lines starting with '#'
	 * and every other record type are skipped. Each vertex is emitted quads times, and each copy
	 * gets its own random offset of renderer.randomInt(maxFactor)/30 per axis. For example, 2
	 * vertices with quads 3 give 6 rows. Returns null when there are no vertices or when an
	 * IOException occurs.
	 */
	public double[][] loadObjVertices(int id, int quads, int maxFactor) {
		InputStream is=renderer.getContext().getResources().openRawResource(id);
		BufferedReader reader=new BufferedReader(new InputStreamReader(is));
		String line;
		StringTokenizer st;
		String token;
		ArrayList<Float> positionValues=new ArrayList<Float>();
		double[][] vertices=null;
		
		try {
			while((line=reader.readLine())!=null) {
				if(line.length()==0 || line.charAt(0)=='#') {
					continue;
				}
				st=new StringTokenizer(line," ");
				if(st.countTokens()==0) {
					continue;
				}
				token=st.nextToken();
				if(!token.equals("v")) {
					continue;
				}
				// A v line with fewer than three values throws NoSuchElementException, and a
				// non-numeric value throws NumberFormatException. Neither is caught here.
				positionValues.add(Float.parseFloat(st.nextToken()));
				positionValues.add(Float.parseFloat(st.nextToken()));
				positionValues.add(Float.parseFloat(st.nextToken()));
			}
			
			reader.close();
			if(positionValues.size()>0) {
				// positionValues holds 3 floats per vertex, so size*quads/3 gives vertex count ×
				// quads rows.
				vertices=new double[(positionValues.size()*quads)/3][3];
				
				for(int i=0; i<positionValues.size(); i+=3) {
					for(int q=0; q<quads; q++) {
						vertices[(i/3)*quads+q][0]=positionValues.get(i)+renderer.randomInt(maxFactor)/30.0f;
						vertices[(i/3)*quads+q][1]=positionValues.get(i+1)+renderer.randomInt(maxFactor)/30.0f;
						vertices[(i/3)*quads+q][2]=positionValues.get(i+2)+renderer.randomInt(maxFactor)/30.0f;
					}
				}
				return vertices;
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return vertices;
	}
	
	/**
	 * Shows the current date rather than a countdown: the month glyph on top, the day of the month
	 * in large digits, the weekday below it and the same clock row as buildTimeDisplay. shapeBase
	 * is applied without imgFactor, so the day always uses the dayDigit glyphs.
	 */
	public void buildDateDisplay(float xc, float yc, float scale, float fadeIn, float duration, float fadeOut, float timeOffset) {
		double[][] target= {{-4.1,-6},{-2.7,-6},{-1.7,-6},{-0.7,-6},{0.7,-6},{1.7,-6},{2.7,-6},{4.1,-6}};
		int[] shapeBase= {0,0,0, 0,0,0, 10,10};

		int[] digits={0,0,0,0,0,0,0,0};
		int totalVertices=0;
		Calendar now=Calendar.getInstance();
		
		if(renderer.timeScale>0x1) {
			now.setTimeInMillis(renderer.elapsedAccum);
		}
		
		int hour=now.get(Calendar.HOUR);
		
		if(now.get(Calendar.AM_PM)==Calendar.PM) {
			hour+=12;
		}
		digits[0]=hour/10;
		digits[1]=hour-digits[0]*10;
		digits[2]=now.get(Calendar.MINUTE)/10;
		digits[3]=now.get(Calendar.MINUTE)-digits[2]*10;
		digits[4]=now.get(Calendar.SECOND)/10;
		digits[5]=now.get(Calendar.SECOND)-digits[4]*10;
		digits[6]=now.get(Calendar.DATE)/10;
		digits[7]=now.get(Calendar.DATE)-digits[6]*10;
		
		for(int i=0; i<digits.length; i++) {
			// The skip rules must match the appends below: the date tens and the hour tens are
			// left out when they are 0.
			if(i==6 && digits[i]==0 || i==0 && digits[i]==0) {
				continue;
			}
			else {
				double[][] shape=null;
				
				shape=digitShape(digits[i]+shapeBase[i]);
				if(shape!=null) {
					totalVertices+=shape.length;
				}
			}
		}
		// Both separators are always drawn, so they are counted without a test.
		totalVertices+=SceneRenderer.hourMinuteSeparatorShape.length;
		totalVertices+=SceneRenderer.minuteSecondSeparatorShape.length;
		
		// now does not change afterwards, so the later calls at the append steps return these same
		// arrays.
		double[][] monthShape=monthShape(now);
		double[][] weekdayShape=weekdayShape(now);
		
		if(monthShape!=null) {
			totalVertices+=monthShape.length;
		}
		
		if(weekdayShape!=null) {
			totalVertices+=weekdayShape.length;
		}
		final int componentsPerVertex=3;
		double[][] points=new double[totalVertices][componentsPerVertex];
		int pointCount=0;
		
		// An offset of 6 puts the month at y = 12, above everything else.
		pointCount+=appendShape(monthShape(now), new double[] {0,6}, points, 0,1.0);
		
		float offset=0.0f;
		
		// Day 25 puts 2 at x = -5.2 and 5 at x = 5.2. Day 7 puts a single 7 at x = 0, because
		// offset stays 0.
		if(digits[6]!=0) {
			pointCount+=appendShape(digitShape(digits[6]+shapeBase[6]), new double[] {-2.6,-0.5}, points, pointCount, 4.0);
			offset=2.6f;
		}
		pointCount+=appendShape(digitShape(digits[7]+shapeBase[7]), new double[] {offset,-0.5}, points, pointCount, 4.0);
		// The weekday goes below the day digits, at y = -6.
		pointCount+=appendShape(weekdayShape(now), new double[] {0,-3}, points, pointCount, 1);
		
		if(digits[0]!=0) {
			pointCount+=appendShape(digitShape(digits[0]+shapeBase[0]), target[0], points, pointCount, 1);
		}
		pointCount+=appendShape(digitShape(digits[1]+shapeBase[1]), target[1], points, pointCount, 1);
		pointCount+=appendShape(SceneRenderer.hourMinuteSeparatorShape, target[2], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[2]+shapeBase[2]), target[3], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[3]+shapeBase[3]), target[4], points, pointCount, 1);
		pointCount+=appendShape(SceneRenderer.minuteSecondSeparatorShape, target[5], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[4]+shapeBase[4]), target[6], points, pointCount, 1);
		pointCount+=appendShape(digitShape(digits[5]+shapeBase[5]), target[7], points, pointCount, 1);
		
		showShape(points,xc,yc,scale,fadeIn,duration,fadeOut, timeOffset);
	}
	
	@Override
	public void o() {
		super.o();
		bindBuffers();
	}

	/**
	 * Never null after construction, because the constructor runs initSparks.
	 */
	public PlanesGaloreRenderer getSparkEmitter() {
		return sparkEmitter;
	}
	
	/**
	 * Reads the settings, builds one random quad per particle, registers the corner, normal,
	 * texture, colour and face data, builds the five float buffers and uploads them through
	 * bindBuffers.
	 */
	public void initSparks() {
		int i, coordinateCount=particleCapacity*3*4;
		float[] cornerArray=new float[coordinateCount];
		float[] positionArray=new float[coordinateCount];
		float[] textureArray=new float[coordinateCount*2/3];
		float[] colorArray=new float[particleCapacity*4*4];
		float[] normalsArray=new float[coordinateCount];
		float[] digitPositionArray=new float[coordinateCount];
		float[] flashArray=new float[coordinateCount/3];
		float[] indexArray=new float[coordinateCount/3];
		
		int[] faceIndexArray=new int[particleCapacity*6];
		// Each speed setting is used as an index into renderer.speeds, so a stored value must lie
		// inside that array.
		visiblePlaneCount=renderer.getIntSetting(R.string.snowCount, 3000);
		snowSpeed=renderer.speeds[renderer.getIntSetting(R.string.snowSpeed, 4)]*2.0f;
		swirlSpeed=renderer.speeds[renderer.getIntSetting(R.string.snowOscillationSpeed, 2)]*2.0f;
		// For example, the default setting of 3 gives a radius of 1.5.
		swirlRadius=(renderer.getIntSetting(R.string.snowOscillationSize, 3)*0.5f);
		shapePulseSpeed=renderer.speeds[renderer.getIntSetting(R.string.shapeFlashingSpd, 4)];
		planePulseSpeed=renderer.speeds[renderer.getIntSetting(R.string.snowFlashingSpd, 4)];
		// The size settings are divided by 4. The defaults give 2.0 for shapes and 1.0 for snow.
		shapeScale=(renderer.getIntSetting(R.string.shapePiecesSize, 8))/4.0f;
		planeScale=(renderer.getIntSetting(R.string.snowPiecesSize, 4))/4.0f;
		flashScale=(renderer.getIntSetting(R.string.flashSize, 4));
		
		sparkMaterial=new c.a.l.b_2();
		sparkMaterial.b(true);
		sparkEmitter=new PlanesGaloreRenderer(this);
		sparkMaterial.a(sparkEmitter);
		
		a(sparkMaterial);
		
		c.a.m.f.a_2 position;
		int color;
		
		for(i=0; i<particleCapacity; i++) {
			// Each axis is uniform in [-groundHalfSize, -groundHalfSize + worldSize).
			position=new c.a.m.f.a_2(-renderer.groundHalfSize+Math.random()*renderer.worldSize,-renderer.groundHalfSize+Math.random()*renderer.worldSize,-renderer.groundHalfSize+Math.random()*renderer.worldSize);
			// random opaque colour
			color=(int)(Math.random()*0xffffff)-0x1000000;
			// px is the first corner of particle i. It is scaled by 3 for xyz arrays and by 4 for
			// RGBA. pj indexes 8 texture floats and pu indexes 6 face indices.
			int px=i*4;
			int pt=0;
			int pj=i*8;
			int pu=i*6;
			
			// quad corners of one spark
			cornerArray[px*3+0]=-0.3f;
			cornerArray[px*3+1]=0.3f;
			cornerArray[px*3+2]=0;
			cornerArray[px*3+3]=0.3f;
			cornerArray[px*3+4]=0.3f;
			cornerArray[px*3+5]=0;
			cornerArray[px*3+6]=0.3f;
			cornerArray[px*3+7]=-0.3f;
			cornerArray[px*3+8]=0;
			cornerArray[px*3+9]=-0.3f;
			cornerArray[px*3+10]=-0.3f;
			cornerArray[px*3+11]=0;
			
			// The start and digit layouts begin equal, so no shape shows until showShape supplies
			// a target.
			while(pt<12) {
				normalsArray[px*3+pt]=0;
				normalsArray[px*3+pt+1]=0;
				normalsArray[px*3+pt+2]=1;
				positionArray[px*3+pt]=(float) position.a_5;
				positionArray[px*3+pt+1]=(float) position.b;
				positionArray[px*3+pt+2]=(float) position.c_4;
				digitPositionArray[px*3+pt]=(float) position.a_5;
				digitPositionArray[px*3+pt+1]=(float) position.b;
				digitPositionArray[px*3+pt+2]=(float) position.c_4;
				pt+=3;
			}
			pt=0;
			while(pt<16) {
				colorArray[px*4+pt]=Color.red(color)/255.0f;
				colorArray[px*4+pt+1]=Color.green(color)/255.0f;
				colorArray[px*4+pt+2]=Color.blue(color)/255.0f;
				colorArray[px*4+pt+3]=1;
				pt+=4;
			}
			// Each quad maps to the corner square from 0 to 0.25 of the texture in both
			// directions.
			textureArray[pj+0]=1/4.0f;
			textureArray[pj+1]=0;
			textureArray[pj+2]=0;
			textureArray[pj+3]=0;
			textureArray[pj+4]=0;
			textureArray[pj+5]=1/4.0f;
			textureArray[pj+6]=1/4.0f;
			textureArray[pj+7]=1/4.0f;
			
			// Two triangles, 0-1-3 and 1-2-3. The short cast holds because the largest index is
			// 4999*4+3 = 19999. A capacity of 8192 or more would reach 32768 and wrap to a
			// negative value.
			faceIndexArray[pu + 0] = (short) (i * 4 + 0);
			faceIndexArray[pu + 1] = (short) (i * 4 + 1);
			faceIndexArray[pu + 2] = (short) (i * 4 + 3);
			faceIndexArray[pu + 3] = (short) (i * 4 + 1);
			faceIndexArray[pu + 4] = (short) (i * 4 + 2);
			faceIndexArray[pu + 5] = (short) (i * 4 + 3);
			
			// A single random value is shared by all four corners of the particle.
			float flash=(float) (Math.random()*2.0)-1.0f;
			pt=0;
			while(pt<4) {
				flashArray[px+pt]=flash;
				indexArray[px+pt]=i;
				pt++;
			}
		}
		
		// Must run before hiddenPositions is built, so the first upload holds a fully parked
		// hidden layout.
		initHiddenArray();
		a(cornerArray,normalsArray,textureArray,colorArray,faceIndexArray,true);
		sparkPositions=ByteBuffer.allocateDirect(positionArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		sparkPositions.put(positionArray);
		digitPositions=ByteBuffer.allocateDirect(digitPositionArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		digitPositions.put(digitPositionArray);
		hiddenPositions =ByteBuffer.allocateDirect(hiddenArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		hiddenPositions.put(hiddenArray);
		sparkFlashValues=ByteBuffer.allocateDirect(flashArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		sparkFlashValues.put(flashArray);
		// flashArray and indexArray have the same length, coordinateCount/3, so this size fits
		// sparkIndices.
		sparkIndices=ByteBuffer.allocateDirect(flashArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		sparkIndices.put(indexArray);
		// Needs sparkEmitter and all five FloatBuffers, which are created above.
		bindBuffers();
	}
	
	/**
	 * True when the first particle is parked in the hidden layout: after initHiddenArray, or after
	 * an upload with fadeOut not 0 or an empty shape.
	 */
	public boolean isHidden() {
		return (hiddenArray!=null && hiddenArray[0]==hiddenMarker);
	}
}
