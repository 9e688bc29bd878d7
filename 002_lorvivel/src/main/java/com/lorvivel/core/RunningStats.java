package com.lorvivel.core;

/**
 * Weighted running statistics of one coordinate: the weight sum, the weighted mean and mean of
 * squares, and the variance and standard deviation derived from them.
 */
public class RunningStats {
    private double weightSum = 0;
    private double mean = 0;
    private double meanOfSquares = 0;
    private double variance = 0;
    private double stdDev = 0;

    public void reset() {
        weightSum = 0;
        mean = 0;
        meanOfSquares = 0;
        variance = 0;
        stdDev = 0;
    }

    public double getWeightSum() {
        return weightSum;
    }

    public void setWeightSum(double weightSum) {
        this.weightSum = weightSum;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getMeanOfSquares() {
        return meanOfSquares;
    }

    public void setMeanOfSquares(double meanOfSquares) {
        this.meanOfSquares = meanOfSquares;
    }

    public double getVariance() {
        return variance;
    }

    public void setVariance(double variance) {
        this.variance = variance;
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }
}
