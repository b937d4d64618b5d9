package at.talvitor.opencms.testing.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of helper methods for checking the shape of classes.
 */
public final class ClassTestUtils {

	/**
	 * Private utility constructor
	 */
	private ClassTestUtils() {
	}

	/**
	 * Checks that the class has a private no-argument constructor and no other constructor.
	 *
	 * @param clazz
	 *            the class to check
	 * @return <code>true</code> if the default constructor is hidden
	 */
	public static boolean isDefaultConstructorHidden(Class<?> clazz) {
		Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		return constructors.length == 1 && constructors[0].getParameterTypes().length == 0
				&& Modifier.isPrivate(constructors[0].getModifiers());
	}

	/**
	 * Returns the public methods the class itself declares (no inherited or synthetic ones).
	 *
	 * @param clazz
	 *            the class
	 * @return the public methods
	 */
	public static Method[] getPublicMethods(Class<?> clazz) {
		List<Method> result = new ArrayList<Method>();
		for (Method method : clazz.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic()) {
				result.add(method);
			}
		}
		return result.toArray(new Method[result.size()]);
	}
}
