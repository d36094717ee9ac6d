package welroren.secsignersigg;

import java.util.List;

/**
 * Immutable holder pairing a name and an id with a list of parameters.
 */
class LabeledList {
	public final String name;
	public final List params;
	public final int id;

	public LabeledList(int id, String name, List params) {
		this.id = id;
		this.name = name;
		this.params = params;
	}
}
