package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* events of a BLEBeacon verification */
public interface BLEBeaconListener {
    void onNewActionInVerify(StateOfRdrVerify newAction);

    void onVerifyResult(StateOfVerify verifyResult);
}
