/*
 * Solves a square linear system by Gauss-Jordan elimination with partial pivoting, rewriting the
 * arrays it is given in place, so callers pass copies.
 */
package renraVex;

public class GaussianElimination {
    
    public static double[] solve( double[][] coefficient, double[] constant ) {
	GaussianElimination elimination = new GaussianElimination( coefficient, constant );
	return elimination.solve();
    }
    
    protected double[][] coefficient;
    protected double[] constant;
    protected GaussianElimination( double[][] coefficient, double[] constant ) {
	this.coefficient = coefficient;
	this.constant = constant;
    }
    
    /**
     * After elimination each row is reduced to its diagonal entry, so each unknown is its constant
     * divided by that pivot; a zero pivot yields 0 instead of a division.
     */
    protected double[] solve() {
	eliminate();
	double[] solution = new double[ constant.length ];
	for( int i = 0; i < constant.length; i ++ ) {
	    if( coefficient[i][i] != 0 ) {
		solution[i] = constant[i] / coefficient[i][i];
	    } else {
		solution[i] = 0;
	    }
	}
	return solution;
    }
    
    protected void swapRow( int row1, int row2 ) {
	double[] tmpRow = coefficient[row1];
	coefficient[row1] = coefficient[row2];
	coefficient[row2] = tmpRow;
	
	double tmpConstant = constant[row1];
	constant[row1] = constant[row2];
	constant[row2] = tmpConstant;
    }

    protected void eliminate() {
	for( int j = 0; j < constant.length; j ++ ) {
	    // Pick the row at or below j with the largest absolute entry in column j and swap it up,
	    // keeping each elimination factor at most 1 in size.
	    double largest = Math.abs( coefficient[j][j] );
	    int index = j;
	    for( int i = j+1; i < constant.length; i ++ ) {
		if( Math.abs( coefficient[i][j] ) > largest ) {
		    largest = Math.abs( coefficient[i][j] );
		    index = i;
		}
	    }
	    if( index != j ) {
		swapRow( index, j );
	    }
	    if( largest != 0 ) {
		// Rows above as well as below are cleared in column j, which is why no back-substitution
		// is needed.
		for( int i = 0; i < constant.length; i++ ) {
		    if( i != j ) {
			double factor = coefficient[i][j] / coefficient[j][j];
			for( int k = j; k < coefficient[i].length; k++ ) {
			    coefficient[i][k] -= coefficient[j][k] * factor;
			}
			constant[i] -= constant[j] * factor;
		    }
		}
	    }
	}
    }    
}
