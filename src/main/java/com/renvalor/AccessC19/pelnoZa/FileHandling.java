/*
 * Turns downloaded text files in the app's files directory into one shared static list of UC_Obj
 * entries. The list is filled in one of two ways: by joining a fixed-width users file with a
 * fixed-width cards file, or by reading a semicolon-separated combined file. Each conversion
 * clears the list first, so it holds only the latest result. The list is created lazily and stays
 * null until a conversion first needs it. Read failures are printed, and the list keeps whatever
 * was added before the failure.
 */
package com.renvalor.AccessC19.pelnoZa;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileHandling {

    /**
     * getUc_Arraylist returns this same object, so its readers see any later clears and additions.
     */
    static ArrayList<UC_Obj> uc_Arraylist;

    public static ArrayList<UC_Obj> getUc_Arraylist() {
        return uc_Arraylist;
    }

    // metodo per la conversione di users e cards in un arraylist di (user, card)**
    public static void convertUserAndCardToMap() {
        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_uc_conversion_start));
        // The list is cleared rather than replaced, so a reference handed out earlier sees the new
        // contents.
        if(uc_Arraylist != null && uc_Arraylist.size() > 0) uc_Arraylist.clear();
        // Keyed by the 10-character id. When an id repeats, the password from its last line is
        // kept.
        Map<String, String> listUsers = new HashMap<String, String>();
        File file = new File(MainActivity.getLocalCtx().getFilesDir(), String.valueOf(LocalFiles.USERS));
        InputStream in = null;
        String line = "";
        try {
            in = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            String id = "";
            String psw = "";
            BufferedReader reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                // id 10 psw 20; a line shorter than 36 characters, such as a blank one, is skipped
                if (line.length() < 36) continue;
                id = line.substring(0, 10);
                psw = line.substring(16, 36);
                listUsers.put(id, psw);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_users_found) + " " + listUsers.size());
        // compongo il trackcode con UID
        File fileCards = new File(MainActivity.getLocalCtx().getFilesDir(), String.valueOf(LocalFiles.CARDS));
        InputStream inCD = null;
        try {
            inCD = new FileInputStream(fileCards);
            InputStreamReader inputStreamReaderCD = new InputStreamReader(inCD);
            BufferedReader buffRead = new BufferedReader(inputStreamReaderCD);
            String lineFile = "";
            String UID = "";
            String user = "";
            while ((lineFile = buffRead.readLine()) != null) {
                // Cards are fixed-width. The UID is at characters 2 to 17 and the user at 30 to
                // 39, so a line needs 40 characters; a shorter one is skipped. The 10-character user
                // field must match a users id exactly.
                if (lineFile.length() < 40) continue;
                UID = lineFile.substring(2, 18);
                user = lineFile.substring(30, 40);
                // questa riga controlla se nelle righe di cards un utente compare nella lista users.txt
                String password = listUsers.get(user);
                // A card whose user is not in the users map is dropped. A user with several cards
                // yields one entry per card.
                if(password != null) {
                    if(uc_Arraylist == null) {
                        uc_Arraylist = new ArrayList<UC_Obj>();
                    }
                    // se lo trova aggiunge all'array un UC_Obj con il valore trovato e l'UID
                    UC_Obj newUc = new UC_Obj(password, UID);
                    uc_Arraylist.add(newUc);
                }
            }
            inCD.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is still null if no card matched and no list existed before, hence the check.
        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_user_card_found) + " " + (uc_Arraylist == null ? 0 : uc_Arraylist.size()));
    }


    /**
     * Reads one record per line as three semicolon fields and passes the second and third fields
     * to UC_Obj in swapped order. For example, "a;b;c" becomes UC_Obj("a", "c", "b"). Fields after
     * the third are ignored.
     */
    public static void convertUCardToMap() {
        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_conversion_start));
        if(uc_Arraylist != null && uc_Arraylist.size() > 0) uc_Arraylist.clear();
        File file = new File(MainActivity.getLocalCtx().getFilesDir(), String.valueOf(LocalFiles.USERS_CARDS));
        InputStream in = null;
        String line = "";
        try {
            in = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty fields, so "a;b;" yields only two fields. Like any
                // line with fewer than three fields, it then fails on the index below and is
                // skipped by the catch.
                String[] dati = line.split(";");
                // The list is created on the first line read, even if that line is later skipped.
                if(uc_Arraylist == null) {
                    uc_Arraylist = new ArrayList<UC_Obj>();
                }

                try {
                    if (dati[0] != null && dati[1] != null && dati[2] != null) {
                        UC_Obj newUCObj = new UC_Obj(dati[0], dati[2], dati[1]);
                        uc_Arraylist.add(newUCObj);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null list here means no list existed before and the file had no lines or could not be
        // opened. A file whose lines were all skipped logs a count of 0 instead.
        if(uc_Arraylist != null) {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_user_found) + " " + uc_Arraylist.size());
        } else {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_conversion_none));
        }
    }
}
