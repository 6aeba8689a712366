package pelnoza.zreader.zblelib.Lib.AppsUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* errors recorded by the library; the list is shared by every instance, since AddErrorErrorInfo is static */
public class ErrorInfo {
    public enum ErrorType {
        BLENotAvailable,
        BLEScanFailed,
        BLEAdvertiseFailed,
        BLEDiscoverServiceNotAvailable,
        BLEServiceNotAvailable,
        BLECharNotFound,
        BLECharReadFailed,
        BLECharWriteFailed,
        BLEGattDisconnected,
        BLEGattNotAvailable,
        ImeiNotAvailable,
    }

    private static final List<ErrorType> errors = Collections.synchronizedList(new ArrayList<>());

    public static void AddErrorErrorInfo(ErrorType error) {
        errors.add(error);
    }

    public void ClearAll() {
        errors.clear();
    }

    /**
     * True when no error is recorded. With clear=true the recorded errors are dropped after
     * answering, so the next call starts from a clean list.
     */
    public boolean IsAllOk(boolean clear) {
        boolean ok = errors.isEmpty();
        if (clear) {
            errors.clear();
        }
        return ok;
    }
}
