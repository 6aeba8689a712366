package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* direction of the passage sent with a badge; its ordinal is the first byte of the message */
public enum Dir_Type {
    DIR_IN,
}
