package cat.amb.parcandride.model;

/**
 * A language offered in the profile spinner: codi is the stored language code and nom the name
 * shown to the user.
 */
public class Idioma {
    private String id;

    private String codi;

    private String nom;

    public Idioma(String id, String codi, String nom) {
        this.id = id;
        this.codi = codi;
        this.nom = nom;
    }

    public String getCodi() {
        return codi;
    }

    public String getNom() {
        return nom;
    }
}
