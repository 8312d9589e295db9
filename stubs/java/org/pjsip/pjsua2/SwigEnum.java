// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): base of the SWIG-style enums.
package org.pjsip.pjsua2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

abstract class SwigEnum {
	private final String name;
	private final int value;

	SwigEnum(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}

	/** The constant of type c with the value, as SWIG's swigToEnum finds it. */
	static Object find(Class<?> c, int value) {
		for (Field f : c.getFields()) {
			try {
				Object o = Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
				if (o instanceof SwigEnum && ((SwigEnum) o).value == value)
					return o;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No enum " + c + " with value " + value);
	}
}
