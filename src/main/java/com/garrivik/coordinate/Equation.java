/*
 * Solves an n-unknown linear system given as an n×(n+1) augmented array. simple must run first to
 * reduce the array in place to upper-triangular form, and getResult then back-substitutes from the
 * last row up. Both work directly on the caller's array, so its rows end up reordered and
 * overwritten.
 */
package com.garrivik.coordinate;

/**
 * n 元线性方程组，增广矩阵 n 行 n+1 列，最后一列为常数项
 */
public class Equation {

    /**
     * 化简：列主元消元，把增广矩阵化为上三角
     */
    public static void simple(int n, double[][] matrix) {
        for (int k = 0; k < n; k++) {
            // Partial pivoting: the row with the largest absolute value in column k is swapped up
            // by reference. No zero check is made, so a singular system gives Infinity or NaN.
            int p = k;
            for (int i = k + 1; i < n; i++) {
                if (Math.abs(matrix[i][k]) > Math.abs(matrix[p][k])) {
                    p = i;
                }
            }
            double[] row = matrix[k];
            matrix[k] = matrix[p];
            matrix[p] = row;
            for (int i = k + 1; i < n; i++) {
                double r = matrix[i][k] / matrix[k][k];
                for (int j = k; j <= n; j++) {
                    matrix[i][j] -= r * matrix[k][j];
                }
            }
        }
    }

    /**
     * 回代求解，须先调用 simple
     * @return n 个未知数的解
     */
    public static double[] getResult(int n, double[][] matrix) {
        double[] res = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double s = matrix[i][n];
            for (int j = i + 1; j < n; j++) {
                s -= matrix[i][j] * res[j];
            }
            res[i] = s / matrix[i][i];
        }
        return res;
    }
}
