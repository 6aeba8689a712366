package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* interface for store the code */
public interface CodeHolder {
}
