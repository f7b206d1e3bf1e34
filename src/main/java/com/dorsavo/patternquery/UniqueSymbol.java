package com.dorsavo.patternquery;

/**
 * A symbol node that is compared by object identity. Each
 * instance gets a sequential id.
 */
class UniqueSymbol extends TreeNode {
	private final String name;
	private int id;
	/**
	 * Shared by all instances. It feeds only the id shown in toString.
	 */
	private static int counter;
	
	UniqueSymbol(final String name) {
		this.name = name;
		this.id = counter++;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Identity equality, so two symbols with the same name stay distinct, and a copy never
		// equals its original.
		return this == o;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public UniqueSymbol copy() {
		return new UniqueSymbol(getName());
	}

	@Override
	public String toString() {
		return "Symbol["+name+"-"+id+"]";
	}

	@Override
	public String label() {
		return name;
	}

	@Override
	public TreeNode newInstance() {
		return copy();
	}

}
