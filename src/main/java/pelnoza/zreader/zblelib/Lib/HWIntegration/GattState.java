package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* GATT send states */
public enum GattState {
    /**
     * Each trailing number is the constant's ordinal, so inserting or reordering constants shifts
     * every later number and any int logged or stored from ordinal().
     */
    IDLE, // 0 - non connesso
    SEND_DONT_STARTED, // 1 - impossibile inziare la send
    CONNECTION_IN_PROGRESS, // 2 - connessione in atto
    ON_CONNECTION_STATE_CHANGE, // 3 - onConnection state
    ON_CONNECTION_STATE_CONNECTED, // 4 - onConnection state
    ON_CONNECTION_STATE_DISCONNECTED, // 5 - onConnection state
    START_DISCOVER_SERVICE, // 6 - avviato lo start della discover service
    START_DISCOVER_SERVICE_FAILED, // 7 - errore
    ON_SERVICE_DISCOVERED, // 8 - notifica di servizi scoperti
    ON_SERVICE_DISCOVERED_GATT_SUCCESS, // 9 - notifica di servizi scoperti con GATT_SUCCESS ( o servizio trovato/non trovato)
    START_GET_SERVICE, //10 - servizi scoperti, andato avanti con la service
    START_GET_SERVICE_FAILED, // 11 - errore nella START_GET_SERVICE ( get del servizio )
    SERVICE_FOUND, // 12 il getService ha trovato il servizio
    READ_FAILED, // 13 - il l'operazione read dell'identity char non e riuscita
    SERVICE_NOT_FOUND, // 14 - il getService non ha trovato il servizio
    ON_SERVICE_DISCOVERED_GATT_NOT_SUCCESS, // 15 errore
    ON_CHAR_READ, // 16 la risposta di identity char arrivata
    ON_CHAR_READ_GATT_SUCCESS, // 17
    ON_CHAR_READ_OK, // 18
    /**
     * Ordinal order is not the order of the flow, since failure states sit between success states.
     * Compare constants directly, not ranges of ordinals.
     */
    START_CHAR_WRITE, // 19 inizio della write della caratteristica di input data
    ON_CHAR_READ_FAILED, //20 la ricezione della caratteristica e fallito
    ON_CHAR_READ_GATT_NOT_SUCCESS, // 21
    ON_CHAR_WRITE, //22 la char di write terminata
    ON_CHAR_WRITE_GATT_SUCCESS, // 23 la char di write terminata success
    CHAR_WRITE_OK, // 24 la char di write terminata ok
    CHAR_WRITE_DONE, // 25
    CHAR_GET_CRYPTO,   // 26 arrivata la carattertistica crypto
    START_WRITE_CHAR_CRYPTO, // 27 scrittura del delivery
    START_WRITE_CHAR_CRYPTO2, // 28 scrittura del dummy
    CHAR_WRITE_DONE2, // 29
    ON_CHAR_WRITE_GATT_NOT_SUCCESS, //30
    START_CHAR_WRITE_GATT_NOT_SUCCESS, //31
    START_CHAR_WRITE_GATT_SUCCESS, // 32
}
