package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* interface for the state machine */
public interface StateCallback {
    /**
     * The meaning of hiState is left to the implementing class.
     */
    void driver_state_set(int hiState);

    void driver_state_reset();
}
