/*
 * Implements the '.' operator on a Class and an Identifier by returning the value of a public
 * static field whose name matches the identifier. Any reflection failure, and the not-found error,
 * is rethrown through PackagedException.wrap.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class StaticMemberAccess implements Function {

	public final String getName() {
		return ".";
	}

	public final Class[] getArgumentTypes() {
		return new Class[] { Class.class, Identifier.class };
	}

	public final boolean[] getDisposeFlags() {
		return new boolean[] { false, false };
	}

	public final Object invoke(Object[] args) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(args.length == 2);
			Debug.assertTrue(args[0] instanceof Class);
			Debug.assertTrue(args[1] instanceof Identifier);
		}

		try {
			Class klass = (Class) args[0];
			Field[] fields = klass.getFields();
			for (int i = 0; i < fields.length; i++) {
				// Matching ignores case, and the first static field in getFields order wins; a
				// matching instance field is skipped and the search goes on.
				if (fields[i].getName().equalsIgnoreCase(args[1].toString())) {
					if ((fields[i].getModifiers() & Modifier.STATIC) != 0)
						return (fields[i].get(args[0]));
				}
			}

			// Thrown inside the try, so it is caught below and wrapped like any reflection error.
			throw new IllegalArgumentException("The field " + args[1].toString()
					+ " not found in class " + klass.toString());
		} catch (Exception e) {
			throw PackagedException.wrap(e);
		}
	}

}
