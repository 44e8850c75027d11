/*
 * Maps a selected navigation-menu item to the Activity class to open, leaving the caller to start
 * it. Most items map to a fixed screen, while the home item picks a screen from the stored user
 * and user service.
 */
package cat.amb.parcandride.services;

import android.content.Context;
import android.view.MenuItem;

import cat.amb.parcandride.ContactOnActivity;
import cat.amb.parcandride.HistoricActivity;
import cat.amb.parcandride.InitSituacionNS1Activity;
import cat.amb.parcandride.KeycloakOffActivity;
import cat.amb.parcandride.KeycloakPreviousActivity;
import cat.amb.parcandride.PerfilActivity;
import cat.amb.parcandride.R;
import cat.amb.parcandride.SituacionSAActivity;
import cat.amb.parcandride.TMobilitatActivity;
import cat.amb.parcandride.ZonasActivity;
import cat.amb.parcandride.utils.Utils;

public class NavigationService {

    /**
     * Returns null for an item id not listed below. It also returns null for the home item when
     * the service status matches none of the three handled values.
     */
    public static Class navigatingTo(Context context, MenuItem item){
        // Action to be taken after selecting a menu item
        switch (item.getItemId()) {
            case R.id.menu_inici:
                // The checks run in order. With no stored user it goes to
                // KeycloakPreviousActivity. With no stored service, or status NOT_STARTED, it goes
                // to InitSituacionNS1Activity. IN_PROGRESS and INCORRECT_EXPIRED both go to
                // SituacionSAActivity.
                if(Utils.getUser(context)== null) {
                    return KeycloakPreviousActivity.class;

                } else if(Utils.getUserService(context) == null) {
                    return InitSituacionNS1Activity.class;

                } else if(Utils.getUserService(context).getServiceStatus().equals("NOT_STARTED")){
                    return InitSituacionNS1Activity.class;

                } else if(Utils.getUserService(context).getServiceStatus().equals("IN_PROGRESS")) {
                    return SituacionSAActivity.class;

                } else if(Utils.getUserService(context).getServiceStatus().equals("INCORRECT_EXPIRED")) {
                    return SituacionSAActivity.class;
                }
                // Any other status leaves the switch and reaches the null return.
                break;

            case R.id.menu_t_mobilitat:
                return TMobilitatActivity.class;

            case R.id.menu_registre:
                return HistoricActivity.class;

            case R.id.menu_zones:
                return ZonasActivity.class;

            case R.id.menu_perfil:
                return PerfilActivity.class;

            case R.id.menu_tancar:
                return KeycloakOffActivity.class;

            case R.id.menu_contacte:
                return ContactOnActivity.class;

        }
        return null;
    }

}
