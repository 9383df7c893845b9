/*
 * Forwards log, rint, atan and pow unchanged to java.lang.Math, so the results, including NaN and
 * infinity cases, are those of the platform.
 */
package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.MathAdapter;

public class AndroidMathAdapter implements MathAdapter {

	@Override
	public double log(double a) {
		return java.lang.Math.log(a);
	}

	@Override
	public double rint(double a) {
		return java.lang.Math.rint(a);
	}

	@Override
	public double atan(double a) {
		return java.lang.Math.atan(a);
	}

	@Override
	public double pow(double a, double b) {
		return java.lang.Math.pow(a,b);
	}

}
