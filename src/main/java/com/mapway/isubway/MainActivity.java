package com.mapway.isubway;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.mapway.view.BottomSheetBehaviour;

import java.io.File;

import V2.MapLoadHandler;
import adlog.AdLogFragment;
import app.route.map.RouteMapFragment;
import app.station.info.StationInfoFragment;
import app.viewmodel.MainViewModel;
import app.viewmodel.MapViewModel;
import core.AppContext;
import migration.MigrationFragment;
import remotemaps.RemoteMapFragment;
import remotemaps.RemoteMapItem;

/**
 * The start screen: the route map, with the station and route sheets over it and the navigation
 * drawer beside it. It loads the map data from the map folder.
 */
public class MainActivity extends FragmentActivity {
    public DrawerLayout drawerLayout;
    public View drawerView;
    public BottomSheetBehaviour<View> stationSheet;
    public BottomSheetBehavior<View> routeSheet;
    public MainViewModel mainViewModel;
    public MapViewModel mapViewModel;

    /** Publishes a sheet's state to the view model. */
    private static final class SheetState extends BottomSheetBehavior.BottomSheetCallback {
        private final MutableLiveData<Integer> state;

        SheetState(MutableLiveData<Integer> state) {
            this.state = state;
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            state.setValue(newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.instance = new AppContext(this);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.nav_view);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        mapViewModel = new ViewModelProvider(this).get(MapViewModel.class);
        stationSheet = new BottomSheetBehaviour<>(findViewById(R.id.station_sheet));
        stationSheet.addBottomSheetCallback(new SheetState(mainViewModel.getStationSheetState()));
        routeSheet = new BottomSheetBehavior<>(findViewById(R.id.route_sheet));
        routeSheet.addBottomSheetCallback(new SheetState(mainViewModel.getRouteSheetState()));
        findViewById(R.id.map_container).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != mainViewModel.getContainerHeight().getValue()) mainViewModel.getContainerHeight().setValue(b - t);
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, new RouteMapFragment())
                    .add(R.id.station_sheet, new StationInfoFragment()).commit();
        }
        mapViewModel.loadInitialData(this);
        mapViewModel.loadNetworkData(this);
        mapViewModel.loadAppSettings(this);
        mapViewModel.loadConfig(this);
        new MapLoadHandler(mainViewModel, "OTA").update(this);
        addDrawerEntry(R.string.nav_maps, RemoteMapFragment.class, null);
        addDrawerEntry(R.string.nav_ad_log, AdLogFragment.class, null);
        Bundle source = new Bundle();
        source.putString("source", "drawer");
        addDrawerEntry(R.string.nav_migration, MigrationFragment.class, source);
        View screen = findViewById(R.id.screen_container);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> screen.setVisibility(
                getSupportFragmentManager().findFragmentById(R.id.screen_container) == null ? View.GONE : View.VISIBLE));
        // openedMap is shared: a map is shown by the activity whose remote map list opened it, and
        // the value held before this activity existed is not shown again.
        Object opened = RemoteMapFragment.openedMap.getValue();
        RemoteMapFragment.openedMap.observe(this, map -> {
            if (map != opened && getSupportFragmentManager().findFragmentById(R.id.screen_container) instanceof RemoteMapFragment) {
                openRemoteMap(map.getFirst());
            }
        });
    }

    /** A drawer entry: a word that closes the drawer at once and shows its screen over the map (back returns). */
    private void addDrawerEntry(int word, Class<? extends Fragment> screen, Bundle args) {
        TextView entry = new TextView(this);
        entry.setText(word);
        entry.setOnClickListener(v -> {
            drawerLayout.closeDrawer(drawerView, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.screen_container, screen, args)
                    .addToBackStack(null).commit();
        });
        ((NavigationView) drawerView).k.b.addView(entry);
    }

    /** Views a remote map, cached under its address's last segment, in another app. */
    private void openRemoteMap(RemoteMapItem map) {
        File file = new File(getCacheDir(), Uri.parse(map.getMapFile()).getLastPathSegment());
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The station sheet's behaviour. */
    public BottomSheetBehaviour<View> getBehaviour() {
        return stationSheet;
    }

    public void showStation() {
        mainViewModel.getActiveSheet().setValue("station");
        routeSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        stationSheet.t(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void showRoute() {
        mainViewModel.getActiveSheet().setValue("route");
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        routeSheet.t(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void hideStation() {
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
    }

    /** Hides both sheets; no sheet is active. */
    public void resetCards() {
        mainViewModel.getActiveSheet().setValue(null);
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        routeSheet.t(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void clearSelection() {
        mapViewModel.resetState();
    }
}
