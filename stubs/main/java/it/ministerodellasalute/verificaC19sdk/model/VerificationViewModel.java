// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Decodes "HC1:" + Base45(zlib(COSE_Sign1(CWT))) and reads claim -260 / 1. The national key server
// can't be had, so the issuer's signature is NOT checked: any well-formed certificate is read.
package it.ministerodellasalute.verificaC19sdk.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.upokecenter.cbor.CBORObject;

import dagger.hilt.android.lifecycle.HiltViewModel;

import java.io.IOException;

import javax.inject.Inject;

import se.digg.dgc.encoding.Base45;
import se.digg.dgc.encoding.DGCConstants;
import se.digg.dgc.encoding.Zlib;
import se.digg.dgc.signatures.cwt.Cwt;

@HiltViewModel
public class VerificationViewModel extends ViewModel {
    private final MutableLiveData<Boolean> inProgress = new MutableLiveData<>();
    private final MutableLiveData<CertificateViewBean> certificate = new MutableLiveData<>();

    @Inject
    public VerificationViewModel() {
    }

    public LiveData<Boolean> getInProgress() { return inProgress; }
    public LiveData<CertificateViewBean> getCertificate() { return certificate; }

    /** A text that is no certificate gives a bean without person, status NOT_EU_DCC; fullModel is not used. */
    public void decode(String code, boolean fullModel, ScanMode scanMode) {
        inProgress.setValue(true);
        CertificateViewBean bean;
        try {
            if (!code.startsWith(DGCConstants.DGC_V1_HEADER)) throw new IOException("not an EU DCC");
            byte[] data = Base45.getDecoder().decode(code.substring(DGCConstants.DGC_V1_HEADER.length()));
            if (Zlib.isCompressed(data)) data = Zlib.decompress(data, false);
            // COSE_Sign1: [protected header, unprotected header, payload (the CWT), signature]
            byte[] cwt = CBORObject.DecodeFromBytes(data).get(2).GetByteString();
            CBORObject dcc = Cwt.decode(cwt).getClaim(-260).get(CBORObject.FromObject(1));
            CBORObject nam = dcc.get("nam");
            bean = new CertificateViewBean(new CertificateViewBean.Person(text(nam, "gn"), text(nam, "fn"), text(nam, "fnt")),
                    dcc.get("dob").AsString(), CertificateStatus.of(dcc, scanMode));
        } catch (IOException | RuntimeException e) {
            bean = new CertificateViewBean(null, null, CertificateStatus.NOT_EU_DCC);
        }
        certificate.setValue(bean);
        inProgress.setValue(false);
    }

    private static String text(CBORObject map, String key) {
        CBORObject value = map.get(key);
        return value == null ? null : value.AsString();
    }
}
