/*
 * Keeps recorded rides in the default Realm and reads them back filtered by period. All public
 * methods work on the single instance held in realm. Reads also run inside a transaction and
 * return unmanaged copies of the rows. Writes maintain a per-date header flag: addRoute clears it
 * on that date's other routes and sets it on the new row, and deleteRoute hands it to the newest
 * remaining route of the date. As a result, in the newest-first list from getRoutes, the first
 * route of each date carries header 1. Favorites are rows whose favorite field is 1; markFavorite
 * sets that value and unfavoriteRoute sets it back to 0.
 */
package com.jaltatia.ecobici.storage;

import android.content.Context;
import android.util.Log;

import com.jaltatia.ecobici.data.RouteTotals;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.util.FormatUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Stores rides as Route rows. Methods that change data run between realm.beginTransaction() and realm.commitTransaction() and
 * call realm.cancelTransaction() from their catch. Methods guarded by realm != null do nothing when the field was
 * never set, and return their default: 0, null or an empty list.
 */
public class RouteStore {
    Context context;

    /**
     * The Realm every method here works on. It stays null when both attempts in the constructor to
     * open the database fail.
     */
    Realm realm = null;
    private final long oneDayMillis = 86400400;


    /**
     * Opens the default Realm. If the stored schema no longer matches the model classes, Realm
     * throws RealmMigrationNeededException. The catch then deletes the database built from a
     * default RealmConfiguration and opens a fresh one, which drops every stored route and also
     * the stations that StationStore keeps in the same default Realm. Any other exception thrown
     * by getInstance is not caught here.
     */
    public RouteStore(Context context){
        try {
            if(realm==null) {
                this.context = context;
                realm = Realm.getInstance(context);
            }
        } catch (io.realm.exceptions.RealmMigrationNeededException exception) {
            Log.i("RealmDBRoutes", "migration needed");
            try {
                Realm.deleteRealm(new RealmConfiguration.Builder(context)
                        .build());
                realm = Realm.getInstance(context);
                Log.i("RealmDBRoutes", "migration complete");
            } catch (Exception e) {
                Log.i("RealmDBRoutes", "migration incomplete");
            }
        }
    }

    /**
     * Sets header 1 on the newest remaining route of the given date after a delete, 0 on the others.
     * It has no beginTransaction()/commitTransaction() pair of its own and runs inside the caller's.
     */
    private void updateFirstHeader(String date){
        if(realm != null) {
            try {
                // Sorting by timeStamp descending puts the newest route of the date at index 0.
                // For example, timestamps 300, 200 and 100 get headers 1, 0 and 0.
                RealmResults<Route> realmRoutes = realm.where(Route.class).equalTo("date", date).findAll();
                realmRoutes.sort("timeStamp", false);
                for (int i = 0; i < realmRoutes.size(); i++) {
                    Route route = realmRoutes.get(i);
                    route.setHeader(i == 0 ? 1 : 0);
                    realm.copyToRealm(realmRoutes);
                }
            }catch (Exception e){
                // This rolls back the transaction that deleteRoute opened, so the delete that came
                // before this call is undone as well.
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "updateFirstHeader: " + e.getMessage());
            }
        }
    }

    /**
     * Clears header to 0 on every route of the given date. It runs inside addRoute's transaction
     * and before the new row is written, so the incoming route is the only one of its date left
     * with header 1.
     */
    private void updateHeader(String date){
        if(realm != null) {
            try {
                // Matches on the date string exactly, so every route stored with the same date
                // text loses its header, including one being re-added.
                RealmResults<Route> realmRoutes = realm.where(Route.class).equalTo("date", date).findAll();
                for (int i = 0; i < realmRoutes.size(); i++) {
                    Route route = realmRoutes.get(i);
                    route.setHeader(0);
                    realm.copyToRealm(realmRoutes);
                }
            }catch (Exception e){
                // This cancels the transaction opened by addRoute, so none of that method's writes
                // are kept.
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "updateHeader: " + e.getMessage());
            }
        }
    }

    /**
     * Stores a copy of route and returns its new id, which is one above the largest stored id:
     * stored ids 1 to 7 give 8. The caller gets 0 when realm is null. The id and the header are
     * set here and are not taken from the argument.
     */
    public int addRoute(Route route){
        int id = 0;
        if(realm != null){
            realm.beginTransaction();
            try {
                Route routeToAdd = new Route();
                id = (int) (realm.where(Route.class).maximumInt("id") + 1L);
                // Must run before copyToRealm below. If it ran after, it would also clear the new
                // row's header and leave the date with no header row.
                updateHeader(route.getDate());
                routeToAdd.setId(id);
                routeToAdd.setTime(route.getTime());
                routeToAdd.setCoSaved(route.getCoSaved());
                routeToAdd.setDate(route.getDate());
                routeToAdd.setStartTime(route.getStartTime());
                routeToAdd.setOrigin(route.getOrigin());
                routeToAdd.setFavorite(route.getFavorite());
                // A null favoriteName is stored as an empty string, whereas markFavorite stores
                // the given name as it is.
                routeToAdd.setFavoriteName((route.getFavoriteName() != null) ? route.getFavoriteName() : "");
                routeToAdd.setHeader(1);
                routeToAdd.setMonth(route.getMonth());
                routeToAdd.setEndTime(route.getEndTime());
                routeToAdd.setDistance(route.getDistance());
                routeToAdd.setCalories(route.getCalories());
                routeToAdd.setDestination(route.getDestination());
                routeToAdd.setTimeStamp(route.getTimeStamp());
                routeToAdd.setWeek(route.getWeek());
                routeToAdd.setYear(route.getYear());
                realm.copyToRealm(routeToAdd);
                realm.commitTransaction();
            }catch (Exception e){
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage() );
            }
        }
        return id;
    }

    // period 2: current week, 3: current month, otherwise all routes
    public RouteTotals getTotalRoutes(int period){
        RouteTotals measurement = null;
        if(realm != null) {
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                realm.beginTransaction();
                RealmResults<Route> rutas = null;
                if(2 == period){
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    rutas = realm.where(Route.class).equalTo("week", currentWeek.intValue()).equalTo("year", year.intValue()).findAll();
                }else if(3 == period){
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.where(Route.class).equalTo("month", currentMonth.intValue()).equalTo("year", year.intValue()).findAll();
                }else{
                    rutas = realm.where(Route.class).findAll();
                }
                measurement = new RouteTotals();
                if (rutas != null) {
                    // Distance is returned as a raw sum, while the other totals are formatted as
                    // text. For example, a calorie sum of 123.456 becomes "123.46 cal".
                    measurement.setDistance(rutas.sum("distance").doubleValue());
                    measurement.setRouteCount(rutas.size());
                    measurement.setCalories(new DecimalFormat("###.##").format(rutas.sum("calories")) + " cal");
                    measurement.setTime(FormatUtils.formatDuration((rutas.sum("time").longValue())));
                    measurement.setCoSaved(FormatUtils.formatWeight(Double.valueOf(rutas.sum("coSaved").doubleValue())));
                }
                realm.commitTransaction();
            } catch (Exception e) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "getTotalRoutes: " + e.getMessage());
            }
        }
        return measurement;
    }

    /**
     * Releases this store's Realm instance; use the store no further after this call.
     */
    public void close(){
        if(realm != null) {
            realm.close();
        }
    }

    /**
     * Removes the route whose id is routeID, then recomputes the headers for date inside the same
     * transaction. date must be the deleted route's date for the header to move to the next-newest
     * route. If no row has that id, findFirst yields null, the removal throws, and the catch rolls
     * everything back.
     */
    public void deleteRoute(int routeID, String date){
        if(realm != null){
            try {
                realm.beginTransaction();
                Route route = realm.where(Route.class).equalTo("id", routeID).findFirst();
                route.removeFromRealm();
                updateFirstHeader(date);
                realm.commitTransaction();
            }catch (Exception e){
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
    }

    /**
     * Returns unmanaged copies of the favorite routes in the requested period, in query order. The
     * period codes are the same as in getTotalRoutes. The list is empty when realm is null. On a
     * failure it keeps whatever rows were copied before the error.
     */
    public RealmList<Route> getFavoriteRoutes(int period){
        RealmList<Route> routeList = new RealmList<>();
        if(realm != null) {
            realm.beginTransaction();
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                RealmResults<Route> rutas = null;
                if(2 == period){
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    rutas = realm.where(Route.class).equalTo("week", currentWeek.intValue()).equalTo("year", year.intValue()).equalTo("favorite", 1).findAll();
                }else if(3 == period){
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.where(Route.class).equalTo("month", currentMonth.intValue()).equalTo("year", year.intValue()).equalTo("favorite", 1).findAll();
                }else{
                    rutas = realm.where(Route.class).equalTo("favorite", 1).findAll();
                }
                for (Route route : rutas) {
                    Route newRoute = new Route();
                    newRoute.setId(route.getId());
                    newRoute.setTime(route.getTime());
                    newRoute.setCoSaved(route.getCoSaved());
                    newRoute.setDate(route.getDate());
                    newRoute.setStartTime(route.getStartTime());
                    newRoute.setOrigin(route.getOrigin());
                    newRoute.setFavorite(route.getFavorite());
                    newRoute.setFavoriteName(route.getFavoriteName());
                    newRoute.setHeader(route.getHeader());
                    newRoute.setMonth(route.getMonth());
                    newRoute.setEndTime(route.getEndTime());
                    newRoute.setDistance(route.getDistance());
                    newRoute.setCalories(route.getCalories());
                    newRoute.setDestination(route.getDestination());
                    newRoute.setTimeStamp(route.getTimeStamp());
                    newRoute.setWeek(route.getWeek());
                    newRoute.setYear(route.getYear());
                    routeList.add(newRoute);

                }
                realm.commitTransaction();
            } catch (Exception e) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
        return routeList;
    }

    /**
     * Only the id and favoriteName of the argument are read. The stored row keeps all its other
     * fields. An unknown id makes findFirst return null and ends in the catch's rollback.
     */
    public void markFavorite(Route route){
        if(realm == null){
            return;
        }
        try {
            realm.beginTransaction();
            Route storedRoute = realm.where(Route.class).equalTo("id", route.getId()).findFirst();
            storedRoute.setFavorite(1);
            storedRoute.setFavoriteName(route.getFavoriteName());
            realm.commitTransaction();
        }catch (Exception e){
            realm.cancelTransaction();
            Log.e("RealmDBRoutes", e.getMessage());
        }
    }

    /**
     * Returns unmanaged copies of the routes in the period, newest timeStamp first. The period
     * codes are the same as in getTotalRoutes.
     */
    public RealmList<Route> getRoutes(int period) {
        RealmList<Route> routeList = new RealmList<>();
        if(realm != null) {
            realm.beginTransaction();
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                RealmResults<Route> rutas = null;
                if(2 == period){
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    rutas = realm.where(Route.class).equalTo("week", currentWeek.intValue()).equalTo("year", year.intValue()).findAll();
                }else if(3 == period){
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.where(Route.class).equalTo("month", currentMonth.intValue()).equalTo("year", year.intValue()).findAll();
                }else{
                    rutas = realm.where(Route.class).findAll();
                }
                // Newest-first order puts the header row first within each date, which matches the
                // rule kept by addRoute and updateFirstHeader.
                rutas.sort("timeStamp", false);
                for (Route route : rutas) {
                    Route newRoute = new Route();
                    newRoute.setId(route.getId());
                    newRoute.setTime(route.getTime());
                    newRoute.setCoSaved(route.getCoSaved());
                    newRoute.setDate(route.getDate());
                    newRoute.setStartTime(route.getStartTime());
                    newRoute.setOrigin(route.getOrigin());
                    newRoute.setFavorite(route.getFavorite());
                    newRoute.setFavoriteName(route.getFavoriteName());
                    newRoute.setHeader(route.getHeader());
                    newRoute.setMonth(route.getMonth());
                    newRoute.setEndTime(route.getEndTime());
                    newRoute.setDistance(route.getDistance());
                    newRoute.setCalories(route.getCalories());
                    newRoute.setDestination(route.getDestination());
                    newRoute.setTimeStamp(route.getTimeStamp());
                    newRoute.setWeek(route.getWeek());
                    newRoute.setYear(route.getYear());
                    routeList.add(newRoute);
                }
                realm.commitTransaction();
            } catch (Exception e) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
        return routeList;
    }

    /**
     * Returns an unmanaged copy of the route with this id, or null when realm is null. When no row
     * matches, the new Route is already assigned before the null lookup throws, so the caller gets
     * a Route with default field values instead of null.
     */
    public Route findRoute(int id) {
        Route route = null;
        if(realm != null) {
            try {
                realm.beginTransaction();
                Route newRoute = realm.where(Route.class).equalTo("id", id).findFirst();
                route = new Route();
                route.setId(newRoute.getId());
                route.setYear(newRoute.getYear());
                route.setWeek(newRoute.getWeek());
                route.setTimeStamp(newRoute.getTimeStamp());
                route.setTime(newRoute.getTime());
                route.setCoSaved(newRoute.getCoSaved());
                route.setDate(newRoute.getDate());
                route.setStartTime(newRoute.getStartTime());
                route.setMonth(newRoute.getMonth());
                route.setEndTime(newRoute.getEndTime());
                route.setDistance(newRoute.getDistance());
                route.setCalories(newRoute.getCalories());
                route.setDestination(newRoute.getDestination());
                route.setOrigin(newRoute.getOrigin());
                route.setFavorite(newRoute.getFavorite());
                route.setFavoriteName(newRoute.getFavoriteName());
                route.setHeader(newRoute.getHeader());
                realm.commitTransaction();
            } catch (Exception e) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "findRoute: " + e.getMessage());
            }
        }
        return route;
    }

    /**
     * Resets favorite to 0 but leaves favoriteName in place. A later markFavorite overwrites that
     * name.
     */
    public void unfavoriteRoute(int id){
        if(realm == null){
            return;
        }
        try {
            realm.beginTransaction();
            Route route = realm.where(Route.class).equalTo("id", id).findFirst();
            route.setFavorite(0);
            realm.commitTransaction();
        }catch (Exception e){
            realm.cancelTransaction();
            Log.e("RealmDBRoutes", e.getMessage());
        }
    }
}
