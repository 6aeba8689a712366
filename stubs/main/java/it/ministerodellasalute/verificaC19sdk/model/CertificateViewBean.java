// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// What VerificationViewModel hands to the scanner screen: the holder (null when the text was no
// certificate), the birth date as the certificate writes it ("dob") and the status.
package it.ministerodellasalute.verificaC19sdk.model;

public class CertificateViewBean {
    private final Person person;
    private final String dateOfBirth;
    private final CertificateStatus certificateStatus;

    CertificateViewBean(Person person, String dateOfBirth, CertificateStatus certificateStatus) {
        this.person = person;
        this.dateOfBirth = dateOfBirth;
        this.certificateStatus = certificateStatus;
    }

    public Person getPerson() { return person; }
    public String getDateOfBirth() { return dateOfBirth; }
    public CertificateStatus getCertificateStatus() { return certificateStatus; }

    /** The certificate's "nam": gn, fn and fnt (the standardised family name, '<' between parts). */
    public static class Person {
        private final String givenName, familyName, standardisedFamilyName;

        Person(String givenName, String familyName, String standardisedFamilyName) {
            this.givenName = givenName;
            this.familyName = familyName;
            this.standardisedFamilyName = standardisedFamilyName;
        }

        public String getGivenName() { return givenName; }
        public String getFamilyName() { return familyName; }
        public String getStandardisedFamilyName() { return standardisedFamilyName; }
    }
}
