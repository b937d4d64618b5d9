package at.talvitor.opencms.testing.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

/**
 * A set of helper methods for reading resources from the Classpath
 */
public final class ClasspathTestUtils {

	/**
	 * Private utility constructor
	 */
	private ClasspathTestUtils() {
	}

	/**
	 * Reads a resource from Classpath into a String using the given character
	 * encoding.
	 * 
	 * @param currentPackage
	 *            package of the calling module
	 * @param resourceName
	 *            file name of the resource inside the package. The resource
	 *            will try to be read from the package, if not possible from the
	 *            complete classpath.
	 * @param characterEncoding
	 *            character encoding of the the resource to be read from
	 *            classpath
	 * @return String content of the file
	 * @throws IllegalStateException
	 *             in case there was a problem reading from the classpath or a
	 *             problem encoding the resource
	 */
	public static String readStringFromClasspath(Package currentPackage, String resourceName, String characterEncoding) throws IllegalStateException {

		// The resource is read before the encoding is checked, so a missing resource fails with
		// IllegalArgumentException first and only an unknown encoding name is wrapped here.
		try {
			return new String(readBytesFromClasspath(currentPackage, resourceName), characterEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a resource from Classpath into a byte array
	 * 
	 * @param currentPackage
	 *            package of the calling module
	 * @param resourceName
	 *            file name of the resource inside the package. The resource
	 *            will try to be read from the package, if not possible from the
	 *            complete classpath.
	 * @return byte content of the file
	 * @throws IllegalStateException
	 *             in case there was a problem reading from the classpath
	 */
	public static byte[] readBytesFromClasspath(Package currentPackage, String resourceName) throws IllegalStateException {

		InputStream is = null;
		byte[] expectedResult = null;

		try {
			// Example: package a.b with resource x.txt gives a/b/x.txt; there is no leading slash
			// because class loader resource names are always taken from the classpath root.
			String fullPathToFile = currentPackage.getName().replace('.', '/');
			fullPathToFile += '/';
			fullPathToFile += resourceName;

			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fullPathToFile);
			// Fall back to the bare resource name from the classpath root, so a root-relative path
			// like dir/x.txt is also found.
			if (is == null) {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
			}

			if (is == null) {
				// The message names only the package-relative path, although the root lookup
				// failed as well.
				throw new IllegalArgumentException("The resource cannot be found in Classpath: " + fullPathToFile);
			} else {
				expectedResult = IOUtils.toByteArray(is);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Runs on every path; the stream may still be null here, which closeQuietly accepts.
			IOUtils.closeQuietly(is);
		}
		return expectedResult;
	}
}
