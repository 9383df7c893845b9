/*
 * Declares atan, log, pow and rint operations on double values.
 */
package ca.raldaro.renririx.adapter;

public interface MathAdapter {

	public double atan(double inNumber);

	public double log(double inNumber);

	public double pow(double inNumberBase, double inNumberExponent);

	public double rint(double inNumber);

}
