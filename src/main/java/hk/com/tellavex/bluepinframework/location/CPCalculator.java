/*
 * Estimates a position by linear least squares trilateration with Jama, using each beacon's
 * distance tuned against the first beacon in the list.
 */
package hk.com.tellavex.bluepinframework.location;

import Jama.Matrix;

import hk.com.tellavex.bluepinframework.utility.PointD;

import java.util.List;

public class CPCalculator {

    public PointD calculate_coordinates(List<Beacon> selectedList) {

		if (selectedList.size() < 3)
		return new PointD(0,0);
        boolean sameLineX=true;
		boolean sameLineY=true;
		for (int i=0;i<selectedList.size()-1;i++)
		{
			if ((selectedList.get(i).getCoordinateX()!=selectedList.get(i+1).getCoordinateX()) & sameLineX)
				sameLineX=false;
			if ((selectedList.get(i).getCoordinateY()!=selectedList.get(i+1).getCoordinateY()) & sameLineY)
				sameLineY=false;
		}

		// Beacons all sharing one X or all sharing one Y return (0,0), as do lists of fewer than
		// three beacons.
		if (!sameLineX && !sameLineY) {
			double[][] array_A = new double[selectedList.size()][3];
			double[][] array_B = new double[selectedList.size()][1];
			for (int i = 0; i < selectedList.size(); i++) {
				array_A[i][0] = selectedList.get(i).getCoordinateX();
				array_A[i][1] = selectedList.get(i).getCoordinateY();
				// Expanding (X-x_i)²+(Y-y_i)²=d_i² gives row i: x_i*X + y_i*Y - 0.5*(X²+Y²) =
				// 0.5*(x_i²+y_i²-d_i²), with X, Y and X²+Y² solved as three linear unknowns; B is
				// halved when it is built.
				array_A[i][2] = -0.5;
				array_B[i][0] = Math.pow(selectedList.get(i).getCoordinateX(), 2) + Math.pow(selectedList.get(i).getCoordinateY(), 2) - Math.pow(selectedList.get(i).getTunedDistance(selectedList.get(0)), 2);

			}
			Matrix A = new Matrix(array_A);
			Matrix B = new Matrix(array_B).times(0.5);

			PointD result;
			// (AᵀA)⁻¹AᵀB is the least squares solution; a zero determinant gives (0,0) instead of
			// an inverse.
			Matrix normalMatrix = A.transpose().times(A);
			if (normalMatrix.det() != 0) {
				Matrix normalInverse = normalMatrix.inverse();
				Matrix pseudoInverse = normalInverse.times(A.transpose());
				Matrix solution = pseudoInverse.times(B);
				result = new PointD(solution.getArray());
			} else
				result = new PointD(0, 0);
			return result;
		}
		else
			return new PointD(0,0);
    }
}
