package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A schedule of values of type T; the presentation shows it as a model element icon.
 */
public class Schedule<T> implements Serializable {
    private static final long serialVersionUID = 4464361342946051170L;
}
