/*
 * Learns power as a weighted sum of utilization counters plus an intercept, updated one sample at
 * a time. Each track call first folds the sample into decayed normal-equation sums held in
 * coefficient and constant, then solves a regularized copy of them. predict evaluates the latest
 * solution. Subclasses replace buildMatrix and regularize but keep this call order.
 */
package renraVex;

/** Use online multivariable linear regression algorithm to
    learn a linear relationship between CPU peak utilization and
    instant server power.
*/

public class OnlineTracker {
    protected int utilCounters;
    protected double decayRate;
    protected double regularizer;
    protected double[][] coefficient;
    protected double[] constant;
    protected double[] solution;
    
    public OnlineTracker( int utilCounters, double decayRate, double regularizer ) {
	this.utilCounters = utilCounters;
	this.decayRate = decayRate;
	this.regularizer = regularizer;
	constant = new double[ this.utilCounters + 1 ];
	for( int i = 0; i < constant.length; i ++ ) {
	    constant[i] = 0;
	}
	coefficient = new double[ this.utilCounters+1 ][];
	for( int i = 0; i < coefficient.length; i ++ ) {
	    coefficient[i] = new double[ this.utilCounters+1 ];
	    for( int j = 0; j < coefficient[i].length; j ++ ) {
		coefficient[i][j] = 0;
	    }
	}
	solution = new double[ this.utilCounters + 1 ];
	for( int i = 0; i < solution.length; i ++ ) {
	    solution[i] = 0;
	}	
    }
    
    /**
     * Returns the solution array itself, not a copy; the next track call assigns a freshly solved
     * array, leaving the returned one as it was.
     */
    public double[] track( double[] utilization, double pwr ) {
	buildMatrix( utilization, pwr );
	regularize();
	return solution;
    }

    public double predict( double[] utilization ) {
	// Solution's last item is intercept term
	double pwr = solution[utilCounters];
	for( int i = 0; i < utilCounters; i ++ ) {
	    pwr += solution[i] * utilization[i];
	}
	return pwr;
    }

    public String getDesc() {
	return String.format( "Online tracker with decay rate %f and regularizer %f",
			      decayRate, regularizer );
    }

    /** Member functions overwritten by other algorithms */
    protected void buildMatrix( double[] utilization, double pwr ) {
	// Building matrix coefficients
	for( int i = 0; i < utilCounters; i ++ ) {
	    // Old sums are scaled by decayRate before the new term is added, so a sample k calls old
	    // weighs decayRate^k. With one counter and decayRate 0.5, samples (u 0.2, pwr 100) then
	    // (0.4, 120) give coefficient[0][0] = 0.04·0.5 + 0.16 = 0.18 and constant[1] = 100·0.5 +
	    // 120 = 170.
	    for( int j = 0; j < utilCounters; j ++ ) {
		coefficient[i][j] = coefficient[i][j]*decayRate + utilization[i]*utilization[j];
	    }
	    coefficient[i][utilCounters] = coefficient[i][utilCounters]*decayRate + utilization[i];
	    constant[i] = constant[i]*decayRate + utilization[i]*pwr;
	}
	for( int i = 0; i < utilCounters; i++ ) {
	    coefficient[utilCounters][i] = coefficient[utilCounters][i]*decayRate + utilization[i];
	}
	coefficient[utilCounters][utilCounters] = coefficient[utilCounters][utilCounters]*decayRate + 1;
	constant[utilCounters] = constant[utilCounters]*decayRate + pwr;
    }

    protected void regularize() {
	// Copies are solved because elimination rewrites its arrays in place; solving the sums
	// directly would corrupt the running totals.
	double[][] tmpCoefficient = new double[ utilCounters + 1 ][];
	for( int i = 0; i < tmpCoefficient.length; i++ ) {
	    tmpCoefficient[i] = new double[utilCounters + 1];
	    for( int j = 0; j < tmpCoefficient[i].length; j ++ ) {
		tmpCoefficient[i][j] = coefficient[i][j];
	    }
	}
	
	double[] tmpConstant = new double[utilCounters+1];
	for( int i = 0; i < tmpConstant.length; i++ ) {
	    tmpConstant[i] = constant[i];
	}
	
	// Adds regularizer to each diagonal entry, intercept included, as ridge regression does; the
	// stored sums stay unregularized.
	for( int i = 0; i <= utilCounters; i ++ ) {
	    tmpCoefficient[i][i] += regularizer;
	}
	
	solution = GaussianElimination.solve( tmpCoefficient, tmpConstant );
    }
}
