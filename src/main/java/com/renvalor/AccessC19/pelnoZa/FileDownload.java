/*
 * Coordinates fetching the user, card and combined user-card lists, and converting them once they
 * arrive. A download run clears three static flags, then requests the files either over FTP or
 * through a REST call. setDownloadFileFromString takes a local file name, sets the matching flag
 * and starts the matching conversion in FileHandling. The users and cards lists are converted
 * together, so both of their flags must be set first.
 */
package com.renvalor.AccessC19.pelnoZa;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;

public class FileDownload {

    /**
     * Dispatches on the LocalFiles text, so users and cards can be reported in either order. The
     * second one to arrive finds the other flag already set and runs the joint conversion. For
     * example, with CARDS then USERS, the first call only sets the cards flag, and the second call
     * sees that flag and converts. Any other value goes straight to the log.
     */
    public static void setDownloadFileFromString(String localFile) {

        if(localFile != null && localFile.equals(String.valueOf(LocalFiles.CARDS))) {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_card_ricevuto));
            setCardsDownloaded(true);
            if(isUsersDownloaded()) {
                FileHandling.convertUserAndCardToMap();
            }
        } else if(localFile != null && localFile.equals(String.valueOf(LocalFiles.USERS))) {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_user_ricevuto));
            setUsersDownloaded(true);
            if(isCardsDownloaded()) {
                FileHandling.convertUserAndCardToMap();
            }
        } else if (localFile != null && localFile.equals(String.valueOf(LocalFiles.USERS_CARDS))) {
            // The combined file needs no partner file, so it is converted at once.
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_ricevuto));
            setUCDownloaded(true);
            FileHandling.convertUCardToMap();
        } else {
            MainActivity.addToLog(localFile);
        }
    }

    /**
     * The three flags are static and shared by every caller. Each is false until its file is
     * reported, and each is reset at the start of every download run.
     */
    static boolean isUsersDownloaded;

    public static boolean isUsersDownloaded() {
        return isUsersDownloaded;
    }

    public static void setUsersDownloaded(boolean usersDownloaded) {
        isUsersDownloaded = usersDownloaded;
    }

    static boolean isCardsDownloaded;

    public static boolean isCardsDownloaded() {
        return isCardsDownloaded;
    }

    public static void setCardsDownloaded(boolean cardsDownloaded) {
        isCardsDownloaded = cardsDownloaded;
    }

    static boolean isUCDownloaded;

    public boolean isUCDownloaded() {
        return isUCDownloaded;
    }

    public static void setUCDownloaded(boolean uCDownloaded) {
        isUCDownloaded = uCDownloaded;
    }

    public static void downloadFromFTP() {
        String server = Preference.getFTPServer();
        String port = Preference.getFTPServerPort();
        String user = Preference.getFTPServerUser();
        String password = Preference.getFTPServerPsw();
        String path = Preference.getFTPServerPath();

        // An empty server setting starts no download and leaves the flags as they were.
        if (server.length() > 0) {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_ftp_start_search));
            // Flags are cleared before any request. Otherwise a file reported in an earlier run
            // could start the users-and-cards conversion before both new files arrive.
            setCardsDownloaded(false);
            setUsersDownloaded(false);
            setUCDownloaded(false);

            // download users
            if (path.length() > 0) {
                MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_ftp_start_users_down));
                // The remote USERS.TXT is saved under the LocalFiles name, which is the same
                // string that setDownloadFileFromString matches on.
                FTPClientAX.downloadFromServer(server, port, user, password, path, "USERS.TXT", String.valueOf(LocalFiles.USERS));
            }

            // download cards
            if (path.length() > 0) {
                MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_ftp_start_cards_down));
                FTPClientAX.downloadFromServer(server, port, user, password, path, "CARDS.TXT", String.valueOf(LocalFiles.CARDS));
            }

            // download gp
            if (path.length() > 0) {
                MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_ftp_start_gp_down));
                FTPClientAX.downloadFromServer(server, port, user, password, path, "GPUSERS.TXT", String.valueOf(LocalFiles.USERS_CARDS));
            }
        }
    }


    public static void downloadFromRestApi() {
        String server = Preference.getRestServer();
        String user = Preference.getRestServerUser();
        String password = Preference.getRestServerPsw();
        String path = Preference.getRestServerPath();
        String term_id = Preference.getTermID();

        // Only the combined user-card list is requested here, with the term id, and the port
        // setting plays no part.
        if (server.length() > 0 ) {

            setCardsDownloaded(false);
            setUsersDownloaded(false);
            setUCDownloaded(false);

            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_server_search));
            // download gp
            RestCall.downloadFromServer(server, user, password, String.valueOf(LocalFiles.USERS_CARDS), path, term_id);
        }
    }
}
