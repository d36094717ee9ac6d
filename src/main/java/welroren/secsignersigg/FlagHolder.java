/*
 * Holds one boolean fixed at construction; getValue is protected, so only classes in this package
 * and subclasses can read it.
 */
package welroren.secsignersigg;

class FlagHolder {
	private boolean value;

	public FlagHolder(boolean flag) {
		value = flag;
	}

	protected boolean getValue() {
		return value;
	}
}
