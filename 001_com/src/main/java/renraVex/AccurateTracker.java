/*
 * Fits power as a linear function of utilization counters like its parent, but solves an enlarged
 * system with one extra unknown. The last equation of that system makes the fit match the newest
 * sample's power exactly. The parent's track runs buildMatrix then regularize on the enlarged
 * arrays built here. The parent's predict still reads only the weights and the intercept at index
 * utilCounters, so the extra unknown only shapes the solve.
 */
package renraVex;

/** Use accurate multivarable linear regression algorithm to
    learn a linear relationship between CPU peak utilization and
    instant power.

    The tracker will add 2 more dimensions to regression.
*/

public class AccurateTracker extends OnlineTracker {
    public AccurateTracker( int utilCounters, double decayRate, double regularizer ) {
	super( utilCounters, decayRate, regularizer );
	this.utilCounters = utilCounters;
	this.decayRate = decayRate;
	this.regularizer = regularizer;
	// The parent constructor already built arrays of size utilCounters + 1; they are replaced here
	// with size utilCounters + 2 so the overridden methods can index the extra row and column.
	constant = new double[ this.utilCounters + 2 ];
	for( int i = 0; i < constant.length; i ++ ) {
	    constant[i] = 0;
	}
	coefficient = new double[ this.utilCounters + 2 ][];
	for( int i = 0; i < coefficient.length; i ++ ) {
	    coefficient[i] = new double[ this.utilCounters + 2 ];
	    for( int j = 0; j < coefficient[i].length; j ++ ) {
		coefficient[i][j] = 0;
	    }
	}
	solution = new double[ this.utilCounters + 2 ];
	for( int i = 0; i < solution.length; i ++ ) {
	    solution[i] = 0;
	}
    }
    
    
    @Override
    public String getDesc() {
	return String.format( "Accurate tracker with decay rate %f and regularizer %f",
			      decayRate, regularizer );
    }

    @Override
    protected void buildMatrix( double[] utilization, double pwr ) {
	// Building matrix coefficients
	for( int i = 0; i < utilCounters; i ++ ) {
	    for( int j = 0; j < utilCounters; j ++ ) {
		coefficient[i][j] = coefficient[i][j]*decayRate + utilization[i]*utilization[j];
	    }
	    coefficient[i][utilCounters] = coefficient[i][utilCounters]*decayRate + utilization[i];
	    // Unlike the decayed entries, the extra column holds only half of the current sample's
	    // utilization and is overwritten on every call.
	    coefficient[i][utilCounters+1] = utilization[i]/2;
	    constant[i] = constant[i]*decayRate + utilization[i]*pwr;
	}
	for( int i = 0; i < utilCounters; i++ ) {
	    coefficient[utilCounters][i] = coefficient[utilCounters][i]*decayRate + utilization[i];
	}
	coefficient[utilCounters][utilCounters] = coefficient[utilCounters][utilCounters]*decayRate + 1;
	coefficient[utilCounters][utilCounters+1] = 0.5;
	constant[utilCounters] = constant[utilCounters]*decayRate + pwr;
	
	// Building last row
	for( int i = 0; i < utilCounters; i++ ) {
	    coefficient[utilCounters+1][i] = utilization[i];
	}
	coefficient[utilCounters+1][utilCounters] = 1;
	coefficient[utilCounters+1][utilCounters+1] = 0;
	constant[utilCounters+1] = pwr;
    }

    @Override
    protected void regularize() {
	double[][] tmpCoefficient = new double[ utilCounters + 2 ][];
	for( int i = 0; i < tmpCoefficient.length; i++ ) {
	    tmpCoefficient[i] = new double[utilCounters + 2];
	    for( int j = 0; j < tmpCoefficient[i].length; j ++ ) {
		tmpCoefficient[i][j] = coefficient[i][j];
	    }
	}
	
	double[] tmpConstant = new double[utilCounters + 2];
	for( int i = 0; i < tmpConstant.length; i++ ) {
	    tmpConstant[i] = constant[i];
	}
	
	// The ridge term goes on the diagonal up to the intercept but not on the extra row, whose
	// diagonal stays 0.
	for( int i = 0; i <= utilCounters; i ++ ) {
	    tmpCoefficient[i][i] += regularizer;
	}
	
	solution = GaussianElimination.solve( tmpCoefficient, tmpConstant );
    }
}
