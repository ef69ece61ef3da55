package com.zalnolin.touchpoint.model;

/**
 * How a node shows while one of its dependencies is unsatisfied (the "unsatisfied-behavior" of a
 * dependency). The declaration order matters: among several unsatisfied dependencies the one
 * declared first wins (TPIndexNode.getUnsatisfiedBehavior).
 */
public enum TPUnsatisfiedDependencyBehavior {
    /** The node is not shown. */
    hidden,
    /** The node's place is kept; TPIndexNode reports it as hidden. */
    placeholder
}
