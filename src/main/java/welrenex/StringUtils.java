/*
 * Joins collections or arrays into one string, putting a splitter between elements.
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;

public final class StringUtils {

	private static DateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.S");
	private static DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
	private static DateFormat shortDateFormat = new SimpleDateFormat(
			"MM/dd HH:mm");

	public static String join(final Collection<?> objs, final String splitter) {

		StringBuilder sb = new StringBuilder();

		for (Object obj : objs) {
			sb.append(obj.toString()).append(splitter);
		}

		// For example, [a, b] with "," builds "a,b,", and cutting at the last "," gives "a,b"; an
		// empty input gives "".
		return objs.size() == 0 ? "" : sb.substring(0,
				sb.lastIndexOf(splitter));

	}

	public static String join(final Object[] objs, final String splitter) {

		StringBuilder sb = new StringBuilder();

		// String.valueOf writes null elements as "null" instead of failing.
		for (Object obj : objs)
			sb.append(String.valueOf(obj)).append(splitter);

		return objs.length == 0 ? "" : sb.substring(0, sb.lastIndexOf(splitter));
	}
}
