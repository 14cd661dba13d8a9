/*
 * Draws an 80x40 image of a random four-digit code, giving each digit a random colour, weight and
 * slant, then adds two random lines. The code is kept for getCode(), which returns null until
 * createImage() has run; each call replaces the code.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CaptchaGenerator {
	private String code;
	private Random r = new Random();
	private int width = 80;
	private int height = 40;
	private int paddingLeft = 5;
	private int paddingLeftDelta = 15;
	private int paddingTop = 15;
	private int paddingTopDelta = 20;
	/**
	 * x grows across the characters of one image and is reset by createImage(); y is chosen afresh
	 * for each character.
	 */
	private int x=0, y;
	private	int codeLength = 4;
	private int lineSize = 2;
	private int textSize = 25;
	private static final char[] ALLCHARS = {'2', '3', '4', '5', '6', '7', '8', '9', '1', '0'};

	/**
	 * 产生随机颜色，各分量除以bc
	 */
	private int generatorRandomColor(int bc) {
		// Each component is divided by bc; bc 1 keeps the full 0-255 range, while bc 2 would cap
		// each at 127.
		return Color.rgb(r.nextInt(256) / bc, r.nextInt(256) / bc, r.nextInt(256) / bc);
	}

	/**
	 * 绘制干扰线
	 */
	private void drawLines(Canvas canvas, Paint paint) {
		int lineColor = getColor();
		int xs, ys, xe, ye;
		xs = r.nextInt(width);
		ys = r.nextInt(height);
		xe = r.nextInt(width);
		ye = r.nextInt(height);
		paint.setStrokeWidth(1);
		paint.setColor(lineColor);
		canvas.drawLine(xs, ys, xe, ye, paint);
	}

	/**
	 * 生成图片
	 */
	public Bitmap createImage() {
		x=0;
		Bitmap bitmap  = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		//创建一个带有指定bitmap的画布
		Canvas canvas  = new Canvas(bitmap);


		this.code = generateCheckCode();
		canvas.drawColor(Color.WHITE);


		Paint paint = new Paint();
		paint.setTextSize(textSize);
		for (int i = 0; i < code.length(); i++) {
			configPainter(paint);
			wordsPainter(canvas, paint, i);
		}
		for (int i = 0; i < lineSize; i++) {
			drawLines(canvas, paint);
		}
		canvas.save(31);
		canvas.restore();
		return bitmap;
	}

	/**
	 * 配置画笔属性
	 */
	private void configPainter(Paint paint) {
		//生成随机颜色
		int color = getColor();
		paint.setColor(color);
		//设置图片文字粗体
		paint.setFakeBoldText(r.nextBoolean());
		// Integer division: skewX is 0 unless nextInt returns 10, which gives a slant of 1 or -1.
		float skewX = r.nextInt(11) / 10;
		skewX = r.nextBoolean() ? skewX : -skewX;
		//设置文字倾斜角度
		paint.setTextSkewX(skewX);
	}

	/**
	 * 生成验证码
	 */
	private String generateCheckCode() {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < codeLength; i++) {
			// Ten distinct digits, so 10,000 codes are possible and a leading zero can occur.
			buffer.append(ALLCHARS[r.nextInt(ALLCHARS.length)]);
		}
		return buffer.toString();
	}
	
	private int getColor() {
		return generatorRandomColor(1);
	}

	/**
	 * 变文字坐标
	 */
	private void updateXY() {
		// x advances 5 to 19 per character, so after four characters it is at most 76, inside the
		// width of 80. y is a baseline from 15 to 34.
		x += paddingLeft + r.nextInt(paddingLeftDelta);
		y = paddingTop + r.nextInt(paddingTopDelta);
	}

	/**
	 * 绘制第i个文字
	 */
	private void wordsPainter(Canvas canvas, Paint paint, int i) {
		updateXY();
		canvas.drawText("" + code.charAt(i), x, y, paint);
	}

	/**
	 * 返回验证码
	 */
	public String getCode() {
		return this.code;
	}
}
