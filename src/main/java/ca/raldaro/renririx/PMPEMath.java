/*
 * Forwards log, rint, atan and pow to an adapter created once on the first getInstance call.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.adapter.MathAdapter;

/**
 * Singleton math front end; renririx.math.class must name a MathAdapter with a public no-arg
 * constructor, or construction throws DatabaseRuntimeException.
 */
public class PMPEMath implements MathAdapter {

	private static PMPEMath INSTANCE;
	private MathAdapter adapter;

	public static synchronized PMPEMath getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PMPEMath();
		}
		return INSTANCE;
	}

	private PMPEMath() {

		String clazz = (String) Environment.getInstance().get(
				Environment.MATH_ADAPTER_CLASS);
		// Because the constructor throws before INSTANCE is assigned, a later getInstance call
		// tries again.
		if (clazz == null) {
			throw new DatabaseRuntimeException(
					"No property: renririx.math.class");
		}

		try {
			// Reflection failures are rethrown as DatabaseRuntimeException with the original text.
			adapter = (MathAdapter) Class.forName(clazz).newInstance();
		} catch (InstantiationException e) {
			throw new DatabaseRuntimeException(e.toString());
		} catch (IllegalAccessException e) {
			throw new DatabaseRuntimeException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new DatabaseRuntimeException(e.toString());
		}

	}

	public double log(double a) {
		return adapter.log(a);
	}

	public double rint(double a) {
		return adapter.rint(a);
	}

	public double atan(double a) {
		return adapter.atan(a);
	}

	public double pow(double a, double b) {
		return adapter.pow(a, b);
	}

}
