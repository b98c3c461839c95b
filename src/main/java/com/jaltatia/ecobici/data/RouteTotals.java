package com.jaltatia.ecobici.data;

import com.jaltatia.ecobici.model.Measurement;

/**
 * The route totals RouteStore.getTotalRoutes fills: time, route count, distance, calories and CO2.
 */
public class RouteTotals extends Measurement {
}
