package app.map.bridge;

import java.util.Comparator;

import app.station.info.DepartureLineItem;
import departures.Departure;
import departures.DepartureGroup;
import model.ClusterGroup;
import model.DisplayGroup;

/**
 * The app's orders, chosen by index: 6 departures by minutes to go, 7 cluster groups with more
 * lines first (then by code), 10 board rows by mode, group code and destination, 11 line rows by
 * mode, then by their first line.
 */
public final class ComparatorByIndex implements Comparator<Object> {
    private final int index;

    public ComparatorByIndex(int index) {
        this.index = index;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (index) {
            case 6:
                return Integer.compare(((Departure) a).minutes(), ((Departure) b).minutes());
            case 7: {
                ClusterGroup x = (ClusterGroup) a, y = (ClusterGroup) b;
                int bySize = Integer.compare(y.getServices().size(), x.getServices().size());
                return bySize != 0 ? bySize : String.valueOf(x.code).compareTo(String.valueOf(y.code));
            }
            case 10: {
                DepartureGroup x = ((DepartureLineItem) a).getGroup(), y = ((DepartureLineItem) b).getGroup();
                return (x.mode() + " " + x.sdgCode() + " " + x.destination()).compareTo(y.mode() + " " + y.sdgCode() + " " + y.destination());
            }
            default: {
                DisplayGroup x = (DisplayGroup) a, y = (DisplayGroup) b;
                int byMode = String.valueOf(x.mode).compareTo(String.valueOf(y.mode));
                return byMode != 0 ? byMode : firstLine(x).compareTo(firstLine(y));
            }
        }
    }

    private static String firstLine(DisplayGroup group) {
        return group.services.isEmpty() ? "" : String.valueOf(group.services.get(0).shortCode);
    }
}
