// Stand-in for the Spanish tax agency's NIF validator (com.aeat.valida), which is not published on
// Maven Central. It checks DNI and NIE control letters. Input is taken as given: the app
// upper-cases it first, so a lower-case letter here is invalid.
package com.aeat.valida;

public class Validador {
    private static final String LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

    /** 1 for a valid DNI (8 digits + letter) or NIE (X/Y/Z + 7 digits + letter), else 0. */
    public int checkNif(String nif) {
        if (nif == null || !nif.matches("[XYZ0-9][0-9]{7}[A-Z]")) {
            return 0;
        }
        int niePrefix = "XYZ".indexOf(nif.charAt(0));
        String digits = niePrefix >= 0 ? niePrefix + nif.substring(1, 8) : nif.substring(0, 8);
        return LETTERS.charAt(Integer.parseInt(digits) % 23) == nif.charAt(8) ? 1 : 0;
    }
}
