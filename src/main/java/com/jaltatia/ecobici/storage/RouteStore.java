package com.jaltatia.ecobici.storage;

import android.content.Context;
import android.util.Log;

import com.jaltatia.ecobici.model.Measurement;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.util.FormatUtils;

import io.realm.f;
import io.realm.h;
import io.realm.j;
import io.realm.n;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Stores rides as Route rows. Methods that change data run between realm.b() and realm.c() and
 * call realm.d() from their catch. Methods guarded by realm != null do nothing when the field was
 * never set, and return their default: 0, null or an empty list.
 */
public class RouteStore {
    Context context;

    f realm = null;
    /**
     * 86,400,400 ms is 400 ms more than 24 hours (86,400,000 ms).
     */
    private final long oneDayMillis = 86400400;


    public RouteStore(Context context){
        try {
            if(realm==null) {
                this.context = context;
                realm = f.a(context);
            }
        } catch (io.realm.a.c exception) {
            Log.i("RealmDBRoutes", "migration needed");
            try {
                f.b(new h.a(context)
                        .a());
            } catch (Exception e) {
                Log.i("RealmDBRoutes", "migration incomplete");
            }
            Log.i("RealmDBRoutes", "migration complete");
        }
    }

    /**
     * Sets header 1 on every route with the given date after a delete. It has no b()/c() pair of
     * its own and runs inside the caller's.
     */
    private void updateFirstHeader(String date){
        if(realm != null) {
            try {
                n<Route> realmRoutes = realm.c(Route.class).a("date", date).b();
                realmRoutes.a("date");
                for (int i = 0; i < realmRoutes.size(); i++) {
                    Route route = realmRoutes.a(i);
                    route.setHeader(1);
                    realm.a(realmRoutes);
                }
            }catch (Exception e){
                realm.d();
                Log.e("RealmDBRoutes", "updateFirstHeader: " + e.getMessage());
            }
        }
    }

    /**
     * Clears header to 0 on every route of the given date. It runs inside addRoute's b()/c() pair
     * and before the new row is written, so the incoming route is the only one of its date left
     * with header 1.
     */
    private void updateHeader(String date){
        if(realm != null) {
            try {
                n<Route> realmRoutes = realm.c(Route.class).a("date", date).b();
                for (int i = 0; i < realmRoutes.size(); i++) {
                    Route route = realmRoutes.a(i);
                    route.setHeader(0);
                    realm.a(realmRoutes);
                }
            }catch (Exception e){
                realm.d();
                Log.e("RealmDBRoutes", "updateHeader: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the id given to the new route, or 0 when the store was never opened.
     */
    public int addRoute(Route route){
        int id = 0;
        if(realm != null){
            realm.b();
            try {
                Route routeToAdd = new Route();
                // The new id is one more than the value returned for the "id" field, narrowed to
                // int.
                id = (int) (realm.c(Route.class).a("id") + 1L);
                // Must stay before the new row is added. Run afterwards, it would also reset the
                // new route's header to 0.
                updateHeader(route.getDate());
                routeToAdd.setId(id);
                routeToAdd.setTime(route.getTime());
                routeToAdd.setCoSaved(route.getCoSaved());
                routeToAdd.setDate(route.getDate());
                routeToAdd.setStartTime(route.getStartTime());
                routeToAdd.setOrigin(route.getOrigin());
                routeToAdd.setFavorite(route.getFavorite());
                // A null favorite name is stored as an empty string, and the read methods copy it
                // back as stored.
                routeToAdd.setFavoriteName((route.getFavoriteName() != null) ? route.getFavoriteName() : "");
                // Header 1 marks this route as the header of its date; see updateHeader.
                routeToAdd.setHeader(1);
                routeToAdd.setMonth(route.getMonth());
                routeToAdd.setEndTime(route.getEndTime());
                routeToAdd.setDistance(route.getDistance());
                routeToAdd.setCalories(route.getCalories());
                routeToAdd.setDestination(route.getDestination());
                routeToAdd.setTimeStamp(route.getTimeStamp());
                routeToAdd.setWeek(route.getWeek());
                routeToAdd.setYear(route.getYear());
                realm.a(routeToAdd);
                realm.c();
            }catch (Exception e){
                realm.d();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage() );
            }
        }
        return id;
    }

    // period 2: current week, 3: current month, otherwise all routes
    public Measurement getTotalRoutes(int period){
        // Stays null when the store is not open or the query fails before the Measurement is
        // built. A failure after that returns it partly filled.
        Measurement measurement = null;
        if(realm != null) {
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                realm.b();
                n<Route> rutas = null;
                if(2 == period){
                    // WEEK_OF_YEAR follows the device locale's first day of the week, so stored
                    // weeks must be computed the same way to match.
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    rutas = realm.c(Route.class).a("week", currentWeek.intValue()).a("year", year.intValue()).b();
                }else if(3 == period){
                    // Calendar.MONTH is zero-based (January is 0). Stored months must use the same
                    // numbering, or this filter matches nothing.
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.c(Route.class).a("month", currentMonth.intValue()).a("year", year.intValue()).b();
                }else{
                    rutas = realm.c(Route.class).b();
                }
                measurement = new Measurement();
                if (rutas != null) {
                    measurement.setDistance(rutas.b("distance").doubleValue());
                    measurement.setRouteCount(rutas.size());
                    // "###.##" keeps at most two decimals and drops trailing zeros. For example,
                    // 1234.567 gives "1234.57 cal" and 12.0 gives "12 cal".
                    measurement.setCalories(new DecimalFormat("###.##").format(rutas.b("calories")) + " cal");
                    measurement.setTime(FormatUtils.formatTime((rutas.b("time").longValue())));
                    measurement.setCoSaved(FormatUtils.formatCo2(Double.valueOf(rutas.b("coSaved").doubleValue())));
                }
            } catch (Exception e) {
                realm.d();
                Log.e("RealmDBRoutes", "getTotalRoutes: " + e.getMessage());
            }
        }
        return measurement;
    }

    public void close(){
        if(realm != null) {
            realm.close();
        }
    }

    /**
     * date should be the deleted route's date, because the remaining routes of that date are then
     * flagged with header 1.
     */
    public void deleteRoute(int routeID, String date){
        if(realm != null){
            try {
                realm.b();
                Route route = realm.c(Route.class).a("id", routeID).c();
                route.s();
                updateFirstHeader(date);
                realm.c();
            }catch (Exception e){
                realm.d();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
    }

    /**
     * Same period codes as getTotalRoutes: 2 is the current week, 3 the current month, anything
     * else all favorites. Returns an empty list when the store is not open.
     */
    public j<Route> getFavoriteRoutes(int period){
        j<Route> routeList = new j<>();
        if(realm != null) {
            realm.b();
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                n<Route> rutas = null;
                if(2 == period){
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    // favorite is an int flag: markFavorite sets 1, unfavoriteRoute sets 0, and
                    // only rows equal to 1 are returned.
                    rutas = realm.c(Route.class).a("week", currentWeek.intValue()).a("year", year.intValue()).a("favorite", 1).b();
                }else if(3 == period){
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.c(Route.class).a("month", currentMonth.intValue()).a("year", year.intValue()).a("favorite", 1).b();
                }else{
                    rutas = realm.c(Route.class).a("favorite", 1).b();
                }
                // Each row is copied field by field into a new Route. A field added to Route must
                // be added here, in getRoutes and in findRoute, or callers see its default value.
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
                    routeList.a(newRoute);

                }
                realm.c();
            } catch (Exception e) {
                realm.d();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
        return routeList;
    }

    /**
     * Only favorite and favoriteName change. The row is found by the passed route's id, and its
     * other fields are ignored.
     */
    public void markFavorite(Route route){
        try {
            realm.b();
            Route newRoute = realm.c(Route.class).a("id", route.getId()).c();
            newRoute.setFavorite(1);
            newRoute.setFavoriteName(route.getFavoriteName());
            realm.c();
        }catch (Exception e){
            realm.d();
            Log.e("RealmDBRoutes", e.getMessage());
        }
    }

    /**
     * Same period codes as getTotalRoutes. On failure the list holds the routes copied before the
     * error.
     */
    public j<Route> getRoutes(int period) {
        j<Route> routeList = new j<>();
        if(realm != null) {
            realm.c();
            realm.b();
            try {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                n<Route> rutas = null;
                if(2 == period){
                    Integer currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    rutas = realm.c(Route.class).a("week", currentWeek.intValue()).a("year", year.intValue()).b();
                }else if(3 == period){
                    Integer currentMonth = cal.get(Calendar.MONTH);
                    rutas = realm.c(Route.class).a("month", currentMonth.intValue()).a("year", year.intValue()).b();
                }else{
                    rutas = realm.c(Route.class).b();
                }
                rutas.a("timeStamp", false);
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
                    routeList.a(newRoute);
                }
                realm.c();
            } catch (Exception e) {
                realm.d();
                Log.e("RealmDBRoutes", "RealmDBRoutes: " + e.getMessage());
            }
        }
        return routeList;
    }

    /**
     * Returns null when the store is not open. Otherwise it returns a new Route carrying every
     * field of the row with this id.
     */
    public Route findRoute(int id) {
        Route route = null;
        if(realm != null) {
            try {
                realm.b();
                Route newRoute = realm.c(Route.class).a("id", id).c();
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
                realm.c();
            } catch (Exception e) {
                realm.d();
                Log.e("RealmDBRoutes", "findRoute: " + e.getMessage());
            }
        }
        return route;
    }

    /**
     * Only the favorite flag is cleared and favoriteName is kept, so a later markFavorite
     * overwrites it.
     */
    public void unfavoriteRoute(int id){
        try {
            realm.b();
            Route route = realm.c(Route.class).a("id", id).c();
            route.setFavorite(0);
            realm.c();
        }catch (Exception e){
            realm.d();
            Log.e("RealmDBRoutes", e.getMessage());
        }
    }
}
