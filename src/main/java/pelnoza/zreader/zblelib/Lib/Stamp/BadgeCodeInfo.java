package pelnoza.zreader.zblelib.Lib.Stamp;

/**
 * Classe istanziabile in modo diretto utilizzando una stringa contenente il codice badge
 */
public class BadgeCodeInfo implements BadgeInfo {
    private String code = null;

    /**
     * Costruttore della classe
     *
     * @param code codice del badge
     */
    BadgeCodeInfo(String code) {
        this.code = code;
    }

    //Metodo di proprieta' string
    public String getCode() {
        return code;
    }
}
