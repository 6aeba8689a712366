package pelnoza.zreader.zblelib.Lib.Stamp;

/**
 * Interfaccia di base per le informazioni del badge
 */
public interface BadgeInfo {
}
