package pfs;

import javafx.beans.binding.DoubleBinding;

/**
 * Simple DoubleBinding representing a constant.
 */
public class ConstantBinding extends DoubleBinding {
    private final double val;

    /**
     * Construct a new ConstantBinding with the given value.
     * @param val The constant value of this ConstantBinding.
     */
    public ConstantBinding(double val) {
        this.val = val;
    }

    /**
     * Binds to nothing, so it is never invalidated and always returns the constructed value.
     */
    @Override
    protected double computeValue() {
        return val;
    }
}
