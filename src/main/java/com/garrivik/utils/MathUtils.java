/*
 * Computes the population mean and standard deviation of a list of Doubles.
 */
package com.garrivik.utils;

import java.util.List;

public class MathUtils {
	/**
	 * 计算平均数
	 */
	public static double getAverage(List<Double> list) {
		double temp = 0;
		for (Double s : list) {
			temp += s;
		}
		double result = temp / list.size();
		return result;
	}
	/**
	 * 计算标准差
	 */
	public static double getStandardDevition(List<Double> list) {
		double average = getAverage(list);
		double temp = 0;
		for (Double s : list) {
			temp += (s - average) * (s - average);
		}
		// Divides by n, not n-1. For [1, 3]: mean 2, squared deviations sum to 2, so sqrt(2/2) =
		// 1. An empty list gives NaN.
		double devition = Math.sqrt(temp / list.size());
		return devition;
	}
}
