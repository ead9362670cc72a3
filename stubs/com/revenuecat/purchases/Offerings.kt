// Stand-in for Offerings and Offering of the RevenueCat client (com.revenuecat.purchases).
package com.revenuecat.purchases

import com.revenuecat.purchases.Package

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>)
