/*
 * Converts between a list of Long values and the bytes of their comma-separated text; for example,
 * [4, 5] encodes to "4,5" and decodes back.
 */
package welrenex;

import java.util.LinkedList;
import java.util.List;

public final class LongListConverter implements Converter
{

	@Override
	public final Object decode(final Object o)
	{
		final byte[] b = (byte[]) o;

		final List<Long> list;
		// Null, empty or blank input decodes to an empty list. An item with spaces, such as " 2"
		// in "1, 2", makes Long.parseLong throw.
		if (b == null || b.length == 0)
		{
			list = new LinkedList<Long>();
		}
		else
		{
			final String s = new String(b);

			if (s.trim().equals(""))
			{
				list = new LinkedList<Long>();
			}
			else
			{
				final String[] vals = s.split(",");
				list = new LinkedList<Long>();

				for (final String val : vals)
				{
					list.add(Long.parseLong(val));
				}
			}
		}
		return list;
	}

	@Override
	public final Object encode(final Object v)
	{
		// Expects a LinkedList. Both directions use the platform default charset.
		@SuppressWarnings("unchecked")
		final LinkedList<Long> list = (LinkedList<Long>) v;
		final String s = StringUtils.join(list, ",");
		return s.getBytes();
	}

}
