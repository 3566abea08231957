package routedata;

import androidx.lifecycle.ViewModel;

import org.json.JSONArray;

/**
 * The legs of the route found, as the step-through reads them.
 */
public class RouteDataViewModel extends ViewModel {
    public JSONArray legs = new JSONArray();
}
