package com.renvalor.AccessC19.pelnoZa;

/**
 * One user of the downloaded list: the user's name ("NAME SURNAME"), the badge code sent as
 * "raw", and the birth date as the certificate writes it (null when the list has none).
 */
public class UC_Obj {

    private final String userName;
    private final String code;
    private final String bornDate;

    public UC_Obj(String userName, String code) {
        this(userName, code, null);
    }

    public UC_Obj(String userName, String code, String bornDate) {
        this.userName = userName;
        this.code = code;
        this.bornDate = bornDate;
    }

    public String getUserName() {
        return userName;
    }

    public String getCode() {
        return code;
    }

    public String getbornDate() {
        return bornDate;
    }
}
