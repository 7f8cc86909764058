/*
 * Supplies a new, empty LinkedList on every call, so no two callers get the same list.
 */
package welrenex;

import java.util.LinkedList;

final class LinkedListProvider implements ValueSupplier {

	LinkedListProvider(UpdateConfigRunnerFactory updateConfigRunnerFactory) {
	}

	@Override
	public Object get() {
		return new LinkedList();
	}

}
