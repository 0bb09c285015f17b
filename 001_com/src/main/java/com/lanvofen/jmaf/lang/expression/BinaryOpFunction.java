/*
 * Node of an expression tree that combines two sub-functions with a BinaryOp. evaluate first
 * evaluates the left child and then the right child on the same input array, and passes both
 * results to the operator. setInputOffset reaches every leaf, because each node passes it on to
 * both children.
 */
package com.lanvofen.jmaf.lang.expression;

final class BinaryOpFunction implements MyFunction {

    private BinaryOp op;
    private MyFunction left;
    private MyFunction right;
    private int priority;

    public BinaryOpFunction(final BinaryOp op, final MyFunction left, final MyFunction right,
            final int priority) {

        this.op = op;
        this.left = left;
        this.right = right;
        this.priority = priority;

    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanvofen.jmaf.lang.expression.MyFunction#getArity()
     */
    public final int getArity() {

        return priority;

    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanvofen.jmaf.lang.expression.MyFunction#evaluate(double[])
     */
    public final double evaluate(final double[] args) {

        // Evaluation is recursive, so a tree for (a + b) + c calls evaluate on each node once per
        // call here; every child reads the same args array.
        return op.apply(left.evaluate(args), right.evaluate(args));

    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanvofen.jmaf.lang.expression.MyFunction#setInputOffset(int)
     */
    public final void setInputOffset(final int inputIndex) {

        // Both subtrees get the same offset, so every leaf below this node reads its input
        // relative to one index.
        left.setInputOffset(inputIndex);
        right.setInputOffset(inputIndex);

    }

}
