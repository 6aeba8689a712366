package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* directions a reader serves; the ordinal is byte 0 of the reader's service data in its advertisement */
public enum Dir_Mode {
    IN,
    OUT,
    IN_OUT,
}
