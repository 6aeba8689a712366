// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// The scan modes the app chooses from its settings; CertificateStatus states what each one accepts.
package it.ministerodellasalute.verificaC19sdk.model;

public enum ScanMode {
    STANDARD, STRENGTHENED, BOOSTER, WORK, SCHOOL, ENTRY_ITALY
}
