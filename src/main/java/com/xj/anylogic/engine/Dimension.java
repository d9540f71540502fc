package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A dimension of a {@link HyperArray}: an ordered list of index names.
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 3005434843911718312L;

    private final String[] indexNames;

    public Dimension(String... indexNames) {
        this.indexNames = indexNames.clone();
    }

    /** @return the number of indexes */
    public int size() {
        return indexNames.length;
    }

    /** @return the name of the index at the given position */
    public String getIndexNameByPosition(int position) {
        return indexNames[position];
    }
}
