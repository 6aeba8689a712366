package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* reader state machine */
public enum ReaderStep {
/**
 * The numbers in the comments are ordinals. WAIT_ZERO_BYTE_REC is ordinal 13.
 */
READY, // 0 - non connesso
DISCOVER_SERVICES,	// 1 - connected, discover
SEARCH_SERVICE_FOR_RANDOM,	// 2 - servizi scoperti
READ_RANDOM,				// 3 - random char
ENABLE_NOTIFICATION,	// 4 - abilitata la notifica
WRITE_CRYPTO_CHAR,		// 5 - scrittura deltapair
CONNECTION_IN_PROGRESS,		// 6 - disconnect e connessione nuova in atto
DISCOVER_SERVICES_TO_WRITE,	// 7 - discover AXSID
SEARCH_SERVICE_TO_WRITE,		// 8 - iniziata la scrittura di AXSID
DESCRIPTOR_WRITE,			// 9 - descrittore scritto
WRITE_IN_PROGRESS,	// 10 // scritto AXSID
MSG_COMPLETLY_RECEIVED,		// 11 - msg completamente ricevuto
DONE,						// 12 - done
WAIT_ZERO_BYTE_REC
}
