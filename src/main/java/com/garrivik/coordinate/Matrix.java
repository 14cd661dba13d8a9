/*
 * Dense real matrix stored row-major in one array, with elementwise add and subtract, products, an
 * in-place full-pivot Gauss-Jordan inverse and an SVD-based generalized inverse. The arithmetic
 * methods return new matrices and leave both operands untouched, while the two inverses write
 * their results into this matrix or into the matrices passed in. Shapes are not checked, so
 * callers must pass operands that agree in size.
 */
package com.garrivik.coordinate;

/**
 * 实矩阵，元素按行存放在一维数组中：第 row 行第 col 列为 data[col + row * cols]
 */
public class Matrix {
    private int rows;
    private int cols;
    private double[] data;

    public Matrix() {
        this(1, 1);
    }

    public Matrix(int rows, int cols) {
        init(rows, cols);
    }

    private void init(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows * cols];
    }

    /**
     * 按行顺序设置全部元素，行列数不变
     */
    public void setData(double[] value) {
        // Copies exactly rows×cols values, so value must hold at least that many; any extra values
        // are ignored.
        System.arraycopy(value, 0, data, 0, data.length);
    }

    /**
     * 按二维数组设置元素，行列数取数组的行列数
     */
    public void setData(double[][] value) {
        // Reshapes to the array's size, taking the column count from the first row, so every row
        // must be at least that long.
        init(value.length, value[0].length);
        for (int i = 0; i < rows; i++) {
            System.arraycopy(value[i], 0, data, i * cols, cols);
        }
    }

    /**
     * 按行顺序排列的全部元素
     */
    public double[] getData() {
        // Returns the backing array itself, so writes through it change this matrix.
        return data;
    }

    public double getElement(int row, int col) {
        return data[col + row * cols];
    }

    public void setElement(int row, int col, double value) {
        data[col + row * cols] = value;
    }

    public Matrix add(Matrix other) {
        Matrix res = new Matrix(rows, cols);
        for (int i = 0; i < data.length; i++) {
            res.data[i] = data[i] + other.data[i];
        }
        return res;
    }

    public Matrix subtract(Matrix other) {
        Matrix res = new Matrix(rows, cols);
        for (int i = 0; i < data.length; i++) {
            res.data[i] = data[i] - other.data[i];
        }
        return res;
    }

    public Matrix multiply(Matrix other) {
        // This matrix's column count must equal other's row count; the result is rows ×
        // other.cols.
        Matrix res = new Matrix(rows, other.cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < other.cols; j++) {
                double s = 0;
                for (int k = 0; k < cols; k++) {
                    s += getElement(i, k) * other.getElement(k, j);
                }
                res.setElement(i, j, s);
            }
        }
        return res;
    }

    public Matrix multiply(double value) {
        Matrix res = new Matrix(rows, cols);
        for (int i = 0; i < data.length; i++) {
            res.data[i] = data[i] * value;
        }
        return res;
    }

    /**
     * 全选主元高斯-约当法求方阵的逆，结果存回本矩阵
     * @return 矩阵奇异时返回 false
     */
    public boolean invertGaussJordan() {
        int n = rows;
        // rowSwap[k] and colSwap[k] remember where pivot k was found, so the swaps can be undone
        // in reverse order once the elimination ends.
        int[] rowSwap = new int[n];
        int[] colSwap = new int[n];
        for (int k = 0; k < n; k++) {
            double max = 0;
            for (int i = k; i < n; i++) {
                for (int j = k; j < n; j++) {
                    if (Math.abs(getElement(i, j)) > max) {
                        max = Math.abs(getElement(i, j));
                        rowSwap[k] = i;
                        colSwap[k] = j;
                    }
                }
            }
            // A zero maximum means the remaining block is all zero. The method then returns with
            // the matrix already partly overwritten, so a caller that needs the original must copy
            // it first.
            if (max == 0) {
                return false;
            }
            swapRows(k, rowSwap[k]);
            swapCols(k, colSwap[k]);
            // The pivot slot is replaced by its reciprocal and the rest of row k is scaled by it,
            // building the inverse in place instead of in a separate identity matrix.
            double pivot = 1 / getElement(k, k);
            setElement(k, k, pivot);
            for (int j = 0; j < n; j++) {
                if (j != k) {
                    setElement(k, j, getElement(k, j) * pivot);
                }
            }
            for (int i = 0; i < n; i++) {
                if (i != k) {
                    double f = getElement(i, k);
                    for (int j = 0; j < n; j++) {
                        if (j != k) {
                            setElement(i, j, getElement(i, j) - f * getElement(k, j));
                        }
                    }
                    // Column k of every other row becomes -f times the reciprocal pivot, which is
                    // the elimination step applied to the implicit identity columns.
                    setElement(i, k, -f * pivot);
                }
            }
        }
        // Undoes the pivot swaps in reverse order. A row swap of the input becomes a column swap
        // of the inverse and the other way round, which is why rowSwap drives swapCols here. For
        // example, if pivot 0 came from row 2, columns 0 and 2 of the result are swapped back.
        for (int k = n - 1; k >= 0; k--) {
            swapCols(k, rowSwap[k]);
            swapRows(k, colSwap[k]);
        }
        return true;
    }

    private void swapRows(int a, int b) {
        for (int j = 0; j < cols; j++) {
            double t = getElement(a, j);
            setElement(a, j, getElement(b, j));
            setElement(b, j, t);
        }
    }

    private void swapCols(int a, int b) {
        for (int i = 0; i < rows; i++) {
            double t = getElement(i, a);
            setElement(i, a, getElement(i, b));
            setElement(i, b, t);
        }
    }

    /**
     * 奇异值分解求广义逆：本矩阵 A = U·diag(σ)·V'，mtxAP = V·diag(1/σ)·U'（σ 不大于 eps·σmax 的按 0 处理）
     * @param mtxAP 广义逆（列数×行数）
     * @param mtxU  左奇异向量
     * @param mtxV  右奇异向量
     * @param eps   单边 Jacobi 旋转的收敛精度
     * @return 未收敛时返回 false
     */
    public boolean invertUV(Matrix mtxAP, Matrix mtxU, Matrix mtxV, double eps) {
        // A wide matrix is handled through its transpose, so the Jacobi work is always on an m×n
        // array with m ≥ n.
        boolean tall = rows >= cols;
        int m = tall ? rows : cols;
        int n = tall ? cols : rows;
        double[][] w = new double[m][n];
        // v starts as the identity and receives every rotation applied to w's columns, so the
        // input times v equals w throughout (for a wide matrix, the transpose times v).
        double[][] v = new double[n][n];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                w[i][j] = tall ? getElement(i, j) : getElement(j, i);
            }
        }
        for (int j = 0; j < n; j++) {
            v[j][j] = 1;
        }
        boolean converged = false;
        // One-sided Jacobi: each sweep rotates every column pair until all pairs are orthogonal
        // within eps. If that has not happened after 100 sweeps, the loop stops and false is
        // returned.
        for (int sweep = 0; sweep < 100 && !converged; sweep++) {
            converged = true;
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++) {
                        alpha += w[i][p] * w[i][p];
                        beta += w[i][q] * w[i][q];
                        gamma += w[i][p] * w[i][q];
                    }
                    // A pair counts as orthogonal when its dot product is at most eps times the
                    // product of the two norms. A zero column always passes, since its dot product
                    // is then zero too.
                    if (Math.abs(gamma) <= eps * Math.sqrt(alpha * beta)) {
                        continue;
                    }
                    converged = false;
                    double zeta = (beta - alpha) / (2 * gamma);
                    // t is the smaller-magnitude root of t² + 2·zeta·t − 1 = 0, which makes the
                    // rotated pair's dot product zero.
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    // Math.signum gives 0 at zeta 0, which would make t 0 and skip the rotation.
                    // Equal norms instead need t = 1, a 45° turn with c = s = 1/√2.
                    if (zeta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(1 + t * t);
                    double s = c * t;
                    for (int i = 0; i < m; i++) {
                        double wp = w[i][p];
                        w[i][p] = c * wp - s * w[i][q];
                        w[i][q] = s * wp + c * w[i][q];
                    }
                    for (int i = 0; i < n; i++) {
                        double vp = v[i][p];
                        v[i][p] = c * vp - s * v[i][q];
                        v[i][q] = s * vp + c * v[i][q];
                    }
                }
            }
        }
        // The singular values are the final column norms, kept in column order and not sorted; max
        // sets the cutoff below which a value is treated as zero.
        double[] sigma = new double[n];
        double max = 0;
        for (int j = 0; j < n; j++) {
            double s = 0;
            for (int i = 0; i < m; i++) {
                s += w[i][j] * w[i][j];
            }
            sigma[j] = Math.sqrt(s);
            max = Math.max(max, sigma[j]);
        }
        double[][] u = new double[m][n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < m; i++) {
                // A zero column gives a zero vector in u rather than a division by zero.
                u[i][j] = sigma[j] == 0 ? 0 : w[i][j] / sigma[j];
            }
        }
        // A' = W·V' when the matrix is wide, so its U and V trade places
        double[][] left = tall ? u : v;
        double[][] right = tall ? v : u;
        // The output matrices are reshaped here, so callers may pass them at any size: mtxU
        // becomes rows×n and mtxV becomes cols×n.
        mtxU.init(left.length, n);
        mtxV.init(right.length, n);
        for (int i = 0; i < left.length; i++) {
            for (int j = 0; j < n; j++) {
                mtxU.setElement(i, j, left[i][j]);
            }
        }
        for (int i = 0; i < right.length; i++) {
            for (int j = 0; j < n; j++) {
                mtxV.setElement(i, j, right[i][j]);
            }
        }
        // The generalized inverse is cols×rows, and entry (i, j) is the sum of
        // right[i][k]·left[j][k]/sigma[k] over the values above eps·max. For example, for the zero
        // matrix max is 0, no sigma passes, and every entry is 0.
        mtxAP.init(cols, rows);
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                double s = 0;
                for (int k = 0; k < n; k++) {
                    if (sigma[k] > eps * max) {
                        s += right[i][k] * left[j][k] / sigma[k];
                    }
                }
                mtxAP.setElement(i, j, s);
            }
        }
        // mtxAP, mtxU and mtxV are filled even when this is false, from the state after the last
        // sweep.
        return converged;
    }
}
