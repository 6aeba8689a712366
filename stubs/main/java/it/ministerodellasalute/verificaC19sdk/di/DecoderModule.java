// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Listed by the app's SingletonC; the stand-in's classes need nothing bound here.
package it.ministerodellasalute.verificaC19sdk.di;

import dagger.Module;

@Module
public interface DecoderModule {
}
