/*
 * Static helpers for reading a W3C DOM tree: finding direct children by name with an optional
 * attribute filter, reading trimmed text or attributes, and collecting matches anywhere in a
 * document. The child lookups and the document-wide selectors share attrMatches as their filter.
 * The selectors pass every match through a NodeMapper and drop null results, so text queries and
 * node queries reuse one traversal.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DomUtils {

	static Node findFirstChild(final Node parent, final String child) {

		return DomUtils.findFirstChildWithAttr(parent, child, null, null);
	}

	/**
	 * Returns null when parent or child is null or nothing matches; otherwise the first match in
	 * child order.
	 */
	static Node findFirstChildWithAttr(final Node parent,
			final String child, final String attr, final List<String> values) {

		Node ret = null;

		if (parent != null && child != null) {

			final List<Node> childs = DomUtils.findChildrenWithAttr(parent, child,
					attr, values);

			if (childs != null && !childs.isEmpty()) {

				ret = childs.get(0);
			}
		}

		return ret;
	}

	/**
	 * Scans direct children only, comparing node names exactly. A null parent or child gives null,
	 * but a valid parent with no matches gives an empty list.
	 */
	static List<Node> findChildrenWithAttr(final Node parent,
			final String child, final String attr, final List<String> values) {

		List<Node> ret;

		if (parent != null && child != null) {

			ret = new ArrayList<>();

			final NodeList nodes = parent.getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {

				final Node hit = nodes.item(i);

				if (hit.getNodeName().equals(child) && attrMatches(hit, attr, values)) {

					ret.add(hit);
				}
			}
		} else {

			ret = null;
		}

		return ret;
	}

	/**
	 * The filter is off, returning true, unless both attr and values are given. The node must then
	 * carry the attribute with a value equal to one entry.
	 */
	static boolean attrMatches(final Node node, final String attr,
			final List<String> values) {

		boolean ret = true;

		if (attr != null && values != null) {

			ret = false;

			final NamedNodeMap attributes = node.getAttributes();

			if (attributes != null) {

				final Node attribute = attributes.getNamedItem(attr);

				if (attribute != null && values.contains(attribute.getNodeValue())) {

					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Reads only the first child node, trimmed, so <a> 5 </a> gives "5". If the first child is an
	 * element, whose DOM node value is null, the result is null.
	 */
	static String getText(final Node node) {

		String ret;

		if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {

			ret = node.getFirstChild().getNodeValue().trim();
		} else {

			ret = null;
		}

		return ret;
	}

	/**
	 * A missing attribute makes getAttr return null, and Integer.parseInt(null) throws
	 * NumberFormatException, so absent and non-numeric values both give null.
	 */
	static Integer getIntAttr(final Node node, final String attr) {

		Integer ret = null;

		if (node != null && attr != null) {

			try {

				ret = Integer.parseInt(getAttr(node, attr));

			} catch (final NumberFormatException e) {
				// not a number: leave the result null
			}
		}

		return ret;
	}

	static String getAttr(final Node node, final String attr) {

		String ret = null;

		if (node != null && attr != null) {

			final NamedNodeMap attrs = node.getAttributes();
			final Node        attrN  = attrs.getNamedItem(attr);

			if (attrN != null)
				ret = attrN.getNodeValue();
		}

		return ret;
	}

	/**
	 * getElementsByTagName searches all descendants in document order, not just children. A single
	 * value becomes a one-item list, a null value turns the filter off, and a null document gives
	 * an empty list.
	 */
	static <T> List<T> selectElements(final Document doc, final String element, final String attr,
			final String value, final NodeMapper<T> nodeMapper) {

		final List<T> ret = new ArrayList<>();

		if (doc != null) {

			final NodeList list = doc.getElementsByTagName(element);

			if (list != null) {

				final List<String> values = value == null ? null : Arrays.asList(value);

				for (int i = 0; i < list.getLength(); i++) {

					final Node node = list.item(i);

					if (node != null && attrMatches(node, attr, values)) {

						final T mapped = nodeMapper.map(node);

						if (mapped != null) {

							ret.add(mapped);
						}
					}
				}
			}
		}

		return ret;
	}

	static List<String> selectTexts(final Document doc, final String element) {

		return selectTextValues(doc, element, null, null);
	}

	static List<String> selectTextValues(final Document doc, final String element, final String attr, final String value) {

		final NodeMapper<String> textNodeParser = new NodeMapper<String>() {

			@Override
			public String map(final Node node) {

				return getText(node);
			}
		};

		return selectElements(doc, element, attr, value, textNodeParser);
	}

	static List<Node> selectNodes(final Document doc, final String element, final String attr, final String value) {

		final NodeMapper<Node> nodeParse = new NodeMapper<Node>() {

			@Override
			public Node map(final Node node) {

				return node;
			}
		};

		return selectElements(doc, element, attr, value, nodeParse);
	}

	public interface NodeMapper<T> {

		T map(Node node);
	}
}
