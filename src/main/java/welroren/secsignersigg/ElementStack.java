/*
 * Array-backed stack of elements that starts with 16 slots and doubles its array as it fills.
 */
package welroren.secsignersigg;

import java.util.Arrays;

class ElementStack {
	Element[] elements;

	int size = 0;

	public ElementStack() {
		this.elements = new Element[16];
	}

	public void push(Element elem) {
		// Grows while one slot is still free: pushing the 16th element first doubles the array
		// from 16 to 32.
		if (size + 1 >= this.elements.length) {
			this.elements = Arrays.copyOf(this.elements, this.elements.length << 1);
		}
		this.elements[this.size++] = elem;
	}

	public Element pop() {
		this.size--;
		return this.elements[this.size];
	}

	public Element peek() {
		return this.elements[this.size - 1];
	}

	public int size() {
		return this.size;
	}

	public void clear() {
		for (int j = 0; j < this.elements.length; j++)
			this.elements[j] = null;
		this.elements = null;
		this.size = -1;
	}
	
}
