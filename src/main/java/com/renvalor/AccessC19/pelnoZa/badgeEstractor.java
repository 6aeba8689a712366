/*
 * Looks up a certificate holder in the stored user list and builds the JSON badge string that is
 * sent to the reader. checkBadgeFromGP upper-cases the names, turns '<' into spaces, splits each
 * stored user name on the first separator that gives at least two parts, and compares the parts
 * either exactly or by substring, depending on Preference.getExactString(). If a user has a stored
 * birth date, it must equal BornDate. In stand-alone mode no lookup is done and only the
 * certificate status counts.
 */
package com.renvalor.AccessC19.pelnoZa;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;

import it.ministerodellasalute.verificaC19sdk.model.CertificateStatus;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class badgeEstractor {
    private static final String badgeVersion = "1.0";
    /**
     * Only VALID and TEST_NEEDED count as valid. Traced through every path, "err" ends as 1 only
     * when the certificate is not valid and as 0 otherwise; "raw" is present only when a stored
     * user matched.
     */
    public static String  checkBadgeFromGP(String Surname,String Name,String BornDate, CertificateStatus greenPassValidate) throws JSONException {
        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_search_user)+" "+Surname+" "+Name);
        final int error_usernotfound = 0;
        final int error_notgreenCardValid= 1;
        boolean validCard = greenPassValidate.equals(CertificateStatus.VALID) || greenPassValidate.equals(CertificateStatus.TEST_NEEDED);
        boolean userfound = false;
        int error=error_notgreenCardValid;
        String badgeUC=null;
        if(!Preference.getStandAloneMode()) {
            if (validCard) {
                MainActivity.addToLog("GP NAME " + Name);
                MainActivity.addToLog("GP SURNAME " + Surname);

                Name = Name.toUpperCase(Locale.ROOT);
                Surname = Surname.toUpperCase(Locale.ROOT);

                // Turns '<' into spaces, so "DE<LUCA" becomes "DE LUCA" before the compare.
                Name = Name.replace("<", " ");
                Surname = Surname.replace("<", " ");

                MainActivity.addToLog("GP NAME conv " + Name);
                MainActivity.addToLog("GP SURNAME conv " + Surname);

                ArrayList<UC_Obj> usersList = FileHandling.getUc_Arraylist();
                if (usersList != null) {

                    for (int i = 0; i < usersList.size(); i++) {
                        String[] userNameParts = null;
                        // split takes a regex, so each separator is escaped; an unescaped "."
                        // would match any character.
                        String[] separator={"\\ ","\\,","\\.","\\;","\\:","\\-","\\_"};
                        int idx=0;
                        // prova i separatori finché il nome utente non risulta diviso in almeno due parti
                        while(idx<separator.length&&(userNameParts ==null||userNameParts.length<2)){
                            userNameParts = usersList.get(i).getUserName().split(separator[idx]);
                            idx++;
                        }

                        // Exact mode with three or more parts: the full name must split into the
                        // same number of words, and the count of matching pairs must equal that
                        // number. For example, stored "MARIO LUIGI ROSSI" against Name "MARIO
                        // LUIGI" and Surname "ROSSI" gives 3 matches for 3 parts.
                        if(Preference.getExactString()&&userNameParts.length>2) {
                            String[] nomecompleto=(Name+" "+Surname).split(" ");
                            if(nomecompleto.length==userNameParts.length){
                                int contatorecheck=0;
                                for(int x=0;x<userNameParts.length;x++) {
                                    for(int a=0;a<nomecompleto.length;a++) {
                                        if (userNameParts[x].toUpperCase(Locale.ROOT).contentEquals(nomecompleto[a])&&userNameParts[x].length()==nomecompleto[a].length())
                                            contatorecheck += 1;
                                    }
                                }
                                if(contatorecheck==userNameParts.length) {
                                    userfound = true;
                                }
                                else
                                    userfound=false;
                            }
                            else
                                userfound=false;
                        }
                        else {
                            userfound = false;
                            boolean name = false;
                            boolean surname = false;
                            for (int x = 0; x < userNameParts.length; x++) {
                                final String userNamePart = userNameParts[x].toUpperCase(Locale.ROOT);

                                // contentEquals together with the length check means plain
                                // equality: one part must equal Name and one must equal Surname.
                                if (Preference.getExactString()) {
                                    if (Name.contentEquals(userNamePart) && userNamePart.length() == Name.length()) {
                                        name = true;
                                    }
                                    if (Surname.contentEquals(userNamePart)&&userNamePart.length()==Surname.length()) {
                                        surname = true;
                                    }
                                    if (name && surname) {
                                        userfound = true;
                                    }
                                } else if (userNamePart.length() > 0) {
                                    // Loose mode: a stored part only has to occur inside the name
                                    // or the surname, so "ROSS" matches "ROSSI". An empty part, from
                                    // a doubled or leading separator, matches nothing.
                                    if (Name.contains(userNamePart)) {
                                        name = true;
                                    }
                                    if (Surname.contains(userNamePart)) {
                                        surname = true;
                                    }
                                    if (name && surname) {
                                        userfound = true;
                                    }
                                }
                            }
                            //Controllo al contrario..
                            if (!userfound) {
                                for (int y = 0; y < userNameParts.length; y++) {
                                    final String strUse = userNameParts[y].toUpperCase(Locale.ROOT);
                                    if (Preference.getExactString()) {
                                        if (strUse.contains(Name)) {
                                            if (strUse.length() == Name.length())
                                                name = true;
                                        }

                                        if (strUse.contains(Surname)) {
                                            if (strUse.length() == Surname.length())
                                                surname = true;
                                        }
                                        if (name && surname)
                                            userfound = true;
                                    } else {
                                        if (strUse.contains(Name)) {
                                            name = true;
                                        }
                                        if (strUse.contains(Surname)) {
                                            surname = true;
                                        }
                                        if (name && surname) {
                                            userfound = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (userfound) {
                            // The birth date is checked only when one is stored; it is a plain
                            // string compare, so both formats must agree.
                            if (usersList.get(i).getbornDate() != null && usersList.get(i).getbornDate().length() > 0) {
                                userfound = usersList.get(i).getbornDate().contentEquals(BornDate);
                            }
                        }

                        // The first matching user wins, and its code becomes the badge's raw
                        // value.
                        if (userfound) {
                            badgeUC = usersList.get(i).getCode();
                            error = 0;
                            break;
                        }
                    }
                }
                error = error_usernotfound;
            } else {
                userfound = false;
            }
        }
        else if (validCard) {
            userfound = true;
            badgeUC=null;
            error = 0;
        }


        /*********** CREA BADGE****/
        // Shape: {"ver":"1.0","bdg":{"raw":code,"tch":"app-c19","dir":">","err":n,"termID":id}}.
        // org.json drops a key put with null, so "raw" is missing when no code was found.
        JSONObject jsonBdg=new JSONObject().put("raw",badgeUC);
        jsonBdg.put("tch" ,"app-c19");
        jsonBdg.put("dir" ,">");
        jsonBdg.put("err",error );
        jsonBdg.put("termID" ,Preference.getTermID());
        JSONObject json=new JSONObject().put("ver", badgeVersion).put("bdg", jsonBdg);
        // Serialized as a compact single-line string, logged and returned.
        String badge= json.toString();

        MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_badge_found)+" "+badge);
        return badge;
    }
}
