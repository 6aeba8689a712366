// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Status rules of this stand-in ("now" is the device clock; v, r, t are the certificate's entries):
// - a text that is no EU DCC, or a DCC with no v, r or t entry: NOT_EU_DCC;
// - vaccination: in force from dt (dt + 15 days while dn < sd) until dt + 270 days; a booster
//   (dn > sd or dn >= 3) until dt + 540 days;
// - recovery: in force from df until du;
// - test: in force from sc for 72 hours (molecular, tt LP6464-4) or 48 hours (other tests);
//   a positive result (tr 260373001) is NOT_VALID;
// - before it is in force: NOT_VALID_YET; after it: NOT_VALID;
// - a test passes only in STANDARD, WORK and ENTRY_ITALY, else NOT_VALID;
// - BOOSTER: a partial cycle is NOT_VALID, a full cycle without booster or a recovery TEST_NEEDED;
// - anything else: VALID.
package it.ministerodellasalute.verificaC19sdk.model;

import com.upokecenter.cbor.CBORObject;

import java.time.LocalDate;
import java.time.ZonedDateTime;

public enum CertificateStatus {
    NOT_VALID, NOT_VALID_YET, VALID, NOT_EU_DCC, TEST_NEEDED;

    static CertificateStatus of(CBORObject dcc, ScanMode mode) {
        ZonedDateTime now = ZonedDateTime.now();
        LocalDate today = now.toLocalDate();
        if (dcc.ContainsKey("v")) {
            CBORObject v = dcc.get("v").get(0);
            int dn = v.get("dn").AsInt32(), sd = v.get("sd").AsInt32();
            boolean partial = dn < sd, booster = dn > sd || dn >= 3;
            LocalDate dt = day(v, "dt");
            if (today.isBefore(partial ? dt.plusDays(15) : dt)) return NOT_VALID_YET;
            if (today.isAfter(dt.plusDays(booster ? 540 : 270))) return NOT_VALID;
            if (mode == ScanMode.BOOSTER && !booster) return partial ? NOT_VALID : TEST_NEEDED;
            return VALID;
        }
        if (dcc.ContainsKey("r")) {
            CBORObject r = dcc.get("r").get(0);
            if (today.isBefore(day(r, "df"))) return NOT_VALID_YET;
            if (today.isAfter(day(r, "du"))) return NOT_VALID;
            return mode == ScanMode.BOOSTER ? TEST_NEEDED : VALID;
        }
        if (!dcc.ContainsKey("t")) return NOT_EU_DCC;
        CBORObject t = dcc.get("t").get(0);
        ZonedDateTime sc = ZonedDateTime.parse(t.get("sc").AsString());
        if (now.isBefore(sc)) return NOT_VALID_YET;
        if (now.isAfter(sc.plusHours("LP6464-4".equals(t.get("tt").AsString()) ? 72 : 48))
                || "260373001".equals(t.get("tr").AsString())) return NOT_VALID;
        return mode == ScanMode.STANDARD || mode == ScanMode.WORK || mode == ScanMode.ENTRY_ITALY ? VALID : NOT_VALID;
    }

    private static LocalDate day(CBORObject entry, String key) {
        return LocalDate.parse(entry.get(key).AsString().substring(0, 10));
    }
}
