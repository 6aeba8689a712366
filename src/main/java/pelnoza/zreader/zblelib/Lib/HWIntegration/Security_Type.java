package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* how a reader takes the badge; the ordinal is byte 1 of the reader's service data in its advertisement */
public enum Security_Type {
    NONE,
    AES_CTR,
}
