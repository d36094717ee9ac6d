package welroren.secsignersigg;

import java.util.List;

/**
 * Immutable holder pairing a label and an index with a list of items.
 */
class LabeledList {
	public final String label;
	public final List items;
	public final int index;

	public LabeledList(int index, String label, List items) {
		this.index = index;
		this.label = label;
		this.items = items;
	}
}
