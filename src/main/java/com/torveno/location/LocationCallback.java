package com.torveno.location;

import android.location.Location;

public interface LocationCallback {
	void newLocation(Location loc);
}
