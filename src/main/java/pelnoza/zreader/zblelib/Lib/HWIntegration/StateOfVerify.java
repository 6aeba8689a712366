/*
 * The outcome of a verification: success, interruption, no verification running, or which mix of
 * the MAC, random and hash checks failed.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* Enum for state of verify */
public enum StateOfVerify {
    VERIFY_OK,
    VERIFY_INTERRUPTED,
    VERIFY_ERROR_MAC,
    VERIFY_ERROR_RANDOM,
    VERIFY_ERROR_HASH,
    VERIFY_ERROR_RANDOM_AND_HASH,
    VERIFY_ERROR_RANDOM_AND_MAC,
    VERIFY_ERROR_HASH_AND_MAC,
    VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC,
    NO_VERIFY_IN_PROGRESS
}
