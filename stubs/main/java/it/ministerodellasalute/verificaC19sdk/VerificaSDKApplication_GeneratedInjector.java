// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// The app's SingletonC implements this; the SDK's application class has nothing to inject here.
package it.ministerodellasalute.verificaC19sdk;

public interface VerificaSDKApplication_GeneratedInjector {
}
